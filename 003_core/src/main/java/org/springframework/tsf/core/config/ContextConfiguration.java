package org.springframework.tsf.core.config;

import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.filter.ContextFilter;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.tsf.core.filter.TsfAsyncRestTemplateInterceptor;
import org.springframework.tsf.core.filter.TsfFeignInterceptor;
import org.springframework.tsf.core.filter.TsfZuulFilter;
import org.springframework.web.client.AsyncRestTemplate;

@Configuration
public class ContextConfiguration {

    @Bean
    public FilterRegistrationBean filterRegistrationBean(ContextFilter contextFilter) {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean(contextFilter);
        // Every dispatcher type is listed so the context filter also runs on async dispatches,
        // error pages, forwards and includes, not only the first request.
        filterRegistrationBean.setDispatcherTypes(DispatcherType.ASYNC,
        		DispatcherType.ERROR, DispatcherType.FORWARD, DispatcherType.INCLUDE,
                DispatcherType.REQUEST);
        // 将filter 设置最高优先级
        filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 3);
        return filterRegistrationBean;
    }

    @Bean
    public ContextFilter contextFilter() {
        return new ContextFilter();
    }

    @Bean
    public TsfContext tsfContext() {
        return new TsfContext();
    }

    @Configuration
    @ConditionalOnClass({AsyncRestTemplate.class, HttpServletRequest.class})
    static class TsfAsyncRestTemplateConfig {
        // required=false allows zero ContextToHeaderInterceptor beans. @Lazy injects a proxy that
        // resolves the list on first use instead of at bean creation.
        @Bean
        public TsfAsyncRestTemplateInterceptor tsfAsyncRestTemplateInterceptor(@Autowired Metadata metadata,
                @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
            return new TsfAsyncRestTemplateInterceptor(metadata, contextToHeaderInterceptorList);
        }

        @Bean
        BeanPostProcessor asyncRestTemplatePostProcessor() {
            return new PostProcessor();
        }

        // Adds the TSF interceptor to every AsyncRestTemplate bean once that bean is initialized.
        // Other beans pass through unchanged.
        private static class PostProcessor implements BeanPostProcessor, ApplicationContextAware {

            private ApplicationContext context;
            private TsfAsyncRestTemplateInterceptor interceptor;

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof AsyncRestTemplate) {
                    if (interceptor == null) {
                        // Looked up on the first AsyncRestTemplate and reused for all later ones.
                        interceptor = (TsfAsyncRestTemplateInterceptor) this.context.getBean(TsfAsyncRestTemplateInterceptor.class);
                    }
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    // Appended after any interceptors the template already has, so those keep
                    // their place ahead of this one.
                    interceptors.add(interceptor);
                    asyncRestTemplate.setInterceptors(interceptors);
                }
                return bean;
            }

            @Override
            public void setApplicationContext(ApplicationContext ctx) throws BeansException {
                this.context = ctx;
            }

        }
    }

    /**
     * The class is named as a string so this configuration still loads when Feign is absent.
     */
    @Bean
    @ConditionalOnClass(name = "feign.Feign")
    public TsfFeignInterceptor tsfFeignInterceptor(@Autowired Metadata metadata,
            @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        return new TsfFeignInterceptor(metadata, contextToHeaderInterceptorList);
    }

    /**
     * The class is named as a string so this configuration still loads when Zuul is absent.
     */
    @Bean
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    public TsfZuulFilter tsfZuulFilter(@Autowired Metadata metadata,
            @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        return new TsfZuulFilter(metadata, contextToHeaderInterceptorList);
    }
}
