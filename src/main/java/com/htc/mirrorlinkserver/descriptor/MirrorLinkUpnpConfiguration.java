package com.htc.mirrorlinkserver.descriptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * Configuration that installs the MirrorLink descriptor binder and a network address factory tied
 * to one bind address.
 */
public class MirrorLinkUpnpConfiguration extends DefaultUpnpServiceConfiguration {
    
	protected String bindAddress = null;
	
	public MirrorLinkUpnpConfiguration(String bindAddress) {
	    // Port 0 is passed through to the parent configuration.
	    this(bindAddress, 0);
    }
	
	public MirrorLinkUpnpConfiguration(String bindAddress, int port) {
		// No fixed multicast response port, and no runtime check: the public constructors refuse
		// to run on Android.
		super(port, 0, false);
		
		this.bindAddress = bindAddress;
    }

	@Override
	protected ExecutorService createDefaultExecutorService() {
		ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
		if (cachedThreadPool instanceof ThreadPoolExecutor) {
			((ThreadPoolExecutor) cachedThreadPool)
			.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy() {

				// A task rejected after shutdown is dropped silently. Any other rejection still
				// throws via AbortPolicy.
				@Override
				public void rejectedExecution(
						Runnable runnable,
						ThreadPoolExecutor threadPoolExecutor) {
		    		if (!threadPoolExecutor.isShutdown()) {
		    			super.rejectedExecution(runnable, threadPoolExecutor);
		    		}
		    	}
		    	
		    	

		    });
	    }
	
	return (ThreadPoolExecutor) cachedThreadPool;
	}
	
	/**
	 * The client that sends GENA events to subscribers, built on Jetty here: the parent's does
	 * not get its configuration through the constructor used above.
	 */
	@Override
	public StreamClient createStreamClient() {
		return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
				new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
	}

	/**
	 * The HTTP server of the device, in the Jetty container that listens on the interface.
	 */
	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(JettyServletContainer.INSTANCE,
				networkAddressFactory.getStreamListenPort()));
	}

	@Override
	protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
		// Makes UDA 1.0 descriptors carry the MirrorLink elements and signature.
		return new MirrorLinkDescriptorBinder();
	}
	
	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		return new AndroidNetworkAddressFactory(bindAddress);
	}
}
