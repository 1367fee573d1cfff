/*
 * Runs once for each incoming servlet request and fills the TsfCoreContext from three headers:
 * TSF-Tags, TSF-Metadata and TSF-System-Tags. Each header is URL-decoded as UTF-8 and deserialized
 * through TagUtils. For both tag headers, the full list is stored as upstream data, and only the
 * tags flagged TRANSITIVE become the current lists that the outgoing interceptors forward. The
 * filter also records the request method and URI. After the rest of the chain finishes, or throws,
 * it clears both the core and tracing holders.
 */
package org.springframework.tsf.core.filter;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.tracing.TsfTracingContextHolder;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The order Integer.MIN_VALUE + 3 places this filter ahead of any filter with a larger order
 * value, so those filters already see a filled context.
 */
@Order(ContextFilter.ORDER)
public class ContextFilter extends OncePerRequestFilter {

	private static final Logger LOG = LoggerFactory.getLogger(ContextFilter.class);

	public static final int ORDER = Integer.MIN_VALUE + 3;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		// The same context object is handed back to TsfCoreContextHolder.set before the chain
		// runs.
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		//读取上游消息头中的Tag信息
		String tagEncoded = request.getHeader("TSF-Tags");
		try {
			if (tagEncoded != null) {
				// URLDecoder turns "+" into a space. This matches the URLEncoder output written by
				// the interceptors, so the JSON comes back exactly as it was sent.
				tagEncoded = URLDecoder.decode(tagEncoded, "UTF-8");
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// If UTF-8 decoding is unavailable, the header is still used in its raw form.
			LOG.error("runtime system do not support utf-8 coding. {}", e);
		}
		LOG.debug("get original upstream tags: {}", tagEncoded);
		// hasLength is false for both a missing and an empty header, so the tag lists stay unset
		// and their getters return empty lists.
		if (StringUtils.hasLength(tagEncoded)) {
			List<Tag> tagList = TagUtils.deserializeTagList(tagEncoded);
			LOG.debug("get upstream tags: {}", tagList);
			tsfCoreContext.setUpstreamTags(tagList);
			// Only tags flagged TRANSITIVE are passed on to the next hop. Tags without that flag
			// stay visible here only through the upstream list.
			List<Tag> transitiveTags = new ArrayList<>();
			for (Tag tag : tagList) {
				if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
					transitiveTags.add(tag);
				}
			}
			tsfCoreContext.setTags(transitiveTags);
		}

		//读取上游消息头中的metadata信息
		String metadataEncoded = request.getHeader("TSF-Metadata");
		try {
			if (metadataEncoded != null) {
				metadataEncoded = URLDecoder.decode(metadataEncoded, "UTF-8");
			}
		} catch (java.io.UnsupportedEncodingException e) {
			LOG.error("runtime system do not support utf-8 coding. {}", e);
		}
		LOG.debug("get original upstream metadata: {}", metadataEncoded);
		if (StringUtils.hasLength(metadataEncoded)) {
			Metadata metadata = TagUtils.deserializeMetadata(metadataEncoded);
			LOG.debug("get upstream metadata: {}", metadata);
			tsfCoreContext.setUpstreamMetadata(metadata);
		}
		tsfCoreContext.setRequestHttpMethod(request.getMethod());
		// The incoming URI is stored under the downstream API key.
		tsfCoreContext.setDownstreamApi(request.getRequestURI());
		String sysTagEncoded = request.getHeader("TSF-System-Tags");
		try {
			if (sysTagEncoded != null) {
				sysTagEncoded = URLDecoder.decode(sysTagEncoded, "UTF-8");
			}
		} catch (java.io.UnsupportedEncodingException e) {
			LOG.error("runtime system do not support utf-8 coding. {}", e);
		}
		LOG.debug("get original upstream system tags: {}", sysTagEncoded);
		// System tags go through the same transitive filtering as ordinary tags, but into separate
		// context keys.
		if (StringUtils.hasLength(sysTagEncoded)) {
			List<Tag> systemTagList = TagUtils.deserializeTagList(sysTagEncoded);
			LOG.debug("get upstream system tags: {}", systemTagList);
			tsfCoreContext.setUpstreamSystemTags(systemTagList);
			List<Tag> transitiveSystemTags = new ArrayList<>();
			for (Tag tag : systemTagList) {
				if (tag.getFlags().contains(Tag.ControlFlag.TRANSITIVE)) {
					transitiveSystemTags.add(tag);
				}
			}
			tsfCoreContext.setSystemTags(transitiveSystemTags);
		}

		TsfCoreContextHolder.set(tsfCoreContext);
		try {
			filterChain.doFilter(request, response);
		} finally {
			// Both holders are cleared in finally, so this request's context and tracing state do
			// not outlive it, even when the chain throws.
			TsfCoreContextHolder.remove();
			TsfTracingContextHolder.remove();
		}
	}

}
