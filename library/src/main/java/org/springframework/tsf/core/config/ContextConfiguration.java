/*
 * Spring configuration that wires the TSF context into a service. It builds the TsfContext and the
 * Metadata describing this service, registers a servlet filter or a reactive WebFilter for
 * incoming requests, and attaches interceptors or filters to the outgoing clients found on the
 * classpath. Each nested configuration is guarded by a class condition, so only the client types
 * that are present get wired. RestTemplate and AsyncRestTemplate receive their interceptor in two
 * steps: once for templates already in the context when the post-processor bean is built, and then
 * through the returned BeanPostProcessor for templates created afterwards.
 */
package org.springframework.tsf.core.config;

import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.api.rest.TsfCoreRestTemplateInterceptor;
import org.springframework.tsf.core.cache.FileCacheClient;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.filter.ContextFilter;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.tsf.core.filter.ContextWebFilter;
import org.springframework.tsf.core.filter.TsfAsyncRestTemplateInterceptor;
import org.springframework.tsf.core.filter.TsfFeignInterceptor;
import org.springframework.tsf.core.filter.TsfScgFilter;
import org.springframework.tsf.core.filter.TsfZuulFilter;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
public class ContextConfiguration {

    /**
     * Executor selected by bean name; it is used only by FileCacheClient, whose asynchronous saves
     * run on it.
     */
    @Qualifier("tsfThreadPoolTaskExecutor")
    @Autowired
    private TaskExecutor tsfThreadPoolTaskExecutor;

    @Bean
    public TsfContext tsfContext() {
        return new TsfContext();
    }

    /**
     * This service's identity, sent as TSF-Metadata on every outgoing call.
     */
    @Bean
    public Metadata metadata(TsfContext tsfContext) {
        // The tsfContext parameter is not used in the body; declaring it makes Spring create the
        // TsfContext bean before these static getters are read.
        Metadata metadata = new Metadata();
        metadata.setServiceName(TsfContext.getServiceName());
        metadata.setNamespaceId(TsfContext.getNamespaceId());
        metadata.setInstanceId(TsfContext.getInstanceId());
        return metadata;
    }

    @Configuration
    @ConditionalOnClass(name = "javax.servlet.Filter")
    static class TsfContextFilterConfig {

        /**
         * Registers ContextFilter for all five dispatcher types, so it also runs on async, error,
         * forward and include dispatches, not only on the initial request.
         */
        @Bean
        public FilterRegistrationBean<ContextFilter> filterRegistrationBean(ContextFilter contextFilter) {
            FilterRegistrationBean<ContextFilter> filterRegistrationBean = new FilterRegistrationBean<>(contextFilter);
            filterRegistrationBean.setDispatcherTypes(DispatcherType.ASYNC, DispatcherType.ERROR, DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.REQUEST);
            // Lower order values run earlier, so HIGHEST_PRECEDENCE + 3 places this filter near
            // the front of the chain, behind only filters ordered from HIGHEST_PRECEDENCE to
            // HIGHEST_PRECEDENCE + 2.
            filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 3);
            return filterRegistrationBean;
        }

        @Bean
        public ContextFilter contextFilter() {
            return new ContextFilter();
        }
    }

    /**
     * Active only in a reactive web application that has WebFilter on the classpath; it supplies
     * ContextWebFilter for that stack.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnClass(name = "org.springframework.web.server.WebFilter")
    static class TsfContextWebFilterConfig {

        @Bean
        public ContextWebFilter contextWebFilter() {
            return new ContextWebFilter();
        }
    }

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfRestTemplateConfig implements ApplicationContextAware {
        /**
         * Set by setApplicationContext; the bean method below reads it to find RestTemplates that
         * already exist.
         */
        private ApplicationContext context;

        @Bean
        BeanPostProcessor tsfRestTemplatePostProcessor(TsfCoreRestTemplateInterceptor tsfCoreRestTemplateInterceptor) {
            // Covers RestTemplates already registered when this post-processor bean is built;
            // getBeansOfType can also instantiate templates that were not yet created.
            Map<String, RestTemplate> beans = context.getBeansOfType(RestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (RestTemplate restTemplate : beans.values()) {
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    // The contains check keeps the interceptor from being added twice when a
                    // template is seen both here and by the post-processor; a template whose
                    // interceptor list is null is skipped.
                    if (null != interceptors && !interceptors.contains(tsfCoreRestTemplateInterceptor)) {
                        interceptors.add(tsfCoreRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }
            }
            // The returned post-processor handles the RestTemplates initialized after this point.
            return new TsfRestTemplatePostProcessor(tsfCoreRestTemplateInterceptor);
        }

        public static class TsfRestTemplatePostProcessor implements BeanPostProcessor {
            private TsfCoreRestTemplateInterceptor tsfCoreRestTemplateInterceptor;

            TsfRestTemplatePostProcessor(TsfCoreRestTemplateInterceptor tsfCoreRestTemplateInterceptor) {
                this.tsfCoreRestTemplateInterceptor = tsfCoreRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Other beans pass through unchanged; for a RestTemplate, the interceptor is
                // appended to the end of its existing list and the list is not re-sorted.
                if (bean instanceof RestTemplate) {
                    RestTemplate restTemplate = (RestTemplate) bean;
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfCoreRestTemplateInterceptor)) {
                        interceptors.add(tsfCoreRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            this.context = applicationContext;
        }
    }

    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfAsyncRestTemplateConfig implements ApplicationContextAware {

        /**
         * Set by setApplicationContext and read by the bean method below to find
         * AsyncRestTemplates that already exist.
         */
        private ApplicationContext context;

        /**
         * The list of header interceptors is optional and lazily injected, so this bean can be
         * built even when no ContextToHeaderInterceptor beans exist.
         */
        @Bean
        public TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfAsyncRestTemplateInterceptor(metadata, contextToHeaderInterceptorList);
        }

        @Bean
        BeanPostProcessor tsfAsyncRestTemplatePostProcessor(TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor) {
            Map<String, AsyncRestTemplate> beans = context.getBeansOfType(AsyncRestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (AsyncRestTemplate asyncRestTemplate : beans.values()) {
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfAsyncRestTemplateInterceptor);
                        // After appending, the whole list is sorted by
                        // AnnotationAwareOrderComparator, so the TSF interceptor takes the
                        // position its order value gives it. This differs from the RestTemplate
                        // path, where it stays last.
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
            }
            return new TsfAsyncRestTemplatePostProcessor(tsfAsyncRestTemplateInterceptor);
        }

        private static class TsfAsyncRestTemplatePostProcessor implements BeanPostProcessor {
            private TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor;

            TsfAsyncRestTemplatePostProcessor(TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor) {
                this.tsfAsyncRestTemplateInterceptor = tsfAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Applies the same append-if-absent and sort rule to AsyncRestTemplates created
                // later.
                if (bean instanceof AsyncRestTemplate) {
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfAsyncRestTemplateInterceptor);
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            this.context = applicationContext;
        }
    }

    /**
     * These conditions name classes as strings, so the configuration is skipped without loading
     * Feign classes when Feign is absent.
     */
    @Configuration
    @ConditionalOnClass(name = "feign.Feign")
    static class TsfFeignInterceptorConfig {
        @Bean
        public TsfFeignInterceptor tsfFeignInterceptor(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfFeignInterceptor(metadata, contextToHeaderInterceptorList);
        }
    }

    /**
     * Adds the Zuul filter only when the ZuulFilter class is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    static class TsfZuulFilterConfig {

        @Bean
        public TsfZuulFilter tsfZuulFilter(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfZuulFilter(metadata, contextToHeaderInterceptorList);
        }
    }

    /**
     * Adds the gateway filter only when the Spring Cloud Gateway GlobalFilter class is on the
     * classpath.
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class TsfScgFilterConfig {

        @Bean
        public TsfScgFilter tsfScgFilter(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfScgFilter(metadata, contextToHeaderInterceptorList);
        }
    }

    @Bean
    public FileCacheClient fileCacheClient() {
        // Hands the qualified executor to FileCacheClient, so saves requested with async set to
        // true run on that pool.
        return new FileCacheClient(tsfThreadPoolTaskExecutor);
    }

}
