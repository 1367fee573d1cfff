/*
 * Servlet filter that fills the per-request TSF context with the HTTP method, caller and local
 * address and port, service name, URI and request id, then runs pluggable TsfWebFilter beans
 * around the rest of the chain. The constructor loads those beans, sorted ascending by order(),
 * into a static list that all instances share. beforeRequest hooks run in ascending order before
 * the chain. On any Throwable the error is recorded, the handleException hooks run in descending
 * order and the throwable is rethrown. In finally the status is derived and stored, the
 * afterResponse hooks run in descending order and the thread's request id is cleared. Each plugin
 * call is wrapped so that its failure is only logged.
 */
package org.springframework.tsf.core.api.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.tsf.core.RequestIdHolder;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.GetRequestIdAndWrap;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * TSF核心Web过滤器
 * 基于GenericFilterBean实现
 *
 * @拓展点 {@link org.springframework.tsf.core.api.filter.TsfWebFilter}
 */
@Order(TsfCoreWebFilter.ORDER)
public class TsfCoreWebFilter extends GenericFilterBean {

    private static final Logger logger = LoggerFactory.getLogger(TsfCoreWebFilter.class);

    /**
     * Lower order values run earlier, so this filter sits just after the first few
     * highest-precedence slots.
     */
    public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 5;

    /**
     * Replaced whole by initFilter. volatile makes request threads see the most recent fully
     * sorted list.
     */
    private static volatile List<TsfWebFilter> sortedTsfWebFilters = new ArrayList<>();

    private final BeanFactory beanFactory;

    /**
     * Requires a DefaultListableBeanFactory, or the cast throws. Sorts ascending by order():
     * orders 3, 1, 2 give beforeRequest order 1, 2, 3 and afterResponse order 3, 2, 1.
     */
    private void initFilter() {
        // 提供扩展
        Map<String, TsfWebFilter> filterMap = ((DefaultListableBeanFactory) beanFactory).getBeansOfType(TsfWebFilter.class);
        List<TsfWebFilter> filters = new ArrayList<>(filterMap.values());
        filters.sort(new Comparator<TsfWebFilter>() {
            @Override
            public int compare(TsfWebFilter o1, TsfWebFilter o2) {
                // List.sort is stable, so filters with equal order keep the iteration order of the
                // bean map.
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfWebFilters = filters;
    }

    /**
     * Plugins are collected here, once, so TsfWebFilter beans defined after this filter is built
     * are not seen.
     */
    public TsfCoreWebFilter(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        // 初始化插件列表
        initFilter();
    }

    @Override
    public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Non-HTTP traffic is rejected before the try, so no context values are set and no hook or
        // finally block runs.
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
            throw new ServletException("TSF Web Filter just supports HTTP requests");
        }
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // The context is filled only when the response's current status is 2xx or 3xx. Otherwise
        // the plugins still run, but without these values.
        try {

            // 补充线程变量http协议字段
            if (httpStatusSuccessful(response)) {
                // 获取请求方法
                TsfContextCore.putCurrentHttpMethod(request.getMethod());
                // 获取上游请求地址信息
                TsfContextCore.putUpstreamAddr(request.getRemoteAddr());
                // http_upstream_port
                TsfContextCore.putUpstreamPort(request.getRemotePort());
                // 获取当前服务名
                ServletContext servletContext = request.getSession().getServletContext();
                ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
                // Falls back to "unknown" when spring.application.name is not set.
                TsfContextCore.putCurrentServiceName(applicationContext.getEnvironment().getProperty("spring.application.name", "unknown"));
                // 当前服务地址
                TsfContextCore.putCurrentAddr(request.getLocalAddr());
                // 当前服务端口
                TsfContextCore.putCurrentPort(request.getLocalPort());
                // 当前接口信息，含路径
                TsfContextCore.putCurrentApi(request.getRequestURI());

                // 获取TSF请求的标识
                String requestId = GetRequestIdAndWrap.getRequestId(request);
                // The id is read before wrapping. The chain then receives the wrapped request,
                // while the plugins keep getting the original request object.
                servletRequest = GetRequestIdAndWrap.wrapRequest(request);
                // A null or empty id leaves RequestIdHolder unset, but remove() still runs in
                // finally.
                if (requestId != null && !"".equals(requestId)) {
                    RequestIdHolder.set(requestId);
                    logger.debug("Save requestId: {} within thread: {}", requestId, Thread.currentThread());
                }

                logger.debug("Received a request: method [{}], upstream addr [{}], upstream port [{}], current service [{}]," +
                                " current addr [{}], current port [{}], current api [{}]", TsfContextCore.getCurrentHttpMethod(),
                        TsfContextCore.getUpstreamAddr(), TsfContextCore.getUpstreamPort(), TsfContextCore.getCurrentServiceName(),
                        TsfContextCore.getCurrentAddr(), TsfContextCore.getCurrentPort(), TsfContextCore.getCurrentApi());
            }

            // 请求之前置方法
            invokeBeforeRequest(request, response);

            // 请求接口
            filterChain.doFilter(servletRequest, servletResponse);

        } catch (Throwable throwable) {

            // The message is stored even when null; the status check in finally uses it to turn a
            // 200 into a 500.
            TsfContextCore.putCurrentError(throwable.getMessage());
            logger.debug("Uncaught exception thrown: exception [{}], error [{}]", throwable, TsfContextCore.getCurrentError());

            // 异常处理
            invokeHandleException(request, response, throwable);

            // Precise rethrow: the try body can only throw IOException, ServletException or
            // unchecked types, so rethrowing this Throwable fits the declared throws.
            throw throwable;
        } finally {

            // A positive status becomes its decimal string, and 0 becomes "error". For example,
            // 404 gives "404".
            String status = response == null ? "error" : (response.getStatus() > 0 ? String.valueOf(response.getStatus()) : "error");
            // If the chain threw IllegalStateException("boom") while the status was still 200, the
            // non-blank error turns it into "500". A null or blank message leaves "200".
            if ("200".equals(status) && StringUtils.isNotBlank(TsfContextCore.getCurrentError())) {
                logger.debug("Set response status to 500 due to uncaught exception");
                status = "500";
            }
            TsfContextCore.putCurrentStatus(status);
            logger.debug("Send a response: status [{}]", TsfContextCore.getCurrentStatus());

            // Runs after the status is stored, so the afterResponse hooks can read the final value
            // from the context.
            invokeAfterResponse(request, response);
            // Cleared after the hooks so they can still read the id, and cleared in every case so
            // a pooled thread does not carry it into its next request.
            RequestIdHolder.remove();
        }
    }


    /**
     * Runs in ascending order and only for filters whose shouldFilter currently returns true. A
     * throwing hook is logged and skipped.
     */
    private static void invokeBeforeRequest(HttpServletRequest request, HttpServletResponse response) {
        for (TsfWebFilter filter : sortedTsfWebFilters) {
            String filterName = filter.getClass().getName();
            if (invokeShouldFilter(filter)) {
                try {
                    logger.debug("[TsfCoreWebFilter] begin invoke {}.beforeRequest()", filterName);
                    filter.beforeRequest(request, response);
                    logger.debug("[TsfCoreWebFilter] finish invoke {}.beforeRequest()", filterName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreWebFilter] error on {}.beforeRequest(), msg:{}", filterName, throwable.getMessage());
                }
            }
        }
    }



    /**
     * Called only when the chain or a step before it throws. Reverse order lets the first plugin
     * to run be the last to handle the failure.
     */
    private static void invokeHandleException(HttpServletRequest request, HttpServletResponse response, Throwable chainThrowable) {
        // 逆序
        for (int i = sortedTsfWebFilters.size() - 1; i >= 0; i--) {
            TsfWebFilter filter = sortedTsfWebFilters.get(i);
            String filterName = filter.getClass().getName();
            if (invokeShouldFilter(filter)) {
                try {
                    logger.debug("[TsfCoreWebFilter] begin invoke {}.handleException()", filterName);
                    filter.handleException(request, response, chainThrowable);
                    logger.debug("[TsfCoreWebFilter] finish invoke {}.handleException()", filterName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreWebFilter] error on {}.handleException(), msg:{}", filterName, throwable.getMessage());
                }
            }
        }
    }


    /**
     * Runs on success and on failure, after any exception hooks, in reverse order. shouldFilter is
     * asked again, so its answer may differ from the one given for beforeRequest.
     */
    private static void invokeAfterResponse(HttpServletRequest request, HttpServletResponse response) {
        // 逆序
        for (int i = sortedTsfWebFilters.size() - 1; i >= 0; i--) {
            TsfWebFilter filter = sortedTsfWebFilters.get(i);
            String filterName = filter.getClass().getName();
            if (invokeShouldFilter(filter)) {
                try {
                    logger.debug("[TsfCoreWebFilter] begin invoke {}.afterResponse()", filterName);
                    filter.afterResponse(request, response);
                    logger.debug("[TsfCoreWebFilter] finish invoke {}.afterResponse()", filterName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreWebFilter] error on {}.afterResponse(), msg:{}", filterName, throwable.getMessage());
                }
            }
        }
    }


    /**
     * Returns false when shouldFilter throws, which skips that plugin for this phase. The result
     * is never null.
     */
    private static Boolean invokeShouldFilter(TsfWebFilter filter) {
        String filterName = filter.getClass().getName();
        Boolean shouldFilter = false;
        try {
            logger.debug("[TsfCoreWebFilter] begin invoke {}.shouldFilter()", filterName);
            shouldFilter = filter.shouldFilter();
            logger.debug("[TsfCoreWebFilter] finish invoke {}.shouldFilter(), shouldIntercept: {}", filterName, shouldFilter);
        } catch (Throwable throwable) {
            logger.error("[TsfCoreWebFilter] error on {}.shouldFilter(), msg:{}", filterName, throwable.getMessage());
        }
        return shouldFilter;
    }

    /**
     * Status 0 has no HttpStatus series, so it is rejected before the lookup.
     */
    private boolean httpStatusSuccessful(HttpServletResponse response) {
        if (response.getStatus() == 0) {
            return false;
        }
        // The series comes from the hundreds digit: 302 is REDIRECTION and returns true, 404 is
        // CLIENT_ERROR and returns false.
        HttpStatus.Series httpStatusSeries = HttpStatus.Series.valueOf(response.getStatus());
        return httpStatusSeries == HttpStatus.Series.SUCCESSFUL || httpStatusSeries == HttpStatus.Series.REDIRECTION;
    }


}
