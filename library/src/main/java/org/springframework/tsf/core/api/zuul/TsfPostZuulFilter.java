/*
 * Runs as a Zuul post filter on every request and hands the request context to each
 * TsfPostZuulInterceptor bean, in ascending order of order(). The constructor collects and sorts
 * those beans into a static list that both run and runFilter read. When the filter result is
 * FAILED, runFilter walks the same list backwards and calls each interceptor's exception handler.
 * Every interceptor call is gated by shouldIntercept, and a throwable from any call is only
 * logged, so the remaining interceptors still run.
 */
package org.springframework.tsf.core.api.zuul;

import com.netflix.zuul.ExecutionStatus;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.ZuulFilterResult;
import com.netflix.zuul.context.RequestContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class TsfPostZuulFilter extends ZuulFilter {
	private static final Logger logger = LoggerFactory.getLogger(TsfPostZuulFilter.class);

	/**
	 * Static, so each construction replaces the list seen by every instance; volatile, so request
	 * threads see the newly assigned sorted list.
	 */
	private static volatile List<TsfPostZuulInterceptor> sortedTsfPostZuulInterceptors = new ArrayList<>();
	private final BeanFactory beanFactory;

	private void initFilter() {
		// The cast requires the supplied factory to be a DefaultListableBeanFactory; the map
		// values are copied into a new list so sorting leaves the map untouched.
		final Map<String, TsfPostZuulInterceptor> interceptorMap = ((DefaultListableBeanFactory) beanFactory)
				.getBeansOfType(TsfPostZuulInterceptor.class);

		List<TsfPostZuulInterceptor> interceptors = new ArrayList<TsfPostZuulInterceptor>(interceptorMap.values());

		interceptors.sort(new Comparator<TsfPostZuulInterceptor>() {
			@Override
			public int compare(TsfPostZuulInterceptor o1, TsfPostZuulInterceptor o2) {
				// Ascending by order(): interceptors with orders 5, -1 and 10 run as -1, 5, 10,
				// and equal orders keep the map's iteration order because List.sort is stable.
				return Integer.compare(o1.order(), o2.order());
			}
		});
		// Published only once sorted, so calls on other threads never walk a list being sorted.
		sortedTsfPostZuulInterceptors = interceptors;

	}

	public TsfPostZuulFilter(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
		// Interceptors are looked up once here, so beans registered after this filter is built are
		// not included.
		initFilter();
	}

	@Override
	public boolean shouldFilter() {
		// Always true, so Zuul runs this filter for every request; each interceptor decides for
		// itself through shouldIntercept.
		return true;
	}

	@Override
	public Object run() {
		final RequestContext requestContext = RequestContext.getCurrentContext();
		invokeInterceptor(requestContext);
		return null;
	}

	@Override
	public ZuulFilterResult runFilter() {
		// The base class calls shouldFilter and run and reports a throwable through the result
		// status instead of rethrowing it; only a FAILED status reaches the exception handlers.
		ZuulFilterResult result = super.runFilter();
		if (result.getStatus() == ExecutionStatus.FAILED) {
			invokeZuulFilterExceptionHandler(RequestContext.getCurrentContext(), result);
		}
		return result;
	}

	@Override
	public String filterType() {
		return "post";
	}

	@Override
	public int filterOrder() {
		// Zuul orders filters of the same type by this value, so 999 places this filter after post
		// filters with lower values.
		return 999;
	}

	private static void invokeInterceptor(RequestContext requestContext) {
		// The for-each reads the static field once, so a list assigned during the loop does not
		// affect this pass.
		for (final TsfPostZuulInterceptor interceptor : sortedTsfPostZuulInterceptors) {
			final String interceptorName = interceptor.getClass().getName();
			if (invokeShouldInterceptor(interceptor)) {
				try {
					logger.debug("[TsfPostZuulFilter] begin invoke {}.run()", interceptorName);
					interceptor.run(requestContext);
					logger.debug("[TsfPostZuulFilter] finish invoke {}.run()", interceptorName);

				} catch (Throwable throwable) {
					// Only the message is logged, and the loop moves on to the next interceptor.
					logger.error("[TsfPostZuulFilter] error on {}.run(), msg:{}", interceptorName, throwable.getMessage());
				}
			}
		}
	}

	private static void invokeZuulFilterExceptionHandler(RequestContext requestContext, ZuulFilterResult result) {
		// Run in reverse order
		for (int i = sortedTsfPostZuulInterceptors.size() - 1; i >= 0; i--) {
			// Highest order first, mirroring run: with orders -1, 5 and 10 the handlers run as 10,
			// 5, -1.
			final TsfPostZuulInterceptor interceptor = sortedTsfPostZuulInterceptors.get(i);
			final String interceptorName = interceptor.getClass().getName();
			if (invokeShouldInterceptor(interceptor)) {
				try {
					logger.debug("[TsfPostZuulFilter] begin invoke {}.handleZuulFilterException()", interceptorName);
					interceptor.handleZuulFilterException(requestContext, result);
					logger.debug("[TsfPostZuulFilter] finish invoke {}.handleZuulFilterException()", interceptorName);

				} catch (Throwable throwable) {
					logger.error("[TsfPostZuulFilter] error on {}.handleZuulFilterException(), msg:{}", interceptorName, throwable.getMessage());
				}
			}
		}
	}

	private static Boolean invokeShouldInterceptor(TsfPostZuulInterceptor interceptor) {
		final String interceptorName = interceptor.getClass().getName();
		// Starts as false, so an interceptor whose shouldIntercept throws is skipped rather than
		// stopping the loop.
		Boolean shouldIntercept = false;
		try {
			logger.debug("[TsfPostZuulFilter] begin invoke {}.shouldIntercept()", interceptorName);
			shouldIntercept = interceptor.shouldIntercept();
			logger.debug("[TsfPostZuulFilter] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);

		} catch (Throwable throwable) {
			logger.error("[TsfPostZuulFilter] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
		}

		return shouldIntercept;
	}
}
