/*
 * Registers the pre and post TSF Zuul filters as beans, but only in a web application that has
 * ZuulFilter on its classpath.
 */
package org.springframework.tsf.core.api.zuul.config;

import com.netflix.zuul.ZuulFilter;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.api.zuul.TsfPostZuulFilter;
import org.springframework.tsf.core.api.zuul.TsfPreZuulFilter;

@Configuration
@ConditionalOnWebApplication
@ConditionalOnClass(ZuulFilter.class)
public class TsfZuulAutoConfiguration {
	@Bean
	public TsfPreZuulFilter tsfPreZuulFilter(BeanFactory beanFactory) {
		// Each filter gets the container's BeanFactory and reads its interceptor beans once, when
		// the filter bean is created.
		return new TsfPreZuulFilter(beanFactory);
	}

	@Bean
	public TsfPostZuulFilter tsfPostZuulFilter(BeanFactory beanFactory) {
		return new TsfPostZuulFilter(beanFactory);
	}
}
