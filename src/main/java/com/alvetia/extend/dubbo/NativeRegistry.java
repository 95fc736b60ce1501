/*
 * Keeps Dubbo registrations in two in-process maps rather than a remote store. Each registered URL
 * joins a copy-on-write list keyed by its path and category, and every register or unregister
 * hands that whole list to the inherited notify for delivery to subscribers. Subscribing records
 * the listener under its URL and replays each stored list whose first URL matches.
 * FailbackRegistry drives the do* methods and retries them when they fail.
 */
package com.alvetia.extend.dubbo;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NativeRegistry extends FailbackRegistry {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Maps each registered or subscribed URL to its listeners; doRegister replaces any set already
     * stored for its URL with an empty one, and doUnregister drops the entry.
     */
    private Map<URL, Set<NotifyListener>> notifyListenerMapping = new ConcurrentHashMap<URL, Set<NotifyListener>>();

    /**
     * Lists of URLs keyed by "path-category"; a key's list is created once and stays, possibly
     * empty, after its last URL is removed.
     */
    private Map<String, List<URL>> categoryPathUrlMapping = new ConcurrentHashMap<String, List<URL>>();

    public NativeRegistry(URL url) {
        super(url);
        logger.debug("NativeRegistry:" + url);
    }

    @Override
    public boolean isAvailable() {
        logger.debug("isAvailable:" + true);
        return true;
    }

    @Override
    protected void doRegister(URL url) {
        logger.debug("register:" + url);
        String path = url.getPath();
        // A URL without a category parameter is filed under providers, the same default
        // doUnregister uses.
        String category = url.getParameter("category", "providers");
        notifyListenerMapping.put(url, new HashSet<NotifyListener>());
        // The key is path plus "-" plus category, e.g. "com.foo.DemoService-providers". The list
        // for that key keeps every URL registered under it.
        String key = new StringBuilder(path).append("-").append(category).toString();
        // putIfAbsent followed by get keeps one list per key when two registrations race, and the
        // copy-on-write list lets copies and iteration see a snapshot while another call changes
        // it.
        categoryPathUrlMapping.putIfAbsent(key, new CopyOnWriteArrayList<URL>());
        List<URL> categoryPathUrls = categoryPathUrlMapping.get(key);
        // Registering the same URL twice leaves one entry but still notifies.
        if (!categoryPathUrls.contains(url)) {
            categoryPathUrls.add(url);
        }
        // Notifies with every URL registered under the key.
        this.notify(new ArrayList<URL>(categoryPathUrls));
    }

    @Override
    protected void doUnregister(URL url) {
        logger.debug("unregister:" + url);
        String category = url.getParameter("category");
        if (category == null) {
            category = "providers";
        }
        List<URL> urls = categoryPathUrlMapping.get(new StringBuilder(url.getPath()).append("-").append(category)
                                                        .toString());
        // Null when the path/category pair was never registered. Subscribers hear the URLs left, or
        // an empty URL when none is left.
        if (urls != null) {
            urls.remove(url);
            this.notify(urls.isEmpty() ? Arrays.asList(url.setProtocol(Constants.EMPTY_PROTOCOL)) : new ArrayList<URL>(urls));
        }
        notifyListenerMapping.remove(url);
    }

    @Override
    protected void doSubscribe(URL url, NotifyListener notifyListener) {
        Set<NotifyListener> listeners = notifyListenerMapping.get(url);
        logger.debug("subscribe:" + url + "listners:" + listeners);
        if (listeners == null) {
            listeners = new HashSet<NotifyListener>();
            notifyListenerMapping.put(url, listeners);
        }
        listeners.add(notifyListener);
        // Tells the new subscriber of the URLs registered before it subscribed.
        for (List<URL> urls : categoryPathUrlMapping.values()) {
            // The first URL stands for the whole list, since every URL in it shares path and
            // category; empty lists left by unregister are skipped.
            if (!urls.isEmpty() && UrlUtils.isMatch(url, urls.get(0))) {
                this.notify(url, notifyListener, new ArrayList<URL>(urls));
            }
        }
    }

    @Override
    protected void doUnsubscribe(URL url, NotifyListener notifyListener) {
        (new Throwable()).printStackTrace();
        logger.debug("unsubscribe:" + url);
        Set<NotifyListener> listeners = notifyListenerMapping.get(url);
        if (listeners != null) {
            listeners.remove(notifyListener);
        }
    }

    @Override
    public List<URL> lookup(URL url) {
        logger.debug("lookup:" + url);
        return super.lookup(url);
    }
}
