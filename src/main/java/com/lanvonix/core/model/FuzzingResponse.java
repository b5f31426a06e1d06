/*
 * Carries the status, message, body and headers of one platform request; body and headers can be
 * set but not read back through this class.
 */
package com.lanvonix.core.model;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one HTTP request to the fuzzing platform.
 */
public class FuzzingResponse {

    private int httpStatus;
    private String message;
    private String responseBody;
    /**
     * Header name to all its values, since a header may repeat.
     */
    private Map<String, List<String>> headers;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
