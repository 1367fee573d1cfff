/*
 * Adds headers to each outgoing Feign request template: the context's tags and system tags as
 * URL-encoded JSON, and the constructor's metadata. The header writes are wrapped in the before
 * and after hooks of each ContextToHeaderInterceptor. The header names and encoding match what
 * ContextFilter decodes on the receiving service.
 */
package org.springframework.tsf.core.filter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;

public class TsfFeignInterceptor implements RequestInterceptor {
	private static final Logger LOG = LoggerFactory.getLogger(TsfFeignInterceptor.class);
	/**
	 * This metadata is supplied once and serialized into every request.
	 */
	private Metadata metadata;
	private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;
	
	public TsfFeignInterceptor(Metadata metadata, List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
		this.metadata = metadata;
		this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
	}
	
	@Override
	public void apply(RequestTemplate template) {
		// The before hooks run ahead of reading the context, so changes they make to it are picked
		// up.
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
    	TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();  	
    	// tags
    	List<Tag> tags = tsfCoreContext.getTags();
    	// The TSF-Tags header is added only when the context holds at least one transitive tag.
    	if (!CollectionUtils.isEmpty(tags)) {
    		String encodedTagList = TagUtils.serializeToJson(tags);
    		try {
    			// The JSON is URL-encoded as UTF-8. ContextFilter's URLDecoder call reverses this
    			// on the receiving side.
    			template.header("TSF-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
    		} catch (java.io.UnsupportedEncodingException e) {
    			template.header("TSF-Tags", encodedTagList, "UTF-8");
    		}
    	}

		// systemTags
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		if (!CollectionUtils.isEmpty(systemTags)) {
			String encodedTagList = TagUtils.serializeToJson(systemTags);
			try {
				template.header("TSF-System-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				template.header("TSF-System-Tags", encodedTagList, "UTF-8");
			}
		}

    	// metadata
    	String encodedMetadata = TagUtils.serializeToJson(metadata);
		try {
			template.header("TSF-Metadata", URLEncoder.encode(encodedMetadata, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			template.header("TSF-Metadata", encodedMetadata);
		}
		// The after hooks run once all three headers have been set on the template.
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
	}
}
