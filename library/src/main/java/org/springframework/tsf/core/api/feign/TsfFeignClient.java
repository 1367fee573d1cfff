/*
 * Feign Client decorator that records downstream call details in TsfContextCore and runs
 * TsfFeignClientInterceptor beans around a delegate client. For each request, execute stores
 * method, host, port and path, lets enabled interceptors rewrite the request in ascending order,
 * then calls the delegate. A RuntimeException or IOException is mapped to a status label, handed
 * to handleException hooks in descending order and rethrown. In every case a final status is
 * stored and afterExecute hooks run in descending order, so the lowest-order interceptor is
 * outermost. The sorted interceptor list is static and shared by all instances.
 */
package org.springframework.tsf.core.api.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.StringUtils;

public class TsfFeignClient implements Client {

    private static final Logger logger = LoggerFactory.getLogger(TsfFeignClient.class);
    /**
     * Each constructor call reloads the interceptor beans and replaces this list for every
     * TsfFeignClient; volatile makes the new list visible to request threads.
     */
    private static volatile List<TsfFeignClientInterceptor> sortedTsfFeignClientInterceptors = new ArrayList<TsfFeignClientInterceptor>();

    private final Client delegate;
    private final BeanFactory beanFactory;

    private void initInterceptor() {
        Map<String, TsfFeignClientInterceptor> interceptorMap = ((DefaultListableBeanFactory) beanFactory).getBeansOfType(TsfFeignClientInterceptor.class);
        List<TsfFeignClientInterceptor> interceptors = new ArrayList<TsfFeignClientInterceptor>(interceptorMap.values());
        interceptors.sort(new Comparator<TsfFeignClientInterceptor>() {
            @Override
            public int compare(TsfFeignClientInterceptor o1, TsfFeignClientInterceptor o2) {
                // Integer.compare avoids the overflow a subtraction would hit near HIGHEST_ORDER
                // or LOWEST_ORDER.
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfFeignClientInterceptors = interceptors;
    }

    TsfFeignClient(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        this.delegate = client(beanFactory);
        initInterceptor();
    }

    /**
     * Uses the Client bean if exactly one exists. NoUniqueBeanDefinitionException subclasses
     * NoSuchBeanDefinitionException, so both zero and several Client beans fall back to Feign's
     * Client.Default (inherited through Client) with no custom SSL socket factory or hostname
     * verifier.
     */
    private Client client(BeanFactory beanFactory) {
        try {
            return beanFactory.getBean(Client.class);
        } catch (NoSuchBeanDefinitionException e) {
            return new Default(null, null);
        }
    }

    /**
     * Wraps the given client directly; TsfFeignObjectWrapper uses this for clients that are not
     * load-balanced.
     */
    TsfFeignClient(BeanFactory beanFactory, Client delegate) {
        this.delegate = delegate;
        this.beanFactory = beanFactory;
        initInterceptor();
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        Response response = null;
        try {
            URI uri = URI.create(request.url());
            // 由于每次请求的downstream字段是不一样的，执行前要重新放一遍
            TsfContextCore.putDownstreamHttpMethod(request.method());
            TsfContextCore.putDownstreamAddr(uri.getHost());
            TsfContextCore.putDownstreamPort(uri.getPort());
            TsfContextCore.putDownstreamApi(uri.getPath());
            logger.debug("Send a request: method [{}], remote addr [{}], remote port [{}], remote api [{}]",
                    TsfContextCore.getDownstreamHttpMethod(),
                    TsfContextCore.getDownstreamAddr(),
                    TsfContextCore.getDownstreamPort(),
                    TsfContextCore.getDownstreamApi()
            );
            // Interceptor failures are logged and swallowed, so the delegate still runs with the
            // last request an interceptor returned.
            request = invokeBeforeExecute(request, options);
            response = delegate.execute(request, options);
        } catch (RuntimeException | IOException e) {
            TsfContextCore.putDownstreamError(e.getMessage());
            logger.debug("Uncaught exception thrown: exception [{}], error [{}]", e, TsfContextCore.getDownstreamError());
            // Keeps the contains checks below from failing on an exception with a null message.
            String message = e.getMessage() == null ? "" : e.getMessage();
            // Labels by cause: ConnectException or a connect timeout gives connect_error, a read
            // timeout gives timeout_error, a load balancer with no server gives unavailable_error,
            // anything else gives error. The timeout and load balancer cases depend on the exact
            // message text.
            if (e instanceof ConnectException) {
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [ConnectException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && message.contains("connect timed out")) {
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && message.contains("Read timed out")) {
                TsfContextCore.putDownstreamStatus("timeout_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof RuntimeException && message.contains("Load balancer does not have available server for client")) {
                TsfContextCore.putDownstreamStatus("unavailable_error");
                logger.debug("Exception type: [ClientException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else {
                TsfContextCore.putDownstreamStatus("error");
                logger.debug("Exception type: [{}], set result status [{}]", e.getClass(), TsfContextCore.getDownstreamStatus());
            }
            // Response is always null here, because it is assigned only by the last statement of
            // the try.
            invokeHandleException(request, response, e);
            // The same exception propagates after the finally block runs, so on failure the
            // response from afterExecute is dropped.
            throw e;
        } finally {
            String status = TsfContextCore.getDownstreamStatus();
            // A positive HTTP status wins: a 503 response stores 503 over any label. Otherwise the
            // earlier label stays, and an empty or null one becomes error. Throwables outside
            // RuntimeException and IOException skip the catch but still reach this block.
            if (response != null && response.status() > 0) {
                status = String.valueOf(response.status());
                logger.debug("Received a response: status [{}]", status);
            } else if (StringUtils.isEmpty(status)) {
                logger.debug("No response received due to exception and no status set, will set status to [error]");
                status = "error";
            }
            TsfContextCore.putDownstreamStatus(status);
            // Runs on both success and failure, after the final status is stored. The response it
            // returns is the one the caller gets.
            response = invokeAfterExecute(request, response);
        }
        return response;
    }

    /**
     * Each enabled interceptor receives the previous one's output. With orders 1 and 5,
     * interceptor 5 sees the request that 1 returned.
     */
    private static Request invokeBeforeExecute(Request request, Request.Options options) {
        for (TsfFeignClientInterceptor interceptor : sortedTsfFeignClientInterceptors) {
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfFeignClient] begin invoke {}.beforeExecute()", interceptorName);
                    request = interceptor.beforeExecute(request, options);
                    logger.debug("[TsfFeignClient] finish invoke {}.beforeExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfFeignClient] error on {}.beforeExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
        return request;
    }

    private static void invokeHandleException(Request request, Response response, Throwable extThrowable) {
        // Walks from highest to lowest order, the reverse of beforeExecute, so the interceptor
        // that ran first before the call handles the failure last.
        for (int i = sortedTsfFeignClientInterceptors.size() - 1; i >= 0; i--) {
            TsfFeignClientInterceptor interceptor = sortedTsfFeignClientInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfFeignClient] begin invoke {}.handleException()", interceptorName);
                    interceptor.handleException(request, response, extThrowable);
                    logger.debug("[TsfFeignClient] finish invoke {}.handleException()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfFeignClient] error on {}.handleException(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    private static Response invokeAfterExecute(Request request, Response response) {
        // Same reverse order; each returned response replaces the one passed on, and a throwing
        // interceptor leaves it unchanged.
        for (int i = sortedTsfFeignClientInterceptors.size() - 1; i >= 0; i--) {
            TsfFeignClientInterceptor interceptor = sortedTsfFeignClientInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfFeignClient] begin invoke {}.afterExecute()", interceptorName);
                    response = interceptor.afterExecute(request, response);
                    logger.debug("[TsfFeignClient] finish invoke {}.afterExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfFeignClient] error on {}.afterExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
        return response;
    }

    /**
     * Called again for every hook, so an interceptor can be enabled for one hook and not another.
     * A throw counts as false.
     */
    private static Boolean invokeShouldInterceptor(TsfFeignClientInterceptor interceptor) {
        String interceptorName = interceptor.getClass().getName();
        Boolean shouldIntercept = false;
        try {
            logger.debug("[TsfFeignClient] begin invoke {}.shouldIntercept()", interceptorName);
            shouldIntercept = interceptor.shouldIntercept();
            logger.debug("[TsfFeignClient] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);
        } catch (Throwable throwable) {
            logger.error("[TsfFeignClient] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
        }
        return shouldIntercept;
    }

}
