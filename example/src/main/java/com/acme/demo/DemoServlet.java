/*
 * Serves three GET paths from one doGet: /hello and /fail go through the servlet's single Greeter,
 * /exec starts a process with the cmd parameter and returns its standard output, and any other
 * path gets a 404.
 */
package com.acme.demo;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The endpoints: {@code /hello?name=x} (a branch to cover), {@code /fail} (an exception out of the application)
 * and {@code /exec?cmd=whoami} (a command run with the request parameter).
 */
public class DemoServlet extends HttpServlet {

    private final Greeter greeter = new Greeter();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? req.getServletPath() : req.getPathInfo();
        String text;
        if ("/hello".equals(path)) {
            text = greeter.greet(req.getParameter("name"));
        } else if ("/fail".equals(path)) {
            // Greeter.fail throws, so this branch never reaches the response writing below.
            text = greeter.fail();
        } else if ("/exec".equals(path)) {
            text = exec(req.getParameter("cmd"));
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/plain;charset=utf-8");
        resp.getWriter().println(text);
    }

    private String exec(String cmd) throws IOException {
        Process process = Runtime.getRuntime().exec(cmd);
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            // trim drops the trailing line break of the command's output.
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
