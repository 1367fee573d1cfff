/*
 * Checks that TsfFeignAutoConfiguration replaces a registered OkHttp Feign client bean with a
 * TsfFeignClient under the same bean name.
 */
package org.springframework.tsf.core.api.feign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import feign.okhttp.OkHttpClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.tsf.core.api.feign.config.TsfFeignAutoConfiguration;

class OkHttpFeignClientTest {

    @Test
    void okHttpFeignClientBeansAreWrapped() {
        // The bean is fetched by name, so the check holds only if the wrapped client keeps the
        // name okHttpClient.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TsfFeignAutoConfiguration.class))
                .withBean("okHttpClient", OkHttpClient.class, OkHttpClient::new)
                .run(context -> assertTrue(context.getBean("okHttpClient") instanceof TsfFeignClient));
    }
}
