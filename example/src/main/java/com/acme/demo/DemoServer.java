package com.acme.demo;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A small servlet application on embedded Jetty that plays the agent's host.
 * Run as {@code java -jar example/target/example.jar [port]} (default 8080, bound to 127.0.0.1).
 */
public class DemoServer {

    public static void main(String[] args) throws Exception {
        // A non-numeric port argument throws NumberFormatException before the server is built.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to loopback only, so the demo answers on this machine alone.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(DemoServlet.class, "/*");
        server.setHandler(context);

        server.start();
        System.out.println("demo listening on " + port);
        // join blocks main until the server stops.
        server.join();
    }
}
