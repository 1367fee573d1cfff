/*
 * Only in servlet web applications is a TsfCoreWebFilter bean made, built with the bean factory;
 * reactive and non-web apps get none.
 */
package org.springframework.tsf.core.api.filter.config;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.api.filter.TsfCoreWebFilter;

/**
 * Registers TsfCoreWebFilter, as a filter bean, in servlet applications.
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class TsfWebAutoConfiguration {

    @Bean
    public TsfCoreWebFilter tsfCoreWebFilter(BeanFactory beanFactory) {
        return new TsfCoreWebFilter(beanFactory);
    }
}
