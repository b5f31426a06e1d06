/*
 * Runs a local HttpServer on a free port that answers 200, 404 or 400 by path, and checks that
 * HttpClientUtilV1.send reports each status. It then checks that a request to a port with nothing
 * listening comes back as 500.
 */
package com.lanvonix.core.utils;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpClientUtilV1Test {

    @Test
    void readsTheStatusOfAnAnswerAndOfAFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/missing") ? 404 : 400, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(200, HttpClientUtilV1.send("PUT", base + "/ok", "{}", Collections.<String, String>emptyMap()).getHttpStatus());
            assertEquals(400, HttpClientUtilV1.send("PUT", base + "/bad", "{}", Collections.<String, String>emptyMap()).getHttpStatus());
            assertEquals(404, HttpClientUtilV1.send("PUT", base + "/missing", "{}", Collections.<String, String>emptyMap()).getHttpStatus());
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(500, HttpClientUtilV1.send("PUT", "http://127.0.0.1:" + closedPort + "/", "{}",
                Collections.<String, String>emptyMap()).getHttpStatus());
    }
}
