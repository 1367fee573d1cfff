/*
 * Attaches one shared TsfCoreRestTemplateInterceptor to any given RestTemplate, at most once.
 */
package org.springframework.tsf.core.api.rest.config;

import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.tsf.core.api.rest.TsfCoreRestTemplateInterceptor;
import org.springframework.web.client.RestTemplate;

public class TsfRestTemplateInterceptorInjector {

    private final TsfCoreRestTemplateInterceptor interceptor;

    public TsfRestTemplateInterceptorInjector(TsfCoreRestTemplateInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Adds the interceptor to the template unless it is there already.
     */
    public void inject(RestTemplate restTemplate) {
        List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
        // contains compares with equals, so repeat calls with the same interceptor leave the list
        // as it is.
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
            // getInterceptors returns the template's live list, so the add alone changes it;
            // setInterceptors hands that same list back.
            restTemplate.setInterceptors(interceptors);
        }
    }
}
