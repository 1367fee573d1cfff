package org.springframework.tsf.core.filter;

/**
 * Hooks that apps hand in as beans: run before and after the TSF headers are written onto an
 * outgoing request.
 */
public interface ContextToHeaderInterceptor {

    void beforeContextToHeader();

    void afterContextToHeader();
}
