/*
 * Registers a load-balanced AsyncRestTemplate, built as TsfAsyncRestTemplate, when
 * AsyncRestTemplate is on the classpath, no AsyncRestTemplate bean exists, and
 * spring.tsf.web.async.client.template.enabled is not false. Its request factory wrapper combines
 * the optionally injected sync and async factories, filling any gap with a
 * SimpleClientHttpRequestFactory backed by its own thread-pool scheduler. It is processed after
 * TsfWebAutoConfiguration.
 */
package org.springframework.tsf.core.api.rest.config;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.tsf.core.api.filter.config.TsfWebAutoConfiguration;
import org.springframework.tsf.core.api.rest.TsfAsyncClientHttpRequestFactoryWrapper;
import org.springframework.tsf.core.api.rest.TsfAsyncRestTemplate;
import org.springframework.web.client.AsyncRestTemplate;

@Configuration
@ConditionalOnClass(AsyncRestTemplate.class)
@AutoConfigureAfter(value = TsfWebAutoConfiguration.class)
public class TsfWebAsyncClientAutoConfiguration {

    @Autowired(required = false)
    private ClientHttpRequestFactory clientHttpRequestFactory;

    @Autowired(required = false)
    private AsyncClientHttpRequestFactory asyncClientHttpRequestFactory;

    /**
     * With neither factory injected, the sync slot gets a new SimpleClientHttpRequestFactory, and
     * because that class also implements AsyncClientHttpRequestFactory, the async slot reuses the
     * same instance; a second default is built only when an injected sync factory lacks async
     * support.
     */
    private TsfAsyncClientHttpRequestFactoryWrapper tsfAsyncClientHttpRequestFactory(BeanFactory beanFactory) {
        ClientHttpRequestFactory clientFactory = clientHttpRequestFactory;
        AsyncClientHttpRequestFactory asyncClientFactory = asyncClientHttpRequestFactory;

        if (clientFactory == null) {
            clientFactory = defaultClientHttpRequestFactory();
        }

        if (asyncClientFactory == null) {
            asyncClientFactory = clientFactory instanceof AsyncClientHttpRequestFactory
                    ? (AsyncClientHttpRequestFactory) clientFactory : defaultClientHttpRequestFactory();
        }

        return new TsfAsyncClientHttpRequestFactoryWrapper(beanFactory, asyncClientFactory, clientFactory);
    }

    private SimpleClientHttpRequestFactory defaultClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setTaskExecutor(asyncListenableTaskExecutor());
        return simpleClientHttpRequestFactory;
    }

    /**
     * Each call builds a new scheduler with new rather than as a bean; initialize() must come
     * first because it creates the underlying executor.
     */
    private AsyncListenableTaskExecutor asyncListenableTaskExecutor() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.initialize();
        return threadPoolTaskScheduler;
    }

    @Bean
    @LoadBalanced
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "spring.tsf.web.async.client.template.enabled", matchIfMissing = true)
    public AsyncRestTemplate tsfAsyncRestTemplate(BeanFactory beanFactory) {
        return new TsfAsyncRestTemplate(beanFactory, tsfAsyncClientHttpRequestFactory(beanFactory));
    }


}
