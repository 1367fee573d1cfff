package org.springframework.tsf.core.api.async;

import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;

/**
 * Runs a task with the TSF context of the thread that submitted it, and clears that context from
 * the worker afterwards.
 */
public class TsfRunnableWrapper implements Runnable {

    private final Runnable delegate;

    private final TsfCoreContext tsfCoreContext;

    public TsfRunnableWrapper(Runnable delegate) {
        this.delegate = delegate;
        this.tsfCoreContext = TsfCoreContextHolder.get();
    }

    @Override
    public void run() {
        TsfCoreContextHolder.set(tsfCoreContext);
        try {
            delegate.run();
        } finally {
            TsfCoreContextHolder.remove();
        }
    }
}
