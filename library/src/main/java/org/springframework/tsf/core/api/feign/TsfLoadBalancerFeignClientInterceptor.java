package org.springframework.tsf.core.api.feign;

import feign.Request;
import feign.Response;

import org.springframework.tsf.core.api.TsfSortable;

/**
 * TSF客户端请求拦截器，给业务提供一些扩展点
 */
public interface TsfLoadBalancerFeignClientInterceptor extends TsfSortable {

    /**
     * 判断是否应该继续执行本拦截器
     */
    boolean shouldIntercept();

    /**
     * 负载均衡，发起请求之前调用
     */
    void beforeLoadBalancerExecute(Request request, Request.Options options);

    /**
     * 服务发现，负载均衡，请求之后调用
     */
    void afterLoadBalancerExecute(Request request, Response response);

    /**
     * 服务发现，负载均衡，请求过程中抛出异常的处理
     */
    void handleLoadBalancerException(Request request, Response response, Throwable throwable);

}
