/*
 * A Zuul "pre" filter that runs for every proxied request. It adds headers to the forwarded
 * request: the current context's tags and system tags as URL-encoded JSON, and the metadata given
 * to the constructor. The header writes are wrapped in the before and after hooks of each
 * ContextToHeaderInterceptor. The header names match those ContextFilter decodes on the receiving
 * service.
 */
package org.springframework.tsf.core.filter;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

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

public class TsfZuulFilter extends ZuulFilter {
	private static final Logger LOG = LoggerFactory.getLogger(TsfZuulFilter.class);
	/**
	 * This metadata is set at construction and added unchanged to every forwarded request.
	 */
	private Metadata metadata;
	private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;
	
	public TsfZuulFilter(Metadata metadata, List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
		this.metadata = metadata;
		this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
	}
	
    @Override
    public boolean shouldFilter() {
        // Returning true means run executes on every request, with no condition.
        return true;
    }

	@Override
	public Object run() {
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
    	// Headers go into the Zuul RequestContext for the current request, which carries them to
    	// the proxied call.
    	RequestContext ctx = RequestContext.getCurrentContext();
    	TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
    	// tags
    	List<Tag> tags = tsfCoreContext.getTags();
    	// TSF-Tags is added only when the context holds at least one transitive tag.
    	if (!CollectionUtils.isEmpty(tags)) {
    		String encodedTagList = TagUtils.serializeToJson(tags);
    		try {
    			ctx.addZuulRequestHeader("TSF-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
    		} catch (java.io.UnsupportedEncodingException e) {
    			ctx.addZuulRequestHeader("TSF-Tags", encodedTagList);
    		}
    	}

		// systemTags
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		if (!CollectionUtils.isEmpty(systemTags)) {
			String encodedTagList = TagUtils.serializeToJson(systemTags);
			try {
				ctx.addZuulRequestHeader("TSF-System-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				ctx.addZuulRequestHeader("TSF-System-Tags", encodedTagList);
			}
		}

    	// metadata
    	String encodedMetadata = TagUtils.serializeToJson(metadata);
    	// The metadata header is added on every run, even when there are no tags.
    	try {
			ctx.addZuulRequestHeader("TSF-Metadata", URLEncoder.encode(encodedMetadata, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			ctx.addZuulRequestHeader("TSF-Metadata", encodedMetadata);
		}
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
		// This filter works only through side effects, so its return value carries nothing.
		return null;
	}

	@Override
	public String filterType() {
		// As a "pre" filter, it runs before routing, so the headers are in place before the
		// request is forwarded.
		return "pre";
	}

	@Override
	public int filterOrder() {
		// Among "pre" filters, this one runs after any filter with an order lower than 100.
		return 100;
	}

}
