/*
 * Builds a fresh context for each exchange from three URL-encoded JSON headers. TSF-Tags and
 * TSF-System-Tags each fill an upstream list plus a current list cut down to TRANSITIVE entries,
 * and TSF-Metadata fills the upstream metadata. The request method and path are recorded as well.
 * The context is stored through TsfCoreContextHolder before the chain runs and removed once the
 * chain ends.
 */
package org.springframework.tsf.core.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.SpringUtils;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * WebFlux twin of ContextFilter: reads the TSF headers into the context that TsfCoreContextHolder
 * holds while the exchange is handled, and clears it afterwards.
 */
@Order(ContextFilter.ORDER)
public class ContextWebFilter implements WebFilter {

	private static final Logger LOG = LoggerFactory.getLogger(ContextWebFilter.class);

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		// A new context is built rather than calling TsfCoreContextHolder.get(), so nothing left
		// on this thread's attributes by earlier work carries over.
		TsfCoreContext tsfCoreContext = new TsfCoreContext();
		String tagEncoded = decode(request.getHeaders().getFirst("TSF-Tags"));
		if (StringUtils.hasLength(tagEncoded)) {
			List<Tag> tagList = TagUtils.deserializeTagList(tagEncoded);
			tsfCoreContext.setUpstreamTags(tagList);
			// Only TRANSITIVE tags become current tags, which are the ones passed downstream. For
			// example, user with TRANSITIVE plus local with no flags gives upstream [user, local]
			// and current [user].
			tsfCoreContext.setTags(transitive(tagList));
		}
		String metadataEncoded = decode(request.getHeaders().getFirst("TSF-Metadata"));
		if (StringUtils.hasLength(metadataEncoded)) {
			tsfCoreContext.setUpstreamMetadata(TagUtils.deserializeMetadata(metadataEncoded));
		}
		tsfCoreContext.setRequestHttpMethod(request.getMethodValue());
		tsfCoreContext.setDownstreamApi(request.getPath().value());
		String sysTagEncoded = decode(request.getHeaders().getFirst("TSF-System-Tags"));
		if (StringUtils.hasLength(sysTagEncoded)) {
			List<Tag> systemTagList = TagUtils.deserializeTagList(sysTagEncoded);
			tsfCoreContext.setUpstreamSystemTags(systemTagList);
			tsfCoreContext.setSystemTags(transitive(systemTagList));
		}

		// The exchange may finish on another thread: the context is removed from the attributes
		// it was stored in, which are also those of the thread that started the exchange.
		RequestAttributes attributes = SpringUtils.getOrMockRequestAttributes();
		TsfCoreContextHolder.set(tsfCoreContext);
		// doFinally fires on completion, on error and on cancel, so the context is removed in
		// every case.
		return chain.filter(exchange).doFinally(signal -> {
			SpringUtils.setRequestAttributes(attributes);
			TsfCoreContextHolder.remove();
		});
	}

	private static String decode(String encoded) {
		try {
			// A missing header gives null here, hasLength is then false, and that part of the
			// context is left at its default.
			return encoded == null ? null : URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("runtime system do not support utf-8 coding. {}", e);
			// Without UTF-8, the header text is used exactly as it arrived.
			return encoded;
		}
	}

	/**
	 * Returns a new list in the input order and leaves the input list unchanged.
	 */
	private static List<Tag> transitive(List<Tag> tagList) {
		List<Tag> transitiveTags = new ArrayList<>();
		for (Tag tag : tagList) {
			if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
				transitiveTags.add(tag);
			}
		}
		return transitiveTags;
	}
}
