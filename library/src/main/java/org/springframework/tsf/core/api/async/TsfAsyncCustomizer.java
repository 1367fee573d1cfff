package org.springframework.tsf.core.api.async;

import java.util.concurrent.Executor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;

/**
 * Decorates an existing AsyncConfigurer so its executor also wraps each task in
 * TsfRunnableWrapper. Where it gives no executor, none is given, so Spring uses its default. The
 * exception handler is passed through unchanged.
 */
public class TsfAsyncCustomizer extends AsyncConfigurerSupport {

    private final AsyncConfigurer delegate;

    public TsfAsyncCustomizer(AsyncConfigurer delegate) {
        this.delegate = delegate;
    }

    @Override
    public Executor getAsyncExecutor() {
        Executor executor = delegate.getAsyncExecutor();
        return executor == null ? null : new TsfAsyncExecutor(executor);
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return delegate.getAsyncUncaughtExceptionHandler();
    }

}
