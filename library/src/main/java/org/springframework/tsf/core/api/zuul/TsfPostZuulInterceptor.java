/*
 * Contract for post-filter interceptor beans: shouldIntercept gates each call, run gets every
 * request, and handleZuulFilterException gets FAILED filter results.
 */
package org.springframework.tsf.core.api.zuul;

import com.netflix.zuul.ZuulFilterResult;
import com.netflix.zuul.context.RequestContext;

import org.springframework.tsf.core.api.TsfSortable;

public interface TsfPostZuulInterceptor extends TsfSortable {
	boolean shouldIntercept();
	void run(RequestContext requestContext);
	void handleZuulFilterException(RequestContext requestContext, ZuulFilterResult result);
}
