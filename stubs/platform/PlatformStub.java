// Stand-in for the fuzzing platform (the server the agent reports to), used by the README and the tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Answers 200 to each execution report PUT and prints it as one line {@code PUT <path> <body>}; 404 to anything else.
 * Run as {@code java stubs/platform/PlatformStub.java <port>}.
 */
public class PlatformStub {

    private static final Pattern EXECUTIONS =
            Pattern.compile("/abfuzz/abproxy/v1/projects/[^/]+/fuzzings/[^/]+/executions");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PlatformStub::handle);
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = read(exchange.getRequestBody());
        int status = 404;
        if ("PUT".equals(exchange.getRequestMethod()) && EXECUTIONS.matcher(path).matches()) {
            status = 200;
            synchronized (System.out) {
                System.out.println("PUT " + path + " " + body.replace('\n', ' ').replace('\r', ' '));
                System.out.flush();
            }
        }
        byte[] answer = ("{\"code\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
