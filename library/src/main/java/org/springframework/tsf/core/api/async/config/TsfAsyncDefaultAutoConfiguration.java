/*
 * Auto-configuration, active unless spring.tsf.async.enabled is false and evaluated after
 * TsfAsyncCustomAutoConfiguration, that registers a TsfAsyncConfigurer as the application's
 * AsyncConfigurer when no other is present.
 */
package org.springframework.tsf.core.api.async.config;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.tsf.core.api.async.TsfAsyncConfigurer;

@Configuration
@ConditionalOnProperty(value = "spring.tsf.async.enabled", matchIfMissing = true)
@AutoConfigureAfter(TsfAsyncCustomAutoConfiguration.class)
public class TsfAsyncDefaultAutoConfiguration {

    @Autowired
    private BeanFactory beanFactory;

    /**
     * Skipped when an AsyncConfigurer bean already exists or spring.tsf.async.configurer.enabled
     * is false; a missing property counts as enabled.
     */
    @Bean
    @ConditionalOnMissingBean(AsyncConfigurer.class)
    @ConditionalOnProperty(value = "spring.tsf.async.configurer.enabled", matchIfMissing = true)
    public AsyncConfigurer tsfAsyncConfigurer() {
        return new TsfAsyncConfigurer(beanFactory);
    }

}
