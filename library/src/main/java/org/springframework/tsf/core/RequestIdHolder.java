package org.springframework.tsf.core;

/**
 * The id of the request that this thread serves.
 */
public class RequestIdHolder {

    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();

    public static void set(String requestId) {
        REQUEST_ID.set(requestId);
    }

    public static void remove() {
        REQUEST_ID.remove();
    }
}
