/*
 * Creates plain threads for an executor, numbering them with one counter shared by every thread
 * this factory makes.
 */
package org.springframework.tsf.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "<name>-1", "<name>-2" and so on.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement keeps concurrent calls from sharing a number, so "sched" gives sched-1,
        // then sched-2.
        return new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
    }
}
