/*
 * Contract for the hooks TsfCoreRestTemplateInterceptor runs around each RestTemplate request,
 * sorted by the order() inherited from TsfSortable and each phase gated by shouldIntercept().
 */
package org.springframework.tsf.core.api.rest;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.api.TsfSortable;

public interface TsfRestTemplateInterceptor extends TsfSortable {


    public boolean shouldIntercept();

    public void beforeExecute(HttpRequest request, ClientHttpResponse response);

    public void afterExecute(HttpRequest request, ClientHttpResponse response);

    public void handleException(HttpRequest request, ClientHttpResponse response, Throwable throwable);


}
