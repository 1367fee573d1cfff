/*
 * Defines the TsfCoreRestTemplateInterceptor bean and attaches it to RestTemplates in two ways. A
 * BeanPostProcessor appends it to every RestTemplateBuilder bean. A nested configuration hands it
 * to each RestTemplate bean present when that configuration initializes. All of this applies only
 * when RestTemplate is on the classpath.
 */
package org.springframework.tsf.core.api.rest.config;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.tsf.core.api.rest.TsfCoreRestTemplateInterceptor;
import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnClass(RestTemplate.class)
public class TsfWebClientAutoConfiguration {

   @Bean
   public TsfCoreRestTemplateInterceptor tsfCoreRestTemplateInterceptor(BeanFactory beanFactory,
                                                                        @Autowired Metadata metadata,
                                                                        @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList){
       return new TsfCoreRestTemplateInterceptor(beanFactory, metadata,contextToHeaderInterceptorList);
   }

    //为RestTemplateBuilder追加TsfCoreRestTemplateInterceptor
    @Bean
    public BeanPostProcessor tsfRestTemplateBuilderBPP(final BeanFactory beanFactory) {
        return new TsfRestTemplateBuilderBPP(beanFactory);
    }

    private static class TsfRestTemplateBuilderBPP implements BeanPostProcessor
    {

        private final BeanFactory beanFactory;

        private TsfRestTemplateBuilderBPP(BeanFactory beanFactory) {
            this.beanFactory = beanFactory;
        }

        @Override
        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            return bean;
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            // RestTemplateBuilder is immutable, so additionalInterceptors returns a new builder,
            // and returning it makes that copy the bean other beans receive.
            if (bean instanceof RestTemplateBuilder) {

                return ((RestTemplateBuilder) bean)
                        .additionalInterceptors(beanFactory.getBean(TsfCoreRestTemplateInterceptor.class));
            }

            return bean;
        }
    }

    @Configuration
    protected static class TsfInterceptorConfiguration {

        /**
         * Null when no RestTemplate beans exist, which the null check in init relies on.
         */
        @Autowired(required = false)
        private Collection<RestTemplate> restTemplates;

        @Autowired
        private TsfCoreRestTemplateInterceptor tsfCoreRestTemplateInterceptor;


        @PostConstruct
        public void init() {
            if (restTemplates != null) {
                for (RestTemplate restTemplate : restTemplates) {
                    // A fresh injector is built for each template, all sharing the one interceptor
                    // bean.
                    new TsfRestTemplateInterceptorInjector(tsfCoreRestTemplateInterceptor).inject(restTemplate);
                }
            }
        }
    }
}
