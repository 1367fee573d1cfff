/*
 * Executor decorator: each submitted task reaches the delegate inside a new TsfRunnableWrapper,
 * and the delegate alone decides the thread and timing.
 */
package org.springframework.tsf.core.api.async;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsfAsyncExecutor implements Executor {

    private static final Logger logger = LoggerFactory.getLogger(TsfAsyncExecutor.class);

    private final Executor delegate;

    public TsfAsyncExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(new TsfRunnableWrapper(command));
    }

}
