/*
 * Runs as a Zuul pre filter on every request, passing the current request context to each
 * TsfPreZuulInterceptor bean in ascending order of order(). The constructor gathers and sorts
 * those beans once into a static list. runFilter lets the base class execute the filter and, on a
 * FAILED result, calls each interceptor's exception handler from the highest order down.
 * shouldIntercept gates every call, and any throwable from an interceptor is logged and swallowed
 * so the others still run.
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

public class TsfPreZuulFilter extends ZuulFilter {
	private static final Logger logger = LoggerFactory.getLogger(TsfPreZuulFilter.class);

	/**
	 * Shared by all instances and replaced on each construction; volatile makes the newly assigned
	 * sorted list visible to request threads.
	 */
	private static volatile List<TsfPreZuulInterceptor> sortedTsfPreZuulInterceptors = new ArrayList<>();
	private final BeanFactory beanFactory;

	private void initFilter() {
		// Needs a DefaultListableBeanFactory for this cast; the bean map values are copied so the
		// sort works on a separate list.
		final Map<String, TsfPreZuulInterceptor> interceptorMap = ((DefaultListableBeanFactory) beanFactory)
				.getBeansOfType(TsfPreZuulInterceptor.class);

		List<TsfPreZuulInterceptor> interceptors = new ArrayList<TsfPreZuulInterceptor>(interceptorMap.values());

		interceptors.sort(new Comparator<TsfPreZuulInterceptor>() {
			@Override
			public int compare(TsfPreZuulInterceptor o1, TsfPreZuulInterceptor o2) {
				// Sorts ascending by order(): orders 3, 0 and 7 run as 0, 3, 7; ties stay in map
				// order since List.sort is stable.
				return Integer.compare(o1.order(), o2.order());
			}
		});
		// Published only once sorted, so calls on other threads never walk a list being sorted.
		sortedTsfPreZuulInterceptors = interceptors;

	}

	public TsfPreZuulFilter(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
		// Lookup happens once, at construction, so interceptor beans created later are never
		// called by this instance.
		initFilter();
	}

	@Override
	public boolean shouldFilter() {
		// Always true, so the filter runs for each request and leaves the per-request choice to
		// every interceptor's shouldIntercept.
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
		// The base class runs the filter and turns a throwable into a FAILED status on the result;
		// only that status triggers the exception handlers.
		ZuulFilterResult result = super.runFilter();
		if (result.getStatus() == ExecutionStatus.FAILED) {
			invokeZuulFilterExceptionHandler(RequestContext.getCurrentContext(), result);
		}
		return result;
	}

	@Override
	public String filterType() {
		return "pre";
	}

	@Override
	public int filterOrder() {
		// Zuul sorts filters of the same type by this number, so 999 runs this filter after pre
		// filters with lower numbers.
		return 999;
	}

	private static void invokeInterceptor(RequestContext requestContext) {
		// The static field is read once when the loop starts, so reassignment mid-loop does not
		// change this pass.
		for (final TsfPreZuulInterceptor interceptor : sortedTsfPreZuulInterceptors) {
			final String interceptorName = interceptor.getClass().getName();
			if (invokeShouldInterceptor(interceptor)) {
				try {
					logger.debug("[TsfPreZuulFilter] begin invoke {}.run()", interceptorName);
					interceptor.run(requestContext);
					logger.debug("[TsfPreZuulFilter] finish invoke {}.run()", interceptorName);

				} catch (Throwable throwable) {
					// The throwable's message is logged and the next interceptor still runs.
					logger.error("[TsfPreZuulFilter] error on {}.run(), msg:{}", interceptorName, throwable.getMessage());
				}
			}
		}
	}

	private static void invokeZuulFilterExceptionHandler(RequestContext requestContext, ZuulFilterResult result) {
		// Run in reverse order
		for (int i = sortedTsfPreZuulInterceptors.size() - 1; i >= 0; i--) {
			// Reverse of run: with orders 0, 3 and 7 the handlers run as 7, 3, 0.
			final TsfPreZuulInterceptor interceptor = sortedTsfPreZuulInterceptors.get(i);
			final String interceptorName = interceptor.getClass().getName();
			if (invokeShouldInterceptor(interceptor)) {
				try {
					logger.debug("[TsfPreZuulFilter] begin invoke {}.handleZuulFilterException()", interceptorName);
					interceptor.handleZuulFilterException(requestContext, result);
					logger.debug("[TsfPreZuulFilter] finish invoke {}.handleZuulFilterException()", interceptorName);

				} catch (Throwable throwable) {
					logger.error("[TsfPreZuulFilter] error on {}.handleZuulFilterException(), msg:{}", interceptorName, throwable.getMessage());
				}
			}
		}
	}

	private static Boolean invokeShouldInterceptor(TsfPreZuulInterceptor interceptor) {
		final String interceptorName = interceptor.getClass().getName();
		// False by default, so a throwing shouldIntercept leaves the interceptor skipped instead
		// of ending the loop.
		Boolean shouldIntercept = false;
		try {
			logger.debug("[TsfPreZuulFilter] begin invoke {}.shouldIntercept()", interceptorName);
			shouldIntercept = interceptor.shouldIntercept();
			logger.debug("[TsfPreZuulFilter] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);

		} catch (Throwable throwable) {
			logger.error("[TsfPreZuulFilter] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
		}

		return shouldIntercept;
	}
}
