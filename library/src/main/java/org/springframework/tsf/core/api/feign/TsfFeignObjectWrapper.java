/*
 * Chooses the decoration for a Feign Client object. A LoadBalancerFeignClient is rebuilt as a
 * TsfLoadBalancerFeignClient around its inner delegate, using load balancer factories fetched from
 * the bean factory on first need and cached. Any other Client becomes a TsfFeignClient around it.
 * Objects that are not a Client, or are already a TsfFeignClient or TsfLoadBalancerFeignClient,
 * come back unchanged.
 */
package org.springframework.tsf.core.api.feign;

import feign.Client;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

public final class TsfFeignObjectWrapper {

    private final BeanFactory beanFactory;
    private CachingSpringLoadBalancerFactory cachingSpringLoadBalancerFactory;
    private SpringClientFactory springClientFactory;

    public TsfFeignObjectWrapper(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    Object wrap(Object bean) {
        if (bean instanceof Client && !(bean instanceof TsfFeignClient)) {
            // getDelegate lets the new client wrap the inner delegate instead of nesting the old
            // load-balancing client inside it.
            if (bean instanceof LoadBalancerFeignClient && !(bean instanceof TsfLoadBalancerFeignClient)) {
                LoadBalancerFeignClient client = (LoadBalancerFeignClient) bean;

                //wrap the load-balanced feign client
                return new TsfLoadBalancerFeignClient(client.getDelegate(), factory(), clientFactory(), beanFactory);
            } else if (bean instanceof TsfLoadBalancerFeignClient) {
                //already wrapped
                return bean;
            } else {
                return new TsfFeignClient(beanFactory, (Client) bean);
            }
        }
        return bean;
    }

    /**
     * Looked up only when a LoadBalancerFeignClient is first wrapped, then reused for later ones.
     */
    private CachingSpringLoadBalancerFactory factory() {
        if (cachingSpringLoadBalancerFactory == null) {
            cachingSpringLoadBalancerFactory = beanFactory.getBean(CachingSpringLoadBalancerFactory.class);
        }
        return cachingSpringLoadBalancerFactory;
    }

    private SpringClientFactory clientFactory() {
        if (springClientFactory == null) {
            springClientFactory = beanFactory.getBean(SpringClientFactory.class);
        }
        return springClientFactory;
    }

}
