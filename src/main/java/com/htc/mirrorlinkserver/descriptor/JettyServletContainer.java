package com.htc.mirrorlinkserver.descriptor;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

/**
 * The Jetty server that serves the UPnP device over HTTP (description, SOAP control, GENA
 * subscriptions) on the MirrorLink interface. jUPnP's own Jetty container opens no connector,
 * so this one listens on the address and port the stream server asks for.
 */
public class JettyServletContainer implements ServletContainerAdapter {

    public static final JettyServletContainer INSTANCE = new JettyServletContainer();

    private Server server = new Server();

    private JettyServletContainer() {
    }

    @Override
    public synchronized void setExecutorService(ExecutorService executorService) {
        // Jetty keeps its own thread pool for the connections.
    }

    /**
     * Opens a connector on host and port (0 picks a free port) and returns the port it listens on.
     */
    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/*");
        server.setHandler(context);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (!server.isStarted() && !server.isStarting()) {
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stops the server and starts the next session with a new one, free of the old connectors.
     */
    @Override
    public synchronized void stopIfRunning() {
        if (!server.isStopped() && !server.isStopping()) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        server = new Server();
    }
}
