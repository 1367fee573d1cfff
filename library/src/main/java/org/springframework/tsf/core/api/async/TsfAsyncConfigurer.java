/*
 * Supplies the executor for Spring's @Async methods. The constructor loads every
 * TsfAsyncExecutorWrapper bean, sorts them by ascending order() and publishes them in a static
 * list shared by all instances. Each getAsyncExecutor call builds a new base executor and offers
 * it to the wrappers. The base wraps tasks in TsfRunnableWrapper and starts them through a
 * SimpleAsyncTaskExecutor. The base is kept when no wrapper yields an executor.
 */
package org.springframework.tsf.core.api.async;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;

public class TsfAsyncConfigurer implements AsyncConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(TsfAsyncConfigurer.class);
    /**
     * Static, so each new instance's constructor replaces the list for every instance; volatile
     * makes the replacement visible to other threads.
     */
    private static volatile List<TsfAsyncExecutorWrapper> sortedTsfAsyncExecutorWrappers = new ArrayList<>();

    private final BeanFactory beanFactory;

    private void initWrapper() {
        // The cast requires a DefaultListableBeanFactory; any other BeanFactory makes construction
        // fail with ClassCastException.
        Map<String, TsfAsyncExecutorWrapper> wrapperMap = ((DefaultListableBeanFactory) beanFactory).getBeansOfType(TsfAsyncExecutorWrapper.class);
        List<TsfAsyncExecutorWrapper> wrappers = new ArrayList<TsfAsyncExecutorWrapper>(wrapperMap.values());
        wrappers.sort(new Comparator<TsfAsyncExecutorWrapper>() {
            @Override
            public int compare(TsfAsyncExecutorWrapper o1, TsfAsyncExecutorWrapper o2) {
                // Integer.compare instead of subtraction, because MIN_VALUE - 1 would wrap to
                // MAX_VALUE and sort a HIGHEST_ORDER wrapper last.
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfAsyncExecutorWrappers = wrappers;
    }

    public TsfAsyncConfigurer(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        initWrapper();
    }

    @Override
    public Executor getAsyncExecutor() {
        Executor baseExecutor = new TsfAsyncExecutor(new SimpleAsyncTaskExecutor());
        Executor wrappedExecutor = invokeWrap(beanFactory, baseExecutor);
        return wrappedExecutor == null ? baseExecutor : wrappedExecutor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Returning null keeps Spring's default uncaught-exception handling for void @Async
        // methods.
        return null;
    }

    private static Executor invokeWrap(BeanFactory beanFactory, Executor delegate) {
        Executor wrappedExecutor = null;
        // Only one wrapper applies: the loop returns at the first enabled wrapper whose wrap
        // returns normally, even with null. Example: orders 0 (disabled), 5 (throws), 9 (returns
        // X) give X, and wrappers after 9 are never asked.
        for (TsfAsyncExecutorWrapper wrapper : sortedTsfAsyncExecutorWrappers) {
            String wrapperName = wrapper.getClass().getName();
            if (invokeShouldWrap(wrapper)) {
                try {
                    logger.debug("[TsfAsyncConfigurer] begin invoke {}.beforeExecute()", wrapperName);
                    wrappedExecutor = wrapper.wrap(beanFactory, delegate);
                    logger.debug("[TsfAsyncConfigurer] finish invoke {}.beforeExecute()", wrapperName);
                    return wrappedExecutor;
                } catch (Throwable throwable) {
                    logger.error("[TsfAsyncConfigurer] error on {}.beforeExecute(), msg:{}", wrapperName, throwable.getMessage());
                }
            }
        }
        return wrappedExecutor;
    }

    private static Boolean invokeShouldWrap(TsfAsyncExecutorWrapper wrapper) {
        String wrapperName = wrapper.getClass().getName();
        // A shouldWrap that throws counts as false, so that wrapper is skipped instead of breaking
        // executor setup.
        Boolean shouldWrap = false;
        try {
            logger.debug("[TsfAsyncConfigurer] begin invoke {}.shouldIntercept()", wrapperName);
            shouldWrap = wrapper.shouldWrap();
            logger.debug("[TsfAsyncConfigurer] finish invoke {}.shouldIntercept(), shouldIntercept: {}", wrapperName, shouldWrap);
        } catch (Throwable throwable) {
            logger.error("[TsfAsyncConfigurer] error on {}.shouldIntercept(), msg:{}", wrapperName, throwable.getMessage());
        }
        return shouldWrap;
    }

}
