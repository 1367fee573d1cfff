/*
 * Plugin contract run by TsfCoreWebFilter: beforeRequest hooks run in ascending order() before the
 * chain, and handleException and afterResponse hooks run in descending order.
 */
package org.springframework.tsf.core.api.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.tsf.core.api.TsfSortable;

public interface TsfWebFilter extends TsfSortable {

    /**
     * Asked again before every phase of each request. If it throws, the caller treats the answer
     * as false.
     */
    boolean shouldFilter();

    /**
     * 请求之前置方法
     */
    void beforeRequest(HttpServletRequest request, HttpServletResponse response);

    /**
     * 请求之后置方法
     */
    void afterResponse(HttpServletRequest request, HttpServletResponse response);

    /**
     * 异常处理方法
     */
    void handleException(HttpServletRequest request, HttpServletResponse response, Throwable throwable);

}
