package org.springframework.tsf.core.api.async.config;

import java.lang.reflect.Modifier;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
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
 * Where the app has an AsyncConfigurer of its own, Spring gets a proxy of the app's class in its
 * place, so the app's executor also carries the TSF context: getAsyncExecutor() is answered by a
 * TsfAsyncCustomizer around the original bean, and every other method, @Bean methods included, goes
 * to the original. A final class, which cannot be subclassed, gets a proxy of its interfaces. Off
 * when spring.tsf.async.enabled is false. PriorityOrdered, so it is in place before @EnableAsync's
 * own post-processor makes the configurer.
 */
@Configuration
@ConditionalOnBean(AsyncConfigurer.class)
@ConditionalOnProperty(value = "spring.tsf.async.enabled", matchIfMissing = true)
public class TsfAsyncCustomAutoConfiguration implements BeanPostProcessor, PriorityOrdered {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof AsyncConfigurer && !(bean instanceof TsfAsyncCustomizer)) {
            TsfAsyncCustomizer customizer = new TsfAsyncCustomizer((AsyncConfigurer) bean);
            ProxyFactory proxyFactory = new ProxyFactory(bean);
            proxyFactory.setProxyTargetClass(!Modifier.isFinal(bean.getClass().getModifiers()));
            proxyFactory.addAdvice((MethodInterceptor) invocation -> "getAsyncExecutor".equals(invocation.getMethod().getName())
                    ? customizer.getAsyncExecutor() : invocation.proceed());
            return proxyFactory.getProxy();
        }
        return bean;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
