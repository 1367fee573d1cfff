package org.springframework.tsf.core.api.async.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.tsf.core.api.async.TsfAsyncCustomizer;

/**
 * Where the app has an AsyncConfigurer of its own, Spring gets a TsfAsyncCustomizer around it
 * instead, so the app's executor also carries the TSF context. Off when spring.tsf.async.enabled
 * is false. PriorityOrdered, so it is in place before @EnableAsync's own post-processor makes the
 * configurer.
 */
@Configuration
@ConditionalOnBean(AsyncConfigurer.class)
@ConditionalOnProperty(value = "spring.tsf.async.enabled", matchIfMissing = true)
public class TsfAsyncCustomAutoConfiguration implements BeanPostProcessor, PriorityOrdered {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof AsyncConfigurer && !(bean instanceof TsfAsyncCustomizer)) {
            return new TsfAsyncCustomizer((AsyncConfigurer) bean);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
