/*
 * Builds the registry for a URL. It returns an in-process NativeRegistry when Profile.isNative()
 * reported true at factory construction, and a ZookeeperRegistry over the injected transporter
 * otherwise.
 */
package com.alvetia.extend.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperTransporter;
import com.alvetia.common.utils.Profile;

/**
 * <p>NativeRegistryFactory 工厂类</p>
 */
public class NativeRegistryFactory extends AbstractRegistryFactory {

	private ZookeeperTransporter zookeeperTransporter;

	private boolean isNative = Profile.isNative();

	/**
	 * The transporter is read only on the ZooKeeper path, so it must be set before such a registry
	 * is created.
	 */
	public void setZookeeperTransporter(ZookeeperTransporter zookeeperTransporter) {
		this.zookeeperTransporter = zookeeperTransporter;
	}

	@Override
	public Registry createRegistry(URL url) {
		if (isNative){
			return new NativeRegistry(url);
		}
		return new ZookeeperRegistry(url, zookeeperTransporter);
	}
}
