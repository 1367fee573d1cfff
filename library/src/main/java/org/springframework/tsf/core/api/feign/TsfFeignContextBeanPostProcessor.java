/*
 * Replaces each FeignContext bean, before its initialization, with a TsfFeignContext built from
 * the shared TsfFeignObjectWrapper and the original context. Other beans, and contexts already of
 * type TsfFeignContext, pass through unchanged.
 */
package org.springframework.tsf.core.api.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.openfeign.FeignContext;

public class TsfFeignContextBeanPostProcessor implements BeanPostProcessor {

    private final BeanFactory beanFactory;
    private TsfFeignObjectWrapper tsfFeignObjectWrapper;

    public TsfFeignContextBeanPostProcessor(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof FeignContext && !(bean instanceof TsfFeignContext)) {
            return new TsfFeignContext(getTsfFeignObjectWrapper(), (FeignContext) bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Fetched on first use instead of in the constructor, then cached so later FeignContext beans
     * reuse the same wrapper.
     */
    private TsfFeignObjectWrapper getTsfFeignObjectWrapper() {
        if (tsfFeignObjectWrapper == null) {
            tsfFeignObjectWrapper = beanFactory.getBean(TsfFeignObjectWrapper.class);
        }
        return tsfFeignObjectWrapper;
    }

}
