/*
 * Stand-in for the maker's TsfConsulClient, which can't be had: it hands on the ConsulClient that
 * Spring Cloud Consul builds from spring.cloud.consul.host and spring.cloud.consul.port.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.ConsulAutoConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnConsulEnabled
@AutoConfigureAfter(ConsulAutoConfiguration.class)
public class TsfConsulClient {

    @Autowired
    private ConsulClient consulClient;

    public ConsulClient consulClient() {
        return consulClient;
    }
}
