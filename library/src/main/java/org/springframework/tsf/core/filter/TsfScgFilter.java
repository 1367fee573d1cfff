/*
 * Works as a gateway global filter. It calls every interceptor's before hook, reads the current
 * context's tags and system tags, and writes them with this service's metadata as URL-encoded JSON
 * headers onto a mutated copy of the request. It then calls the after hooks and passes the rebuilt
 * exchange down the chain.
 */
package org.springframework.tsf.core.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Spring Cloud Gateway twin of TsfZuulFilter: puts the TSF headers on the request that the gateway
 * forwards.
 */
public class TsfScgFilter implements GlobalFilter, Ordered {
	private Metadata metadata;
	private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

	public TsfScgFilter(Metadata metadata, List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
		this.metadata = metadata;
		this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		// The before hooks run ahead of TsfCoreContextHolder.get(), so whatever a hook stores in
		// the holder is what gets written.
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		ServerHttpRequest.Builder request = exchange.getRequest().mutate();
		List<Tag> tags = tsfCoreContext.getTags();
		// A null or empty list writes no header, so downstream then reads no TSF-Tags at all.
		if (!CollectionUtils.isEmpty(tags)) {
			request.header("TSF-Tags", encode(TagUtils.serializeToJson(tags)));
		}
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		if (!CollectionUtils.isEmpty(systemTags)) {
			request.header("TSF-System-Tags", encode(TagUtils.serializeToJson(systemTags)));
		}
		// Metadata is written on every request, whatever the context holds.
		request.header("TSF-Metadata", encode(TagUtils.serializeToJson(metadata)));
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
		// The mutated request only takes effect through a rebuilt exchange; the original exchange
		// still carries the old request.
		return chain.filter(exchange.mutate().request(request.build()).build());
	}

	@Override
	public int getOrder() {
		// Before the routing filters, which run at the lowest precedence.
		return 100;
	}

	/**
	 * This is the counterpart of the URL decoding in ContextWebFilter. If UTF-8 is unavailable,
	 * the raw JSON is sent.
	 */
	private static String encode(String json) {
		try {
			return URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return json;
		}
	}
}
