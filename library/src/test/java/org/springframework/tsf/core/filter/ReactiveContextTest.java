package org.springframework.tsf.core.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * StripPrefix=1 turns /gateway/headers into /headers on the downstream call, so App serves both
 * direct and routed requests; the web-application-type property makes Boot start WebFlux even with
 * servlet classes on the classpath.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.main.web-application-type=reactive",
        "spring.cloud.gateway.enabled=true",
        "spring.autoconfigure.exclude=org.springframework.cloud.gateway.config.GatewayClassPathWarningAutoConfiguration",
        "spring.cloud.gateway.routes[0].id=downstream",
        "spring.cloud.gateway.routes[0].uri=http://localhost:${server.port}",
        "spring.cloud.gateway.routes[0].predicates[0]=Path=/gateway/**",
        "spring.cloud.gateway.routes[0].filters[0]=StripPrefix=1"})
@DirtiesContext
class ReactiveContextTest {

    static final String TAGS = "%5B%7B%22key%22%3A%22user%22%2C%22flags%22%3A%5B%22TRANSITIVE%22%5D%7D%2C%7B%22key%22%3A%22local%22%7D%5D";

    static final String METADATA = "%7B%22serviceName%22%3A%22caller%22%7D";

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // Port 0 asks the OS for a free port; the socket closes when the try block ends, so the
        // server can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            registry.add("server.port", () -> port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    WebTestClient client;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        @GetMapping("/context")
        Map<String, Object> context() {
            Map<String, Object> answer = new HashMap<>();
            answer.put("upstreamTags", keys(TsfContextCore.getUpstreamTags(Tag.Scene.AUTH)));
            answer.put("currentTags", keys(TsfContextCore.getCurrentTags(Tag.Scene.AUTH)));
            answer.put("upstreamService", TsfCoreContextHolder.get().getUpstreamMetadata().getServiceName());
            return answer;
        }

        @GetMapping("/headers")
        Map<String, List<String>> headers(@RequestHeader HttpHeaders headers) {
            // HttpHeaders.get gives null for an absent header, so a header that did not arrive
            // shows up as null in the JSON body.
            Map<String, List<String>> received = new HashMap<>();
            received.put("TSF-Tags", headers.get("TSF-Tags"));
            received.put("TSF-Metadata", headers.get("TSF-Metadata"));
            return received;
        }
    }

    static List<String> keys(List<Tag> tags) {
        return tags.stream().map(Tag::getKey).collect(Collectors.toList());
    }

    @Test
    void webFluxHandlerReadsTheInboundContext() {
        Map<?, ?> body = client.get().uri("/context").header("TSF-Tags", TAGS).header("TSF-Metadata", METADATA)
                .exchange().expectBody(Map.class).returnResult().getResponseBody();

        // Both upstream tag keys come back in header order, but only user also counts as a current
        // tag.
        assertEquals(Arrays.asList("user", "local"), body.get("upstreamTags"));
        assertEquals(Arrays.asList("user"), body.get("currentTags"));
        assertEquals("caller", body.get("upstreamService"));
    }

    @Test
    void gatewayForwardsTheTransitiveTagsAndThisServicesMetadata() throws Exception {
        // Only tags are sent here; any TSF-Metadata seen downstream was added on the way through
        // the gateway.
        Map<?, ?> body = client.get().uri("/gateway/headers").header("TSF-Tags", TAGS)
                .exchange().expectBody(Map.class).returnResult().getResponseBody();

        List<?> tags = (List<?>) body.get("TSF-Tags");
        // Exactly one value, and its decoded form keeps user but drops local, so it is not the
        // inbound header passed on unchanged.
        assertEquals(1, tags.size());
        String forwarded = URLDecoder.decode((String) tags.get(0), "UTF-8");
        assertTrue(forwarded.contains("\"user\"") && !forwarded.contains("\"local\""));
        // The metadata header must be present, or get(0) on the null list fails, and it must name
        // test-service.
        assertTrue(URLDecoder.decode((String) ((List<?>) body.get("TSF-Metadata")).get(0), "UTF-8").contains("\"test-service\""));
    }
}
