package org.springframework.tsf.core.tracing;

/**
 * The tracing context of this thread.
 */
public class TsfTracingContextHolder {

    private static final ThreadLocal<Object> TRACING_CONTEXT = new ThreadLocal<>();

    public static void remove() {
        TRACING_CONTEXT.remove();
    }
}
