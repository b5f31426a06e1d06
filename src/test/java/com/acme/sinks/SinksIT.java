/*
 * Starts the reporting platform (from the platform.stub property) and SinkApp with the agent jar
 * as child processes, each logging to a file in the temp dir. Each table row sends one request
 * with a unique X-Request-ID, then searches platform.log for the PUT report that carries that id.
 * Rows of reportsSinkCall must produce a finding with the given name, while rows of
 * leavesHarmlessCallAlone must not and must also leave SinkApp's output free of exception traces.
 * When a body is given, the answer is compared too, so the agent is shown to leave the
 * application's result unchanged.
 */
package com.acme.sinks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 5 end to end: SinkApp runs with the agent, reporting to the platform stand-in (both print to
 * files in dir). A sink call's report names the handler's finding; a harmless call's does not, and
 * the application still gets what it read.
 */
class SinksIT {

    @TempDir
    static Path dir;

    private static Process platform;
    private static Process app;
    private static int port;
    /**
     * Makes every request id unique, so findings matches exactly one report.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Creates the inputs SinkApp's kinds read: data.txt, a one-line win.ini and the sub
        // directory used by the traversal kinds.
        Files.write(dir.resolve("data.txt"), "hello sinks".getBytes(UTF_8));
        Files.write(dir.resolve("win.ini"), "[fonts]".getBytes(UTF_8));
        Files.createDirectory(dir.resolve("sub"));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        int stubPort = freePort();
        platform = new ProcessBuilder(java, System.getProperty("platform.stub"), String.valueOf(stubPort))
                .redirectErrorStream(true).redirectOutput(dir.resolve("platform.log").toFile()).start();
        port = freePort();
        // The agent options scan SinkApp's package, send reports to the platform's port, and fix
        // the projectId and fuzzingId.
        app = new ProcessBuilder(java, "-javaagent:" + System.getProperty("agent.jar")
                + "=scan=com.acme.sinks,remote=http://127.0.0.1:" + stubPort + ",projectId=p,fuzzingId=f",
                "-cp", System.getProperty("application.classpath"), SinkApp.class.getName(),
                String.valueOf(port), dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile()).start();
        // No test runs until both processes have printed their ready lines.
        await(platform, "platform", "listening on");
        await(app, "app", "sinks listening on");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // Either process may be null if start failed partway; each one is given up to 10 seconds
        // to exit after destroy.
        for (Process process : new Process[]{app, platform}) {
            if (process != null) {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    /** Columns: what follows kind=, the finding's name, the answer (empty: not checked), a Referer. */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "exec, Local Command Execution, 0,",
            "sql, SQL Injection, alice bob,",
            "sql-union, Union-based SQL Injection,,",
            "sql-bool, Boolean-based Blind SQL Injection, alice,",
            "sql-error, Error-based SQL Injection, error,",
            "sql-stack, Stacked Queries SQL Injection, alice,",
            "spel, SPEL Injection,,",
            "fastjson, json Deserialization, x,",
            "deser, java Deserialization, payload,",
            "el, EL Injection,,",
            "el-method, EL Injection,,",
            "ldap, LDAP Search Injection, 2,",
            "ognl, Expression Language Injection, 0,",
            "regex, Regex Injection, false,",
            "regex-canon, Regex Injection, a,",
            "copy, FileCopy Vulnerability, copy.txt,",
            "move, FileCopy Vulnerability, m2.txt,",
            "delete, File Deletion, deleted,",
            "delete-if-exists, File Deletion, true,",
            "write, File Upload, a.jsp,",
            "res-traversal, Path Traversal,,",
            "read-traversal, Path Traversal, hello sinks,",
            "read-secret, Local File Inclusion, 1,",
            "fis-traversal, Path Traversal, hello sinks,",
            "fos-upload, File Upload, written,",
            "file-traversal, Path Traversal, true,",
            "echo&q=%3Cscript%3Ealert(1)%3C%2Fscript%3E, XSS Injection, ok,",
            "echo, CSRF Injection, ok, http://elsewhere.example/",
            "echo&u=gopher://x, SSRF Injection, ok,",
            "echo&u=http://evil.com/, URL Redirect & SSRF Injection, ok,",
            "redirect, URL Redirect & SSRF,,",
            "redirect-userinfo, URL Redirect & SSRF,,",
            "echo&u=evil.com%3Fx%3D1, URL Redirect & SSRF Injection, ok,",
            "rename, FileRename Vulnerability, true,",
            "jndi, JNDI RMI Injection, true,",
    })
    void reportsSinkCall(String query, String name, String body, String referer) throws Exception {
        // The query column can carry extra parameters after the kind, for example echo&q=... still
        // selects kind echo and adds q.
        String id = "sink-" + IDS.incrementAndGet();
        byte[] answer = get(query, referer, id);
        String findings = findings(id);
        assertTrue(findings.contains(finding(name)), findings);
        // CsvSource turns an empty column into null, so rows with no answer and rows with no
        // Referer skip those steps.
        if (body != null) {
            assertEquals(body, new String(answer, UTF_8));
        }
    }

    /** Body: the expected answer; a name ending in .class stands for that class file's bytes. */
    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "regex-plain, Regex Injection, a",
            "exec-plain, Local Command Execution, 0",
            "spel-parse, SPEL Injection, 0",
            "ldap-attrs, LDAP Search Injection, 1",
            "echo&d=50%25, XSS Injection, ok",
            "sql-plain, SQL Injection, bob",
            "el-plain, EL Injection, 2",
            "redirect-local, URL Redirect & SSRF,",
            "fis-read, Path Traversal, hello sinks",
            "nio-read, Path Traversal, hello sinks",
            "res-read, Path Traversal, SinkApp.class",
    })
    void leavesHarmlessCallAlone(String kind, String name, String body) throws Exception {
        // The log's length before the request, so that only output printed afterwards is checked.
        int mark = output("app").length();
        String id = "harmless-" + IDS.incrementAndGet();
        byte[] answer = get(kind, null, id);
        String findings = findings(id);
        assertFalse(findings.contains(finding(name)), findings);
        if (body != null) {
            // res-read's body "SinkApp.class" is read from the test class path with the same
            // readAll that SinkApp uses.
            byte[] expected = body.endsWith(".class")
                    ? SinkApp.readAll(SinkApp.class.getResourceAsStream(body)) : body.getBytes(UTF_8);
            assertArrayEquals(expected, answer);
        }
        String printed = output("app").substring(mark);
        // Any line containing "Exception" or a stack frame printed after the mark fails the row.
        assertFalse(printed.contains("Exception") || printed.contains("\tat "), printed);
    }

    /**
     * Redirects are not followed, so the redirect kinds answer with the redirect itself, and its
     * target host is never contacted.
     */
    private static byte[] get(String query, String referer, String id) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + "/sink?kind=" + query).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Request-ID", id);
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        return SinkApp.readAll(connection.getInputStream());
    }

    /** The exceptions part of the report the platform stand-in printed for the request with that id. */
    private static String findings(String id) throws Exception {
        String marker = "\"id\":\"" + id + "\"";
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (String line : Files.readAllLines(dir.resolve("platform.log"), UTF_8)) {
                if (line.startsWith("PUT ") && line.contains(marker)) {
                    return line.substring(line.indexOf("\"exceptions\""));
                }
            }
        }
        throw new AssertionError("no report for " + id + "; application printed:\n" + output("app"));
    }

    /** Waits until the process printed that line. */
    private static void await(Process process, String name, String line) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !output(name).contains(line); Thread.sleep(100)) {
            assertTrue(process.isAlive() && System.currentTimeMillis() < end, () -> output(name));
        }
    }

    /**
     * Reads the whole log file on every call; process is "app" or "platform".
     */
    private static String output(String process) {
        try {
            return new String(Files.readAllBytes(dir.resolve(process + ".log")), UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finding's name as Gson writes it: '&' escaped, the only such character in the names. */
    private static String finding(String name) {
        return "\"name\":\"" + name.replace("&", "\\u0026") + "\"";
    }

    /**
     * The port is only known to be free at the moment the socket closes.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
