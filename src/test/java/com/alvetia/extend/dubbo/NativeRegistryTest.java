/*
 * Checks the in-memory native Dubbo registry, obtained through Dubbo's extension loader. A
 * subscriber is notified of both providers as they register, and lookup returns them. A later
 * subscriber is told at once of providers already present. After unsubscribing, a listener hears
 * nothing more.
 */
package com.alvetia.extend.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class NativeRegistryTest {

	@Test
	public void subscriberHearsEveryProviderUntilUnsubscribed() {
		RegistryFactory factory = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getExtension("native");
		// The registry is picked by the native scheme of the URL and must be a NativeRegistry.
		Registry registry = factory.getRegistry(URL.valueOf("native://127.0.0.1:9090?file=target/native-registry.cache"));
		assertTrue(registry instanceof NativeRegistry);

		final List<List<URL>> notified = new CopyOnWriteArrayList<List<URL>>();
		NotifyListener listener = new NotifyListener() {
			public void notify(List<URL> urls) {
				notified.add(urls);
			}
		};
		URL consumer = URL.valueOf("consumer://127.0.0.1/com.foo.Demo?category=providers");
		URL first = URL.valueOf("dubbo://127.0.0.1:20880/com.foo.Demo");
		URL second = URL.valueOf("dubbo://127.0.0.1:20881/com.foo.Demo");
		registry.subscribe(consumer, listener);
		registry.register(first);
		registry.register(second);

		// Only the last notification is checked, because it must carry the whole current list,
		// both providers. The lists are compared as sets because their order is not fixed.
		List<URL> last = notified.get(notified.size() - 1);
		assertEquals(new HashSet<URL>(Arrays.asList(first, second)), new HashSet<URL>(last));
		assertEquals(2, registry.lookup(consumer).size());

		// a later subscriber hears the providers already registered
		final List<URL> late = new CopyOnWriteArrayList<URL>();
		registry.subscribe(consumer, new NotifyListener() {
			public void notify(List<URL> urls) {
				late.addAll(urls);
			}
		});
		assertEquals(new HashSet<URL>(Arrays.asList(first, second)), new HashSet<URL>(late));

		registry.unsubscribe(consumer, listener);
		// Records the count before a third register, so any notification to the removed listener
		// would show up as a larger size.
		int heard = notified.size();
		registry.register(URL.valueOf("dubbo://127.0.0.1:20882/com.foo.Demo"));
		assertEquals(heard, notified.size());
	}
}
