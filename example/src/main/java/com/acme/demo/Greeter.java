package com.acme.demo;

/**
 * The application logic behind {@code /hello} and {@code /fail}.
 */
public class Greeter {

    /** Greets a name; a missing or empty name and the name "admin" take their own branches. */
    public String greet(String name) {
        // Null and "" share this branch; a whitespace-only name falls through to the plain
        // greeting.
        if (name == null || name.isEmpty()) {
            return "Hello, stranger";
        }
        // Exact, case-sensitive match only: "Admin" gets the plain greeting.
        if ("admin".equals(name)) {
            return "Welcome back, admin";
        }
        return "Hello, " + name;
    }

    /** Always throws, so the exception propagates out of the servlet. */
    public String fail() {
        throw new IllegalStateException("demo failure");
    }
}
