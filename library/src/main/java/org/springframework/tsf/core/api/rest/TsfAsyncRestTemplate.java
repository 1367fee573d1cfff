/*
 * Extends AsyncRestTemplate so that each async exchange records its HTTP method, target host and
 * path in TsfContextCore, then hands the returned future to the TsfAsyncRestTemplateInterceptor
 * beans whose shouldIntercept() is true. Each constructor loads those interceptors, sorted by
 * order(), into a static list shared by all instances, and they are walked from the highest order
 * to the lowest. A failure thrown while starting the exchange is turned into a downstream status,
 * passed to handleException and rethrown. TsfListenableFutureCallback turns the later outcome of a
 * future into a status, such as an HTTP code, on whichever thread completes it.
 */
package org.springframework.tsf.core.api.rest;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.SpringUtils;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.AsyncRequestCallback;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;

public class TsfAsyncRestTemplate extends AsyncRestTemplate {

    private static final Logger logger = LoggerFactory.getLogger(TsfAsyncRestTemplate.class);
    /**
     * Shared by all instances and separate from the request factory wrapper's list; each
     * constructor replaces it whole.
     */
    private static volatile List<TsfAsyncRestTemplateInterceptor> sortedTsfAsyncRestTemplateInterceptors = new ArrayList<>();
    private final BeanFactory beanFactory;

    /**
     * Needs a DefaultListableBeanFactory; the cast throws ClassCastException for any other
     * BeanFactory, which fails the constructor.
     */
    private void initInterceptor() {
        Map<String, TsfAsyncRestTemplateInterceptor> interceptorMap =
                ((DefaultListableBeanFactory) beanFactory).getBeansOfType(TsfAsyncRestTemplateInterceptor.class);
        List<TsfAsyncRestTemplateInterceptor> interceptors = new ArrayList<>(interceptorMap.values());
        // Sorted ascending by order(). The invoke methods below walk it from the end, so orders 1,
        // 2, 3 run as 3, 2, 1, the reverse of the wrapper's beforeExecute order.
        interceptors.sort(new Comparator<TsfAsyncRestTemplateInterceptor>() {
            @Override
            public int compare(TsfAsyncRestTemplateInterceptor o1, TsfAsyncRestTemplateInterceptor o2) {
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfAsyncRestTemplateInterceptors = interceptors;
    }

    /**
     * Each constructor passes its other arguments to the matching AsyncRestTemplate constructor
     * before the interceptors are loaded.
     */
    public TsfAsyncRestTemplate(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncRestTemplate(BeanFactory beanFactory, AsyncListenableTaskExecutor taskExecutor) {
        super(taskExecutor);
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncRestTemplate(BeanFactory beanFactory, AsyncClientHttpRequestFactory asyncRequestFactory) {
        super(asyncRequestFactory);
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncRestTemplate(BeanFactory beanFactory, AsyncClientHttpRequestFactory asyncRequestFactory,
                                ClientHttpRequestFactory syncRequestFactory) {
        super(asyncRequestFactory, syncRequestFactory);
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    public TsfAsyncRestTemplate(BeanFactory beanFactory, AsyncClientHttpRequestFactory requestFactory,
                                RestTemplate restTemplate) {
        super(requestFactory, restTemplate);
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    @Override
    protected <T> ListenableFuture<T> doExecute(URI url, HttpMethod method, AsyncRequestCallback requestCallback,
                                                ResponseExtractor<T> responseExtractor) throws RestClientException {
        TsfContextCore.putDownstreamHttpMethod(method.name());
        TsfContextCore.putDownstreamServiceName(url.getHost());
        TsfContextCore.putDownstreamApi(url.getPath());

        logger.debug("[TsfAsyncRestTemplate] Send a request: method [{}], remote service [{}], remote api [{}]",
                TsfContextCore.getDownstreamHttpMethod(), TsfContextCore.getDownstreamServiceName(), TsfContextCore.getDownstreamApi());
        try {
            // Only failures thrown while starting the exchange reach the catch below; failures of
            // the exchange itself arrive later through the future.
            ListenableFuture<T> future = super.doExecute(url, method, requestCallback, responseExtractor);
            // Runs only when super.doExecute returns normally, so afterExecute is never called for
            // an exchange that failed to start.
            invokeAfterExecute(future, SpringUtils.getOrMockRequestAttributes());
            return future;
        } catch (RuntimeException e) {
            TsfContextCore.putDownstreamError(e.getMessage());
            logger.debug("[TsfAsyncRestTemplate] Uncaught exception thrown: exception [{}], error [{}]", e, TsfContextCore.getDownstreamError());
            // An IllegalStateException whose message contains "No instances available" gets status
            // unavailable_error; any other runtime exception, or a null message, gets error.
            if (e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().contains("No instances available")) {
                TsfContextCore.putDownstreamStatus("unavailable_error");
                logger.debug("Exception type: [ClientException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else {
                TsfContextCore.putDownstreamStatus("error");
                logger.debug("Exception type: [{}], set result status [{}]", e.getClass(), TsfContextCore.getDownstreamStatus());
            }
            // Status and error are written to the context before handleException runs, and the
            // original exception is then rethrown unchanged.
            invokeHandleException(e);
            throw e;
        }
    }

    private static void invokeHandleException(Throwable throwable) {
        // Walks from the highest order to the lowest. An interceptor's own exception is logged and
        // dropped, so the rest still run and the caller still gets the original exception.
        for (int i = sortedTsfAsyncRestTemplateInterceptors.size() - 1; i >= 0; i--) {
            TsfAsyncRestTemplateInterceptor interceptor = sortedTsfAsyncRestTemplateInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfAsyncRestTemplate] begin invoke {}.handleException()", interceptorName);
                    interceptor.handleException(throwable);
                    logger.debug("[TsfAsyncRestTemplate] finish invoke {}.handleException()", interceptorName);
                } catch (Throwable t) {
                    logger.error("[TsfAsyncRestTemplate] error on {}.handleException(), msg:{}", interceptorName, t.getMessage());
                }
            }
        }
    }

    private static <T> void invokeAfterExecute(ListenableFuture<T> future, RequestAttributes attributes) {
        // Uses the same reverse walk as invokeHandleException. Every interceptor that passes the
        // gate receives the same future and attributes, and an exception from one is logged and
        // skipped.
        for (int i = sortedTsfAsyncRestTemplateInterceptors.size() - 1; i >= 0; i--) {
            TsfAsyncRestTemplateInterceptor interceptor = sortedTsfAsyncRestTemplateInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfAsyncRestTemplate] begin invoke {}.afterExecute()", interceptorName);
                    interceptor.afterExecute(future, attributes);
                    logger.debug("[TsfAsyncRestTemplate] finish invoke {}.afterExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfAsyncRestTemplate] error on {}.afterExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * Treats a thrown shouldIntercept() as false, so a broken check skips only that interceptor.
     */
    private static Boolean invokeShouldInterceptor(TsfAsyncRestTemplateInterceptor interceptor) {
        String interceptorName = interceptor.getClass().getName();
        Boolean shouldIntercept = false;
        try {
            logger.debug("[TsfAsyncRestTemplate] begin invoke {}.shouldIntercept()", interceptorName);
            shouldIntercept = interceptor.shouldIntercept();
            logger.debug("[TsfAsyncRestTemplate] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);
        } catch (Throwable throwable) {
            logger.error("[TsfAsyncRestTemplate] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
        }
        return shouldIntercept;
    }

    /**
     * Captures RequestAttributes when built and reinstates them on the thread that completes the
     * future. It does this before writing the outcome to TsfContextCore, since that thread may
     * differ from the one that sent the request.
     */
    public static class TsfListenableFutureCallback<T> implements ListenableFutureCallback<T> {

        private static final Log log = LogFactory.getLog(MethodHandles.lookup().lookupClass());

        private RequestAttributes attributes;

        public TsfListenableFutureCallback(RequestAttributes attributes) {
            this.attributes = attributes;
        }

        @Override
        public void onFailure(Throwable ex) {

            // Any exception not matched below keeps status error with its own message as the error
            // text.
            String status = "error";
            String error = ex.getMessage();

            if (ex instanceof HttpServerErrorException) {
                // Status is the raw HTTP status code as text, e.g. "500".
                status = String.valueOf(((HttpServerErrorException) ex).getRawStatusCode());
                error = ex.getMessage();

            } else if (ex instanceof HttpClientErrorException) {
                status = String.valueOf(((HttpClientErrorException) ex).getRawStatusCode());
                error = ex.getMessage();

            } else if (ex instanceof ConnectException) {
                status = "connect_error";

            } else if (ex instanceof SocketTimeoutException && ex.getMessage().contains("connect timed out")) {
                status = "connect_error";

            } else if (ex instanceof SocketTimeoutException && ex.getMessage().contains("Read timed out")) {
                status = "timeout_error";
            }

            // Attributes are set before status and error are written, in the same order as
            // onSuccess.
            SpringUtils.setRequestAttributes(attributes);
            TsfContextCore.putDownstreamStatus(status);
            TsfContextCore.putDownstreamError(error);
        }

        @Override
        public void onSuccess(T result) {
            // Stays error when the result is null or its status code is not positive.
            String status = "error";

            // Casts the result to ResponseEntity, so this callback fits only futures of
            // ResponseEntity and any other result type throws ClassCastException. A 200 response
            // gives status "200".
            if (result != null && ((ResponseEntity) result).getStatusCodeValue() > 0) {
                status = String.valueOf(((ResponseEntity) result).getStatusCodeValue());

                if (log.isDebugEnabled()) {
                    log.debug("Received a response: status [{" + status + "}]");
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No response received due to exception, will set status to [error]");
                }
            }

            SpringUtils.setRequestAttributes(attributes);
            // Unlike onFailure, this writes no error text.
            TsfContextCore.putDownstreamStatus(status);
        }
    }
}
