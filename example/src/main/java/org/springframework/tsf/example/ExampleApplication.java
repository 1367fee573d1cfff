/*
 * Starts a Spring Boot web app whose /call endpoint sends an HTTP GET to this same app's /echo,
 * which answers with the upstream tags and metadata found in the TSF context of the thread serving
 * it.
 */
package org.springframework.tsf.example;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * GET /call calls this app's own /echo through a RestTemplate; /echo answers the upstream tags and
 * metadata that reached it.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @GetMapping("/echo")
    public Map<String, Object> echo() {
        Map<String, Object> answer = new HashMap<>();
        // Tags come back as an empty list when none arrived, but metadata is null then and goes
        // into the map as null.
        answer.put("upstreamTags", TsfCoreContextHolder.get().getUpstreamTags());
        answer.put("upstreamMetadata", TsfCoreContextHolder.get().getUpstreamMetadata());
        return answer;
    }

    @GetMapping("/call")
    public String call() {
        // In this @Configuration class, calling restTemplate() returns the container's bean, with
        // any interceptors added to it; the URL is built from the current request, so this only
        // works while serving one.
        return restTemplate().getForObject(ServletUriComponentsBuilder.fromCurrentContextPath().path("/echo").toUriString(), String.class);
    }
}
