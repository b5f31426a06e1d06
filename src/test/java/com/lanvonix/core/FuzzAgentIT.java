/*
 * Starts the platform process and the example jar with the agent, each with a daemon thread that
 * feeds its combined output into queues; the platform's PUT lines become REPORTS. Each test sends
 * requests and takes reports off REPORTS in arrival order, so it assumes the next report belongs
 * to its own request. get and report are static synchronized, so only one of them runs at a time.
 * refusesToStartWithoutScan starts its own JVM and uses neither queue.
 */
package com.lanvonix.core;

import lanvonix.google.code.gson.Gson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1 to 4 end to end: the example application started with the built agent jar reports each
 * request to the platform stand-in.
 */
class FuzzAgentIT {

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * The platform's "PUT <path> <json>" lines in arrival order; report takes one at a time.
     */
    private static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<>();
    /**
     * Every line the example printed; start scans it for the ready text, and a test scans it for
     * DEBUG lines.
     */
    private static final BlockingQueue<String> APP_OUTPUT = new LinkedBlockingQueue<>();
    private static Process platform;
    private static Process application;
    private static int appPort;

    @BeforeAll
    static void start() throws Exception {
        int platformPort = freePort();
        appPort = freePort();
        platform = new ProcessBuilder(JAVA, System.getProperty("platform.stub"), String.valueOf(platformPort))
                .redirectErrorStream(true).start();
        BlockingQueue<String> platformOutput = new LinkedBlockingQueue<>();
        pump(platform, platformOutput, REPORTS);
        // The platform's first non-PUT line is taken as the sign that it has started.
        assertNotNull(platformOutput.poll(60, TimeUnit.SECONDS), "platform stand-in did not start");
        // projectId p0 and fuzzingId f0 are used when a request carries no id headers, and
        // debug=true makes the agent print DEBUG lines.
        application = new ProcessBuilder(JAVA, "-javaagent:" + System.getProperty("agent.jar")
                + "=scan=com.acme.demo,remote=http://127.0.0.1:" + platformPort + ",projectId=p0,fuzzingId=f0,debug=true",
                "-jar", System.getProperty("example.jar"), String.valueOf(appPort)).redirectErrorStream(true).start();
        pump(application, APP_OUTPUT, null);
        long deadline = System.currentTimeMillis() + 60_000;
        // Polls every 200 ms for up to 60 seconds, failing early if the example exits.
        while (!APP_OUTPUT.toString().contains("demo listening")) {
            assertTrue(application.isAlive() && System.currentTimeMillis() < deadline, "example did not start: " + APP_OUTPUT);
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() {
        application.destroyForcibly();
        platform.destroyForcibly();
    }

    @Test
    void reportsCoverageOfEachRequestWithItsIds() throws Exception {
        // The X-ABFuzz headers send p1 and f1, so the report has to arrive on the p1/f1 path with
        // coverage entries of kind class, function and file for Greeter.java.
        assertEquals("Hello, bob", get("/hello?name=bob", "r1", true));
        Map<?, ?> first = report("/abfuzz/abproxy/v1/projects/p1/fuzzings/f1/executions");
        assertEquals("r1", first.get("id"));
        List<Map<?, ?>> coverages = coverages(first);
        for (String kind : new String[]{"class", "function", "file"}) {
            assertTrue(coverages.stream().anyMatch(c -> kind.equals(c.get("kind"))
                    && ((String) c.get("element")).startsWith("com/acme/demo/Greeter.java")), kind);
        }

        get("/hello?name=admin", "r2", true);
        Map<?, ?> second = report("/abfuzz/abproxy/v1/projects/p1/fuzzings/f1/executions");
        // The admin request has to cover more Greeter lines than the first request did.
        assertTrue(greeterLinesCovered(second) > greeterLinesCovered(first));
    }

    @Test
    void reportsAnExceptionThrownOutOfTheApplicationOnce() throws Exception {
        get("/fail", "r3", true);
        Map<?, ?> report = report("/abfuzz/abproxy/v1/projects/p1/fuzzings/f1/executions");
        assertEquals("r3", report.get("id"));
        List<?> names = ((List<?>) report.get("exceptions")).stream().map(e -> ((Map<?, ?>) e).get("name"))
                .collect(Collectors.toList());
        // The exception has to appear exactly once among the report's exceptions.
        assertEquals(1, names.stream().filter("java.lang.IllegalStateException"::equals).count(), names.toString());
    }

    @Test
    void takesTheIdsFromTheOptionsWithoutHeaders() throws Exception {
        get("/hello", null, false);
        assertNotNull(report("/abfuzz/abproxy/v1/projects/p0/fuzzings/f0/executions"));
        assertTrue(APP_OUTPUT.stream().anyMatch(l -> l.matches("DEBUG \\d{4}-\\d\\d-\\d\\d .* com\\.lanvonix\\..* : .*")),
                "debug=true gives DEBUG lines in the pattern's shape");
    }

    @Test
    void refusesToStartWithoutScan() throws Exception {
        // Only remote is given; if the JVM got past the agent, -version would print the runtime
        // banner, which the test rules out along with a zero exit.
        Process process = new ProcessBuilder(JAVA, "-javaagent:" + System.getProperty("agent.jar") + "=remote=http://127.0.0.1:1",
                "-version").redirectErrorStream(true).start();
        String output = read(process);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(process.exitValue() != 0);
        assertTrue(output.contains("agent start fail because  scan is null"), output);
        assertFalse(output.contains("OpenJDK Runtime Environment"));
    }

    private static double greeterLinesCovered(Map<?, ?> report) {
        // Gson reads JSON numbers as Double, hence the cast; getAsDouble throws if Greeter has no
        // entry.
        return coverages(report).stream().filter(c -> "com/acme/demo/Greeter.java/Greeter".equals(c.get("element")))
                .mapToDouble(c -> (Double) ((Map<?, ?>) c.get("lines")).get("covered")).findFirst().getAsDouble();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> coverages(Map<?, ?> report) {
        return (List<Map<?, ?>>) report.get("coverages");
    }

    /**
     * The next report, which must have been sent to the given path.
     */
    private static synchronized Map<?, ?> report(String path) throws InterruptedException {
        String line = REPORTS.poll(60, TimeUnit.SECONDS);
        assertNotNull(line, "no report");
        // A limit of 3 keeps any spaces inside the JSON in parts[2].
        String[] parts = line.split(" ", 3);
        assertEquals(path, parts[1]);
        return new Gson().fromJson(parts[2], Map.class);
    }

    private static synchronized String get(String path, String requestId, boolean ids) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + appPort + path).openConnection();
        if (requestId != null) {
            connection.setRequestProperty("X-Request-ID", requestId);
        }
        if (ids) {
            connection.setRequestProperty("X-ABFuzz-Project-ID", "p1");
            connection.setRequestProperty("X-ABFuzz-Fuzzing-ID", "f1");
        }
        // A status other than 200 comes back as its number in text, for example "500", without
        // reading a body.
        int status = connection.getResponseCode();
        return status == 200 ? new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n")) : String.valueOf(status);
    }

    private static void pump(Process process, BlockingQueue<String> output, BlockingQueue<String> reports) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // With a reports queue, PUT lines go there and every other line goes to output.
                while ((line = reader.readLine()) != null) {
                    (reports != null && line.startsWith("PUT ") ? reports : output).add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread never keeps the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static String read(Process process) throws IOException {
        // Reads until the process closes its output, normally when it exits.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    private static int freePort() throws IOException {
        // Binds every interface, unlike the loopback-only freePort in SinksIT.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
