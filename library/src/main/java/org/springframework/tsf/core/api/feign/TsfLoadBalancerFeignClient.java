/*
 * Wraps the Feign load-balancer client so that each outgoing call records its downstream host and
 * path in the per-call TSF context, maps failures to a status string, and runs pluggable
 * interceptor beans around the call. Building an instance wraps the delegate with
 * TsfFeignObjectWrapper and reloads every interceptor bean, sorted by order(), into a static list
 * that all instances share. The call path is: before hooks in ascending order, then the parent
 * load-balanced execute. On a RuntimeException or IOException it stores the error and status, runs
 * the exception hooks in descending order and rethrows. The after hooks run in descending order in
 * every case. Each interceptor call, shouldIntercept included, sits in its own try/catch, so a
 * throwing interceptor is only logged and never changes the request's outcome.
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
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.tsf.core.TsfContextCore;

/**
 * TSF LoadBalancerFeignClient：
 * 实现装饰者模式，包装基础组件的访问对象
 * 采集下游服务和接口信息
 * 对外提供扩展点拦截器容器，宿主可以被扩展
 *
 * @扩展点 {@link org.springframework.tsf.core.api.feign.TsfLoadBalancerFeignClientInterceptor}
 */
public class TsfLoadBalancerFeignClient extends LoadBalancerFeignClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfLoadBalancerFeignClient.class);

    /**
     * 内部记录所有拦截器，按order排序
     */
    private static volatile List<TsfLoadBalancerFeignClientInterceptor> sortedTsfLoadBalancerFeignClientInterceptors = new ArrayList<>();

    /**
     * Requires the factory to be a DefaultListableBeanFactory, or the cast throws
     * ClassCastException. Each construction replaces the shared static list, so every instance
     * uses the list built most recently. For example, orders 10, -1 and 5 become -1, 5, 10: the -1
     * interceptor's before hook runs first and its exception and after hooks run last.
     */
    private static void initInterceptor(BeanFactory beanFactory) {
        Map<String, TsfLoadBalancerFeignClientInterceptor> interceptorMap = ((DefaultListableBeanFactory) beanFactory)
                .getBeansOfType(TsfLoadBalancerFeignClientInterceptor.class);
        List<TsfLoadBalancerFeignClientInterceptor> interceptors = new ArrayList<>(interceptorMap.values());
        interceptors.sort(new Comparator<TsfLoadBalancerFeignClientInterceptor>() {
            @Override
            public int compare(TsfLoadBalancerFeignClientInterceptor o1, TsfLoadBalancerFeignClientInterceptor o2) {
                // List.sort is stable, so interceptors with equal order() keep the iteration order
                // of the bean map.
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfLoadBalancerFeignClientInterceptors = interceptors;
    }

    /**
     * wrap runs while the super() argument is evaluated, so the interceptor list is loaded and the
     * delegate is wrapped before the parent sees it.
     */
    TsfLoadBalancerFeignClient(Client delegate, CachingSpringLoadBalancerFactory lbClientFactory,
            SpringClientFactory clientFactory, BeanFactory beanFactory) {
        super(wrap(delegate, beanFactory), lbClientFactory, clientFactory);
    }

    /**
     * 装饰者{@link feign.Client}对象
     *
     * @param delegate    客户端接口类
     * @param beanFactory 注册工厂
     */
    private static Client wrap(Client delegate, BeanFactory beanFactory) {

        // 初始化拦截器列表
        initInterceptor(beanFactory);
        // The wrapper's result is cast back to Client, so wrap must return a Client for a Client
        // input or construction fails.
        return (Client) new TsfFeignObjectWrapper(beanFactory).wrap(delegate);
    }


    /**
     * The same exception object reaches the caller after the hooks have seen it; this method adds
     * no exception of its own.
     */
    @Override
    public Response execute(Request request, Request.Options options) throws IOException {

        // Stays null whenever the parent call throws, so the exception and after hooks must accept
        // a null response.
        Response response = null;
        // A malformed URL makes URI.create throw IllegalArgumentException inside the try, which is
        // then reported with status "error".
        try {
            // 获取下游服务名和访问接口
            URI uri = URI.create(request.url());
            TsfContextCore.putDownstreamServiceName(uri.getHost());
            TsfContextCore.putDownstreamApi(uri.getPath());
            logger.debug("Load balancer: remote service [{}], remote interface [{}]",
                    TsfContextCore.getDownstreamServiceName(), TsfContextCore.getDownstreamApi());

            // 服务发现，负载均衡，发起请求之前调用
            invokeBeforeLoadBalancerExecute(request, options);

            // 调用feign原来的方法
            response = super.execute(request, options);

            // The finally block still runs the after hooks with this response before the caller
            // receives it.
            return response;

        } catch (RuntimeException | IOException e) {
            // The message is stored as is and may be null. The if chain below is checked in order:
            // ConnectException first, then SocketTimeoutException split by message text because
            // connect and read timeouts share that type, then the load-balancer phrase, then
            // "error".
            TsfContextCore.putDownstreamError(e.getMessage());
            logger.debug("Uncaught exception thrown: exception [{}], error [{}]", e, TsfContextCore.getDownstreamError());

            // 请求异常，设置异常结果
            if (e instanceof ConnectException) { // connect failed
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [ConnectException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && e.getMessage() != null && e.getMessage().contains("connect timed out")) { // connect failed
                // A connect timeout counts as connect_error, the same as a refused connection.
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && e.getMessage() != null && e.getMessage().contains("Read timed out")) { // read timed out
                // A SocketTimeoutException with any other message, or a null one, falls through to
                // "error".
                TsfContextCore.putDownstreamStatus("timeout_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains("Load balancer does not have available server for client")) {
                // Matched on message text alone, so any RuntimeException carrying this phrase,
                // whatever its class, becomes unavailable_error.
                TsfContextCore.putDownstreamStatus("unavailable_error");
                logger.debug("Exception type: [ClientException], set result status [{}]", TsfContextCore.getDownstreamStatus());
            } else {
                // Covers every other IOException or RuntimeException, and any exception whose
                // message is null.
                TsfContextCore.putDownstreamStatus("error");
                logger.debug("Exception type: [{}], set result status [{}]", e.getClass(), TsfContextCore.getDownstreamStatus());
            }

            // 服务发现，负载均衡，请求过程中抛出异常的处理
            invokeLoadBalancerHandleException(request, response, e);
            // Because e is effectively final, precise rethrow lets the compiler treat it as a
            // RuntimeException or IOException, so the declared throws IOException is enough.
            throw e;
        } finally {
            // 服务发现，负载均衡，请求之后调用
            invokeAfterLoadBalancerExecute(request, response);
        }
    }


    /**
     * shouldIntercept is asked again on every call, so an interceptor can switch itself on or off
     * per request. When a hook throws, only its message is logged and the loop moves on to the
     * next interceptor.
     */
    private static void invokeBeforeLoadBalancerExecute(Request request, Request.Options options) {

        for (TsfLoadBalancerFeignClientInterceptor interceptor : sortedTsfLoadBalancerFeignClientInterceptors) {
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfLoadBalancerFeignClient] begin invoke {}.beforeLoadBalancerExecute()", interceptorName);
                    interceptor.beforeLoadBalancerExecute(request, options);
                    logger.debug("[TsfLoadBalancerFeignClient] finish invoke {}.beforeLoadBalancerExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfLoadBalancerFeignClient] error on {}.beforeLoadBalancerExecute(), msg:{}",
                            interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * Runs in reverse order, so the interceptor whose before hook ran first is the last to see the
     * failure. From execute the response is always null here.
     */
    private static void invokeLoadBalancerHandleException(Request request, Response response, Throwable extThrowable) {

        for (int i = sortedTsfLoadBalancerFeignClientInterceptors.size() - 1; i >= 0; i--) {
            TsfLoadBalancerFeignClientInterceptor interceptor = sortedTsfLoadBalancerFeignClientInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfLoadBalancerFeignClient] begin invoke {}.handleLoadBalancerException()", interceptorName);
                    interceptor.handleLoadBalancerException(request, response, extThrowable);
                    logger.debug("[TsfLoadBalancerFeignClient] finish invoke {}.handleLoadBalancerException()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfLoadBalancerFeignClient] error on {}.handleLoadBalancerException(), msg:{}",
                            interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * Runs from finally on success and on failure, after any exception hooks. shouldIntercept is
     * asked again here, so an interceptor whose answer has changed may get a before hook but no
     * after hook.
     */
    private static void invokeAfterLoadBalancerExecute(Request request, Response response) {

        for (int i = sortedTsfLoadBalancerFeignClientInterceptors.size() - 1; i >= 0; i--) {
            TsfLoadBalancerFeignClientInterceptor interceptor = sortedTsfLoadBalancerFeignClientInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();
            if (invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfFeignLoadBalancerClient] begin invoke {}.afterLoadBalancerExecute()", interceptorName);
                    interceptor.afterLoadBalancerExecute(request, response);
                    logger.debug("[TsfLoadBalancerFeignClient] finish invoke {}.afterLoadBalancerExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfLoadBalancerFeignClient] error on {}.afterLoadBalancerExecute(), msg:{}", interceptorName,
                            throwable.getMessage());
                }
            }
        }
    }


    /**
     * Returns false when shouldIntercept throws, so that interceptor is skipped for this phase
     * only. The result is never null because it starts as false.
     */
    private static Boolean invokeShouldInterceptor(TsfLoadBalancerFeignClientInterceptor interceptor) {

        String interceptorName = interceptor.getClass().getName();
        Boolean shouldIntercept = false;
        try {
            logger.debug("[TsfFeignLoadBalancerClient] begin invoke {}.shouldIntercept()", interceptorName);
            shouldIntercept = interceptor.shouldIntercept();
            logger.debug("[TsfFeignLoadBalancerClient] finish invoke {}.shouldIntercept(), shouldIntercept: {}",
                    interceptorName, shouldIntercept);
        } catch (Throwable throwable) {
            logger.error("[TsfFeignLoadBalancerClient] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
        }
        return shouldIntercept;
    }


}
