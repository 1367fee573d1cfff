/*
 * Hooks sorted by TsfSortable's order(). The async template and request factory wrapper call them
 * around each async request, with every call gated by shouldIntercept().
 */
package org.springframework.tsf.core.api.rest;

import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.tsf.core.api.TsfSortable;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.context.request.RequestAttributes;

public interface TsfAsyncRestTemplateInterceptor extends TsfSortable {

    boolean shouldIntercept();

    void beforeExecute(AsyncClientHttpRequest asyncClientHttpRequest);

    <T> void afterExecute(ListenableFuture<T> listenableFuture, RequestAttributes requestAttributes);

    void handleException(Throwable throwable);
}
