/*
 * Before an AsyncRestTemplate request is sent, this copies the current context's tags and system
 * tags into the TSF-Tags and TSF-System-Tags headers, as URL-encoded JSON. It always adds a
 * TSF-Metadata header built from the metadata given to the constructor. These header writes are
 * bracketed by the before and after hooks of every ContextToHeaderInterceptor, called in list
 * order. It then hands off to executeAsync. The header names match those that ContextFilter reads
 * on the receiving side.
 */
package org.springframework.tsf.core.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.concurrent.ListenableFuture;

public class TsfAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor {
	private static final Logger LOG = LoggerFactory.getLogger(TsfAsyncRestTemplateInterceptor.class);
	/**
	 * This metadata is fixed at construction and sent unchanged on every request. It is not read
	 * from the context.
	 */
	private Metadata metadata;
	private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;
	
	public TsfAsyncRestTemplateInterceptor(Metadata metadata, List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
		this.metadata = metadata;
		this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;
	}

	@Override
	public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body,
			AsyncClientHttpRequestExecution execution) throws IOException {
		// The before hooks run before the context is read, so anything they change in it is
		// reflected in the headers.
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);
    	TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();  	

    	// tags
    	List<Tag> tags = tsfCoreContext.getTags();
    	// getTags never returns null, so this check skips the header only when there are no
    	// transitive tags.
    	if (!CollectionUtils.isEmpty(tags)) {
    		String encodedTagList = TagUtils.serializeToJson(tags);
    		try {
    			// URL-encoding keeps the JSON's quotes and braces out of the raw header value. If
    			// UTF-8 is unavailable, the JSON is sent unencoded.
    			request.getHeaders().add("TSF-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
    		} catch (java.io.UnsupportedEncodingException e) {
    			request.getHeaders().add("TSF-Tags", encodedTagList);
    		}
    	}

		// systemTags
		List<Tag> systemTags = tsfCoreContext.getSystemTags();
		if (!CollectionUtils.isEmpty(systemTags)) {
			String encodedTagList = TagUtils.serializeToJson(systemTags);
			try {
				request.getHeaders().add("TSF-System-Tags", URLEncoder.encode(encodedTagList, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				request.getHeaders().add("TSF-System-Tags", encodedTagList);
			}
		}

    	// metadata
    	String encodedMetadata = TagUtils.serializeToJson(metadata);
		try {
			request.getHeaders().add("TSF-Metadata", URLEncoder.encode(encodedMetadata, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			request.getHeaders().add("TSF-Metadata", encodedMetadata);
		}
		contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);
		// The request is executed only after the after hooks have run, so headers they add are
		// sent too.
		return execution.executeAsync(request, body);
	}

}
