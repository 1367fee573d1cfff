/*
 * Before initialization, replaces every feign OkHttpClient bean with whatever
 * TsfFeignObjectWrapper.wrap returns for it; all other beans, and every bean after initialization,
 * pass through unchanged.
 */
package org.springframework.tsf.core.api.feign;

import feign.okhttp.OkHttpClient;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 自定义{@link org.springframework.beans.factory.config.BeanPostProcessor}
 * 包装Feign组件类，增加TSF特性
 */
public class TsfOkHttpFeignClientBeanPostProcessor implements BeanPostProcessor {

    private final BeanFactory beanFactory;

    private TsfFeignObjectWrapper tsfFeignObjectWrapper;

    public TsfOkHttpFeignClientBeanPostProcessor(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if(bean instanceof OkHttpClient) {
            return getTsfFeignObjectWrapper().wrap(bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * The lookup waits until the first OkHttpClient bean appears, so the wrapper bean does not
     * have to exist when this processor is built. Later calls reuse the cached instance.
     */
    private TsfFeignObjectWrapper getTsfFeignObjectWrapper(){
        if(tsfFeignObjectWrapper == null){
            tsfFeignObjectWrapper = beanFactory.getBean(TsfFeignObjectWrapper.class);
        }
        return tsfFeignObjectWrapper;
    }
}
