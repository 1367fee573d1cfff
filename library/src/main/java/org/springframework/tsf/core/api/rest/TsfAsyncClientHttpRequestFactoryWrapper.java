/*
 * Wraps a pair of request factories so that each async request made through it first records its
 * target host and port in TsfContextCore. It then passes the request through the
 * TsfAsyncRestTemplateInterceptor beans whose shouldIntercept() is true, in ascending order()
 * value. Sync requests go straight to the sync delegate with neither step. Each constructor loads
 * the interceptors from the bean factory into a static list that every instance shares, so the
 * most recently built instance decides the list for all of them.
 */
package org.springframework.tsf.core.api.rest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.tsf.core.TsfContextCore;

public class TsfAsyncClientHttpRequestFactoryWrapper implements ClientHttpRequestFactory, AsyncClientHttpRequestFactory {

    private static final Logger logger = LoggerFactory.getLogger(TsfAsyncClientHttpRequestFactoryWrapper.class);

    final AsyncClientHttpRequestFactory asyncDelegate;
    final ClientHttpRequestFactory syncDelegate;
    /**
     * Shared by all instances and replaced whole by initInterceptor. It is volatile so threads
     * already making requests see a newly published list.
     */
    private static volatile List<TsfAsyncRestTemplateInterceptor> sortedTsfAsyncRestTemplateInterceptors = new ArrayList<>();
    /**
     * Must be a DefaultListableBeanFactory, since initInterceptor casts it; any other BeanFactory
     * raises ClassCastException inside the constructor.
     */
    private final BeanFactory beanFactory;

    private void initInterceptor() {
        Map<String, TsfAsyncRestTemplateInterceptor> interceptorMap =
                ((DefaultListableBeanFactory) beanFactory).getBeansOfType(TsfAsyncRestTemplateInterceptor.class);
        List<TsfAsyncRestTemplateInterceptor> interceptors = new ArrayList<>(interceptorMap.values());
        // Sorted ascending by order(): interceptors with orders 5, 1, 3 end up as 1, 3, 5, so the
        // lowest value runs beforeExecute first.
        interceptors.sort(new Comparator<TsfAsyncRestTemplateInterceptor>() {
            @Override
            public int compare(TsfAsyncRestTemplateInterceptor o1, TsfAsyncRestTemplateInterceptor o2) {
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfAsyncRestTemplateInterceptors = interceptors;
    }

    public TsfAsyncClientHttpRequestFactoryWrapper(BeanFactory beanFactory, AsyncClientHttpRequestFactory asyncDelegate) {
        this.asyncDelegate = asyncDelegate;
        // Reuses the async delegate for sync requests when it implements both interfaces;
        // otherwise it builds a SimpleClientHttpRequestFactory with its own scheduler.
        this.syncDelegate = asyncDelegate instanceof ClientHttpRequestFactory ? (ClientHttpRequestFactory) asyncDelegate : defaultClientHttpRequestFactory();
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncClientHttpRequestFactoryWrapper(BeanFactory beanFactory) {
        // One factory serves both paths, so both fields point to the same object.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = defaultClientHttpRequestFactory();
        this.asyncDelegate = simpleClientHttpRequestFactory;
        this.syncDelegate = simpleClientHttpRequestFactory;
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncClientHttpRequestFactoryWrapper(BeanFactory beanFactory, AsyncClientHttpRequestFactory asyncDelegate,
                                                   ClientHttpRequestFactory syncDelegate) {
        this.asyncDelegate = asyncDelegate;
        this.syncDelegate = syncDelegate;
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    private SimpleClientHttpRequestFactory defaultClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        // Async requests from this factory run on the scheduler built below, and each call creates
        // a new scheduler.
        simpleClientHttpRequestFactory.setTaskExecutor(asyncListenableTaskExecutor());
        return simpleClientHttpRequestFactory;
    }

    private AsyncListenableTaskExecutor asyncListenableTaskExecutor() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // initialize() creates the underlying thread pool; an uninitialized
        // ThreadPoolTaskScheduler rejects tasks with IllegalStateException.
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }

    @Override
    public AsyncClientHttpRequest createAsyncRequest(URI uri, HttpMethod httpMethod) throws IOException {
        // The request is created before the context is written, so a delegate failure throws
        // IOException without recording a host or port.
        AsyncClientHttpRequest request = asyncDelegate.createAsyncRequest(uri, httpMethod);
        TsfContextCore.putDownstreamAddr(uri.getHost());
        TsfContextCore.putDownstreamPort(uri.getPort());
        // Interceptors get the request after host and port are in the context, and before it is
        // returned to the caller.
        invokeBeforeExecute(request);
        return request;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        // No context writes and no interceptors run on this path.
        return syncDelegate.createRequest(uri, httpMethod);
    }

    /**
     * Runs beforeExecute on each interceptor that passes the gate, in list order. An exception
     * from one is logged with its message and dropped, so later interceptors still run and the
     * request is still returned.
     */
    private static void invokeBeforeExecute(AsyncClientHttpRequest request) {
        for (TsfAsyncRestTemplateInterceptor interceptor : sortedTsfAsyncRestTemplateInterceptors) {
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfAsyncClientHttpRequestFactoryWrapper] begin invoke {}.beforeExecute()", interceptorName);
                    interceptor.beforeExecute(request);
                    logger.debug("[TsfAsyncClientHttpRequestFactoryWrapper] finish invoke {}.beforeExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfAsyncClientHttpRequestFactoryWrapper] error on {}.beforeExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * Reports false when shouldIntercept() throws, so a failing check skips that interceptor
     * instead of failing the request.
     */
    private static Boolean invokeShouldInterceptor(TsfAsyncRestTemplateInterceptor interceptor) {
        String interceptorName = interceptor.getClass().getName();
        Boolean shouldIntercept = false;
        try {
            logger.debug("[TsfAsyncClientHttpRequestFactoryWrapper] begin invoke {}.shouldIntercept()", interceptorName);
            shouldIntercept = interceptor.shouldIntercept();
            logger.debug("[TsfAsyncClientHttpRequestFactoryWrapper] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);
        } catch (Throwable throwable) {
            logger.error("[TsfAsyncClientHttpRequestFactoryWrapper] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
        }
        return shouldIntercept;
    }
}
