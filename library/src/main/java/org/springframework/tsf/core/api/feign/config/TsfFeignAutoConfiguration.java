/*
 * Applies only when Feign and Spring Cloud OpenFeign are on the classpath, registering the wrapper
 * and post-processors that let TSF wrap Feign's context and, when the OkHttp Feign client is
 * present, OkHttp client beans.
 */
package org.springframework.tsf.core.api.feign.config;

import feign.Feign;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.api.feign.TsfFeignContextBeanPostProcessor;
import org.springframework.tsf.core.api.feign.TsfFeignObjectWrapper;
import org.springframework.tsf.core.api.feign.TsfOkHttpFeignClientBeanPostProcessor;

/**
 * Wraps the Feign clients of apps with Feign: the FeignContext through TsfFeignContext and, where
 * feign-okhttp is present, OkHttp client beans.
 */
@Configuration
@ConditionalOnClass({Feign.class, FeignContext.class})
public class TsfFeignAutoConfiguration {

    @Bean
    public TsfFeignObjectWrapper tsfFeignObjectWrapper(BeanFactory beanFactory) {
        return new TsfFeignObjectWrapper(beanFactory);
    }

    // Declared static so the post-processor can be made before this configuration class is
    // instantiated, without pulling its other beans in early.
    @Bean
    public static TsfFeignContextBeanPostProcessor tsfFeignContextBeanPostProcessor(BeanFactory beanFactory) {
        return new TsfFeignContextBeanPostProcessor(beanFactory);
    }

    @Configuration
    @ConditionalOnClass(name = "feign.okhttp.OkHttpClient")
    protected static class TsfOkHttpFeignClientConfiguration {

        @Bean
        public static TsfOkHttpFeignClientBeanPostProcessor tsfOkHttpFeignClientBeanPostProcessor(BeanFactory beanFactory) {
            return new TsfOkHttpFeignClientBeanPostProcessor(beanFactory);
        }
    }
}
