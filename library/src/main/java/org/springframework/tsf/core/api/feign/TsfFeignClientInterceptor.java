/*
 * Hooks that TsfFeignClient runs by ascending order(): beforeExecute may replace the outgoing
 * request, handleException sees failures, and afterExecute may replace the response on every call,
 * failed ones included. shouldIntercept is checked before each hook, and a hook that throws is
 * logged and skipped.
 */
package org.springframework.tsf.core.api.feign;

import feign.Request;
import feign.Response;

import org.springframework.tsf.core.api.TsfSortable;

public interface TsfFeignClientInterceptor extends TsfSortable {

    /**
     * 是否启用当前interceptor
     */
    boolean shouldIntercept();

    /**
     * 在调用feignClient之前会先调用此方法
     *
     * @param request  feignClient原始request
     * @param options  feignClient原始options
     * @return 返回构造后的request，若不需要额外构造，可直接返回原操作数request
     */
    Request beforeExecute(Request request, Request.Options options);

    /**
     * 在feignClient的delegate.execute调用结束后（包括异常）会调用此方法
     *
     * @return 返回构造后的response，若不需要额外构造，可直接返回原操作数response
     */
    Response afterExecute(Request request, Response response);

    /**
     * 在feignClient的请求异常后调用此方法
     */
    void handleException(Request request, Response response, Throwable throwable);

}
