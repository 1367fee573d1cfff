/*
 * Adds tag, system-tag and metadata headers to each outgoing RestTemplate request, records the
 * downstream method, host and path in TsfContextCore, then runs pluggable
 * TsfRestTemplateInterceptor hooks around the real execution. The constructor gathers those hook
 * beans from the bean factory and stores them, sorted by order(), in a static list that every
 * instance shares. Hooks run in ascending order before execution and in descending order for
 * exception handling and after execution. On failure the exception is mapped to a downstream
 * status string and rethrown. The finally block replaces that status with the raw HTTP code
 * whenever a response with a positive code exists.
 */
package org.springframework.tsf.core.api.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class TsfCoreRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(TsfCoreRestTemplateInterceptor.class);

    /**
     * Static and volatile, so all instances read one list and each construction swaps in a whole
     * new sorted list; readers see either the old list or the new one, never a half-built one.
     */
    private static volatile List<TsfRestTemplateInterceptor> sortedTsfRestTemplateInterceptors = new ArrayList<>();

    private final BeanFactory beanFactory;
    private Metadata metadata;
    private List<ContextToHeaderInterceptor> contextToHeaderInterceptorList;

    //need sort by order
    private void initInterceptor() {
        // The cast requires the bean factory to be a DefaultListableBeanFactory, otherwise
        // construction fails with ClassCastException; every bean of the hook type is collected,
        // keyed by bean name.
        Map<String, TsfRestTemplateInterceptor> interceptorMap = ((DefaultListableBeanFactory)beanFactory).getBeansOfType(TsfRestTemplateInterceptor.class);
        List<TsfRestTemplateInterceptor> interceptors = new ArrayList<TsfRestTemplateInterceptor>(interceptorMap.values());
        interceptors.sort(new Comparator<TsfRestTemplateInterceptor>(){
            @Override
            public int compare(TsfRestTemplateInterceptor o1, TsfRestTemplateInterceptor o2) {
                // Ascending by order(); List.sort is stable, so hooks with equal order keep the
                // map's iteration order, e.g. orders 5, -1, 5 become -1, 5, 5.
                return Integer.compare(o1.order(), o2.order());
            }
        });
        // Published only once sorted, so calls on other threads never walk a list being sorted.
        sortedTsfRestTemplateInterceptors = interceptors;
    }

    public TsfCoreRestTemplateInterceptor(BeanFactory beanFactory, Metadata metadata, List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        this.beanFactory = beanFactory;
        this.metadata = metadata;
        this.contextToHeaderInterceptorList = contextToHeaderInterceptorList;

        // Runs once per construction, so hook beans registered later are only seen after another
        // instance is constructed.
        initInterceptor();
    }

    /**
     * Intercept the given request, and return a response. The given {@link
     * ClientHttpRequestExecution} allows the interceptor to pass on the request
     * and response to the next entity in the chain.
     * <p>A typical implementation of this method would follow the following pattern:
     * <ol>
     * <li>Examine the headers and/or body</li>
     * <li>Optionally {@linkplain ClientHttpRequest#getHeaders() change the headers} or {@link  org.springframework.util.StreamUtils#copy(byte[], OutputStream) copy} a {@linkplain ClientHttpRequest#getBody()
     * request} body}</li>
     * <li>Optionally wrap the response to allow interception of the {@linkplain
     * ClientHttpResponse#getBody() response body}, e.g. {@link String}</li>
     * </ol>
     *
     * @param request   the request, containing method, URI, and headers
     * @param body      the body of the request
     * @param execution the request execution
     * @return the response
     * @throws IOException in case of I/O errors
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        // Stays null until execute returns, which is what lets the catch and finally blocks tell a
        // failed call from one that got a response.
        ClientHttpResponse response = null;
        try {
            contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::beforeContextToHeader);

            //添加tag、system-tag和metadata请求头
            TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();

            List<Tag> tags = tsfCoreContext.getTags();
            if (!CollectionUtils.isEmpty(tags)) {
                // The JSON is URL-encoded as UTF-8 so quotes, braces and non-ASCII characters are
                // header-safe; UTF-8 must exist on every Java platform, so the raw-JSON fallback
                // only satisfies the checked exception.
                String json = TagUtils.serializeToJson(tags);
                try {
                    request.getHeaders().add("TSF-Tags", URLEncoder.encode(json, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    request.getHeaders().add("TSF-Tags", json);
                }
            }

            List<Tag> systemTags = tsfCoreContext.getSystemTags();
            if (!CollectionUtils.isEmpty(systemTags)) {
                String json = TagUtils.serializeToJson(systemTags);
                try {
                    request.getHeaders().add("TSF-System-Tags", URLEncoder.encode(json, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    request.getHeaders().add("TSF-System-Tags", json);
                }
            }

            // Unlike tags and system tags, which are skipped when null or empty, the metadata
            // header is sent on every request.
            String json = TagUtils.serializeToJson(metadata);
            try {
                request.getHeaders().add("TSF-Metadata", URLEncoder.encode(json, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                request.getHeaders().add("TSF-Metadata", json);
            }

            URI uri = request.getURI();
            TsfContextCore.putDownstreamHttpMethod(request.getMethod().name());
            TsfContextCore.putDownstreamServiceName(uri.getHost());
            TsfContextCore.putDownstreamApi(uri.getPath());
            logger.debug("Send a request: method [{}], remote service [{}], remote api [{}]",
                    TsfContextCore.getDownstreamHttpMethod(),
                    TsfContextCore.getDownstreamServiceName(),
                    TsfContextCore.getDownstreamApi());

            // The after-hooks run once all headers and downstream fields are set, and before the
            // pluggable hooks.
            contextToHeaderInterceptorList.forEach(ContextToHeaderInterceptor::afterContextToHeader);

            // Response is still null here, so every beforeExecute call receives null as its
            // response.
            invokeBeforeExecute(request, response);
            response = execution.execute(request, body);
            return response;
        } catch (RuntimeException | IOException e) {
            TsfContextCore.putDownstreamError(e.getMessage());
            logger.debug("Uncaught exception thrown: exception [{}], error [{}]",
                    e, TsfContextCore.getDownstreamError());

            // Classification is by type plus message text: ConnectException becomes connect_error;
            // SocketTimeoutException containing "connect timed out" becomes connect_error and
            // containing "Read timed out" becomes timeout_error; IllegalStateException containing
            // "No instances available" becomes unavailable_error; anything else, including a
            // timeout with another message or a null message, becomes error.
            String message = e.getMessage();
            if (e instanceof ConnectException) {
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [ConnectException], set result status [{}]",
                        TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && message != null && message.contains("connect timed out")) {
                // 连接超时
                TsfContextCore.putDownstreamStatus("connect_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]",
                        TsfContextCore.getDownstreamStatus());
            } else if (e instanceof SocketTimeoutException && message != null && message.contains("Read timed out")) {
                // 等待响应超时
                TsfContextCore.putDownstreamStatus("timeout_error");
                logger.debug("Exception type: [SocketTimeoutException], set result status [{}]",
                        TsfContextCore.getDownstreamStatus());
            } else if (e instanceof IllegalStateException && message != null && message.contains("No instances available")) {
                // no instance available
                TsfContextCore.putDownstreamStatus("unavailable_error");
                logger.debug("Exception type: [ClientException], set result status [{}]",
                        TsfContextCore.getDownstreamStatus());
            } else {
                // ioException like UnknownHostException
                // RuntimeException like IllegalArgumentException
                TsfContextCore.putDownstreamStatus("error");
                logger.debug("Exception type: [{}], set result status [{}]",
                        e.getClass(), TsfContextCore.getDownstreamStatus());
            }

            // Hooks see the exception before it is rethrown unchanged, so callers still get the
            // original exception type.
            invokeHandleException(request, response, e);

            throw e;
        }finally {
            // Runs on success and failure. With a response of code 503 the status becomes "503";
            // when execute threw, response is null and the catch status is kept.
            String status = TsfContextCore.getDownstreamStatus();

            if (response != null && response.getRawStatusCode() > 0) {
                status = String.valueOf(response.getRawStatusCode());
                logger.debug("Received a response: status [{}]", status);
            } else if (StringUtils.isEmpty(status)) {
                logger.debug("No response received due to exception and no status set, will set status to [error]");
                status = "error";
            }
            TsfContextCore.putDownstreamStatus(status);
            // afterExecute runs after handleException on failure and is the last step on both
            // paths.
            invokeAfterExecute(request, response);
        }
    }

    /**
     * Each hook is gated by shouldIntercept and wrapped in its own try/catch, so a failing hook is
     * logged at error level without stopping later hooks or the request.
     */
    private static void invokeBeforeExecute(HttpRequest request, ClientHttpResponse response) {
        for(TsfRestTemplateInterceptor interceptor : sortedTsfRestTemplateInterceptors) {
            String interceptorName = interceptor.getClass().getName();

            if(invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfCoreRestTemplateInterceptor] begin invoke {}.beforeExecute()", interceptorName);
                    interceptor.beforeExecute(request, response);
                    logger.debug("[TsfCoreRestTemplateInterceptor] finish invoke {}.beforeExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreRestTemplateInterceptor] error on {}.beforeExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * Walks the list from the highest index down, mirroring the before phase: with orders -1 and
     * 5, beforeExecute runs -1 then 5, while handleException and afterExecute run 5 then -1.
     */
    private static void invokeHandleException(HttpRequest request, ClientHttpResponse response, Throwable extThrowable) {
        for(int i=sortedTsfRestTemplateInterceptors.size()-1; i>=0; i--) {
            TsfRestTemplateInterceptor interceptor = sortedTsfRestTemplateInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();

            if(invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfCoreRestTemplateInterceptor] begin invoke {}.handleException()", interceptorName);
                    interceptor.handleException(request, response, extThrowable);
                    logger.debug("[TsfCoreRestTemplateInterceptor] finish invoke {}.handleException()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreRestTemplateInterceptor] error on {}.handleException(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    private static void invokeAfterExecute(HttpRequest request, ClientHttpResponse response) {
        for(int i=sortedTsfRestTemplateInterceptors.size()-1; i>=0; i--) {
            TsfRestTemplateInterceptor interceptor = sortedTsfRestTemplateInterceptors.get(i);
            String interceptorName = interceptor.getClass().getName();

            if(invokeShouldInterceptor(interceptor)) {
                try {
                    logger.debug("[TsfCoreRestTemplateInterceptor] begin invoke {}.afterExecute()", interceptorName);
                    interceptor.afterExecute(request, response);
                    logger.debug("[TsfCoreRestTemplateInterceptor] finish invoke {}.afterExecute()", interceptorName);
                } catch (Throwable throwable) {
                    logger.error("[TsfCoreRestTemplateInterceptor] error on {}.afterExecute(), msg:{}", interceptorName, throwable.getMessage());
                }
            }
        }
    }

    /**
     * A hook whose shouldIntercept throws is treated as false and skipped for that phase; the call
     * is repeated for each phase, so its answer may differ between phases.
     */
    private static Boolean invokeShouldInterceptor(TsfRestTemplateInterceptor interceptor) {
        String interceptorName = interceptor.getClass().getName();
        Boolean shouldIntercept = false;
        try {
            logger.debug("[TsfCoreRestTemplateInterceptor] begin invoke {}.shouldIntercept()", interceptorName);
            shouldIntercept = interceptor.shouldIntercept();
            logger.debug("[TsfCoreRestTemplateInterceptor] finish invoke {}.shouldIntercept(), shouldIntercept: {}", interceptorName, shouldIntercept);
        } catch (Throwable throwable) {
            logger.error("[TsfCoreRestTemplateInterceptor] error on {}.shouldIntercept(), msg:{}", interceptorName, throwable.getMessage());
        }
        return shouldIntercept;
    }
}
