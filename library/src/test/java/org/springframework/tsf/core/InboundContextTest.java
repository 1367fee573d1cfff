/*
 * Starts the full application on a random port and checks the inbound side end to end. TSF headers
 * must become the request context, ContextFilter must clear it even when the chain fails,
 * TsfContextCore must filter tags per scene, and the TsfWebFilter hooks must run in order and
 * record the current call. The service identity from settings must travel as metadata. Static
 * collections gather what the hooks see on server threads, and clear resets them and the holder
 * before each test.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.tsf.core.api.TsfSortable;
import org.springframework.tsf.core.api.filter.TsfWebFilter;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.filter.ContextFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class InboundContextTest {

    /**
     * user carries TRANSITIVE and local carries no flags, so the expected upstream keys are [user,
     * local] and the current keys are [user].
     */
    static final String TAGS = "[{\"key\":\"user\",\"value\":\"alice\",\"flags\":[\"TRANSITIVE\"]},{\"key\":\"local\",\"value\":\"x\"}]";

    /**
     * Hooks append from server threads while the test thread reads the list after each call
     * returns.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Values the after hooks read from TsfContextCore while a request is still being handled,
     * checked once the call has returned.
     */
    static final Map<String, Object> recorded = new HashMap<>();

    @Autowired
    TestRestTemplate rest;

    @Autowired
    RestTemplate restTemplate;

    @Value("${local.server.port}")
    int port;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        @GetMapping("/context")
        Map<String, Object> context(HttpServletRequest request) {
            Map<String, Object> answer = new HashMap<>();
            // All four lookups use scene AUTH, and none of the test tags carry NOT_IN_AUTH, so the
            // scene removes nothing here.
            answer.put("upstreamTags", keys(TsfContextCore.getUpstreamTags(Tag.Scene.AUTH)));
            answer.put("currentTags", keys(TsfContextCore.getCurrentTags(Tag.Scene.AUTH)));
            answer.put("upstreamSystemTags", keys(TsfContextCore.getUpstreamSystemTags(Tag.Scene.AUTH)));
            answer.put("currentSystemTags", keys(TsfContextCore.getCurrentSystemTags(Tag.Scene.AUTH)));
            // The Metadata object comes back to the client as a JSON object keyed by its property
            // names, such as serviceName.
            answer.put("upstreamMetadata", TsfCoreContextHolder.get().getUpstreamMetadata());
            // This is read as a header although one test sends only the RequestId parameter, so
            // the answer shows whether the request reaching the controller answers that parameter
            // under x-request-id.
            answer.put("requestId", request.getHeader("x-request-id"));
            return answer;
        }

        @GetMapping("/fail")
        void fail() {
            // The uncaught exception turns into a 500 response, which the
            // webFilterReportsAnUncaughtErrorAs500 test checks.
            throw new IllegalStateException("boom");
        }

        @Bean
        RestTemplate restTemplate() {
            // serviceIdentityComesFromSettingsAndTravelsAsMetadata calls through this bean and
            // expects the service's own metadata to arrive, so outgoing calls made with it must
            // carry TSF-Metadata.
            return new RestTemplate();
        }

        @Bean
        TsfWebFilter second() {
            // Order 1 against HIGHEST_ORDER on first: the tests expect first's before hook to run
            // before second's, and the after hooks in reverse.
            return new RecordingWebFilter("second", 1);
        }

        @Bean
        TsfWebFilter first() {
            return new RecordingWebFilter("first", TsfSortable.HIGHEST_ORDER);
        }

        /**
         * Every hook of this filter throws and records nothing. The tests still expect a normal
         * response and the exact hook sequence of the other filters, so a failing hook must break
         * neither the request nor the other hooks.
         */
        @Bean
        TsfWebFilter broken() {
            return new RecordingWebFilter("broken", 0) {
                @Override
                public void beforeRequest(HttpServletRequest request, HttpServletResponse response) {
                    throw new IllegalStateException("broken hook");
                }

                @Override
                public void afterResponse(HttpServletRequest request, HttpServletResponse response) {
                    throw new IllegalStateException("broken hook");
                }

                @Override
                public void handleException(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
                    throw new IllegalStateException("broken hook");
                }
            };
        }
    }

    static class RecordingWebFilter implements TsfWebFilter {
        final String name;
        final int order;

        RecordingWebFilter(String name, int order) {
            this.name = name;
            this.order = order;
        }

        public int order() {
            return order;
        }

        public boolean shouldFilter() {
            return true;
        }

        public void beforeRequest(HttpServletRequest request, HttpServletResponse response) {
            calls.add("before:" + name);
        }

        public void afterResponse(HttpServletRequest request, HttpServletResponse response) {
            // The status and the other values are read inside the hook, while the current call's
            // context is still held.
            calls.add("after:" + name);
            recorded.put("method", TsfContextCore.getCurrentHttpMethod());
            recorded.put("upstreamAddr", TsfContextCore.getUpstreamAddr());
            recorded.put("upstreamPort", TsfContextCore.getUpstreamPort());
            recorded.put("currentAddr", TsfContextCore.getCurrentAddr());
            recorded.put("currentPort", TsfContextCore.getCurrentPort());
            recorded.put("service", TsfContextCore.getCurrentServiceName());
            recorded.put("api", TsfContextCore.getCurrentApi());
            recorded.put("status", TsfContextCore.getCurrentStatus());
        }

        public void handleException(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
            calls.add("exception:" + name);
        }
    }

    /**
     * Compares tags by key only, keeping their order.
     */
    static List<String> keys(List<Tag> tags) {
        return tags.stream().map(Tag::getKey).collect(Collectors.toList());
    }

    /**
     * Headers carry URL-encoded JSON, matching the decoding the inbound filters apply.
     */
    static String encode(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    @BeforeEach
    void clear() {
        calls.clear();
        recorded.clear();
        // The test thread serves no request, so this goes to the attributes bound by
        // getOrMockRequestAttributes and drops any context left there by an earlier test.
        TsfCoreContextHolder.remove();
    }

    @Test
    void inboundHeadersAreReadIntoTheRequestContext() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("TSF-Tags", encode(TAGS));
        // Same shape as TAGS: only sys is TRANSITIVE, so the current system tags should be [sys]
        // alone.
        headers.add("TSF-System-Tags", encode("[{\"key\":\"sys\",\"value\":\"1\",\"flags\":[\"TRANSITIVE\"]},{\"key\":\"sysLocal\",\"value\":\"2\"}]"));
        headers.add("TSF-Metadata", encode("{\"serviceName\":\"caller\",\"namespaceId\":\"ns\",\"instanceId\":\"caller-1\"}"));
        Map<?, ?> body = rest.exchange("/context", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();

        assertEquals(Arrays.asList("user", "local"), body.get("upstreamTags"));
        assertEquals(Arrays.asList("user"), body.get("currentTags"));
        assertEquals(Arrays.asList("sys", "sysLocal"), body.get("upstreamSystemTags"));
        assertEquals(Arrays.asList("sys"), body.get("currentSystemTags"));
        assertEquals("caller", ((Map<?, ?>) body.get("upstreamMetadata")).get("serviceName"));
    }

    @Test
    void contextFilterClearsTheContextEvenWhenTheChainFails() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        request.addHeader("TSF-Tags", encode(TAGS));
        List<String> seen = new ArrayList<>();

        // Calls ContextFilter directly, without the server. The chain reads the context and then
        // fails, and the ServletException must reach the caller.
        assertThrows(ServletException.class, () -> new ContextFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            seen.addAll(keys(TsfContextCore.getCurrentTags(Tag.Scene.AUTH)));
            throw new ServletException("chain failed");
        }));

        // [user] shows the context was in place while the chain ran.
        assertEquals(Arrays.asList("user"), seen);
        // get() returns a new, unstored context when none is held, so empty upstream tags show the
        // failed call removed the context.
        assertTrue(TsfCoreContextHolder.get().getUpstreamTags().isEmpty());
    }

    @Test
    void contextApiFiltersTagsPerSceneAndKeepsValidServiceNames() {
        TsfCoreContext context = new TsfCoreContext();
        // plain has no flags, noRoute hides itself from ROUTE, and unit is the only IN_UNIT tag.
        context.setTags(Arrays.asList(new Tag("plain", "1"), new Tag("noRoute", "2", Tag.ControlFlag.NOT_IN_ROUTE),
                new Tag("unit", "3", Tag.ControlFlag.IN_UNIT)));
        context.setSystemTags(Arrays.asList(new Tag("sysNoAuth", "4", Tag.ControlFlag.NOT_IN_AUTH)));
        TsfCoreContextHolder.set(context);

        // ROUTE drops noRoute, and UNIT keeps only the IN_UNIT tag.
        assertEquals(Arrays.asList("plain", "unit"), keys(TsfContextCore.getCurrentTags(Tag.Scene.ROUTE)));
        assertEquals(Arrays.asList("unit"), keys(TsfContextCore.getCurrentTags(Tag.Scene.UNIT)));
        assertEquals(Arrays.asList(), keys(TsfContextCore.getCurrentSystemTags(Tag.Scene.AUTH)));
        // sysNoAuth has no IN_UNIT yet is expected in UNIT, so for system tags the UNIT scene is
        // not limited to IN_UNIT.
        assertEquals(Arrays.asList("sysNoAuth"), keys(TsfContextCore.getCurrentSystemTags(Tag.Scene.UNIT)));

        TsfContextCore.updateValidDownstreamServiceName("10.0.0.1");
        assertEquals("10.0.0.1", TsfContextCore.getDownstreamServiceName());
        TsfContextCore.updateValidDownstreamServiceName("user-service");
        TsfContextCore.updateValidDownstreamServiceName("10.0.0.2");
        assertEquals("user-service", TsfContextCore.getDownstreamServiceName());

        // get() returns the instance stored at the set call above, so a change made through it is
        // visible to TsfContextCore.
        TsfCoreContextHolder.get().setCustomMetadata("gray");
        assertEquals("gray", TsfContextCore.getCustomMetadata());
    }

    @Test
    void webFilterRecordsTheCurrentCallAndRunsHooksInOrder() {
        // The request id goes only as the RequestId parameter and is expected back from the
        // x-request-id header.
        Map<?, ?> body = rest.getForObject("/context?RequestId=req-1", Map.class);

        assertEquals("req-1", body.get("requestId"));
        // Before hooks run in ascending order and after hooks in reverse order; the broken filter
        // adds nothing.
        assertEquals(Arrays.asList("before:first", "before:second", "after:second", "after:first"), calls);
        assertEquals("GET", recorded.get("method"));
        // TestRestTemplate calls localhost, so both addresses are 127.0.0.1. The client's port is
        // ephemeral, so only a positive value is checked.
        assertEquals("127.0.0.1", recorded.get("upstreamAddr"));
        assertTrue((Integer) recorded.get("upstreamPort") > 0);
        assertEquals("127.0.0.1", recorded.get("currentAddr"));
        assertEquals(port, recorded.get("currentPort"));
        // The service name comes from the test settings, the same value TsfContext.getServiceName
        // returns.
        assertEquals("test-service", recorded.get("service"));
        assertEquals("/context", recorded.get("api"));
        assertEquals("200", recorded.get("status"));
    }

    @Test
    void webFilterReportsAnUncaughtErrorAs500() {
        // TestRestTemplate returns error responses instead of throwing, so the 500 does not fail
        // the test here.
        rest.getForEntity("/fail", String.class);

        // Exception hooks run in the same reverse order as after hooks and before them; only the
        // first six entries are compared.
        assertEquals(Arrays.asList("before:first", "before:second", "exception:second", "exception:first",
                "after:second", "after:first"), calls.subList(0, 6));
        assertEquals("500", recorded.get("status"));
    }

    @Test
    void serviceIdentityComesFromSettingsAndTravelsAsMetadata() {
        assertEquals("test-token", TsfContext.getToken());
        assertEquals("test-namespace", TsfContext.getNamespaceId());
        assertEquals("test-service", TsfContext.getServiceName());
        assertEquals("test-instance", TsfContext.getInstanceId());

        // The call goes through the application's own RestTemplate with a full URL, so the server
        // sees this service's own identity as upstream metadata.
        Map<?, ?> body = restTemplate.getForObject("http://localhost:" + port + "/context", Map.class);
        Map<?, ?> metadata = (Map<?, ?>) body.get("upstreamMetadata");
        assertEquals("test-service", metadata.get("serviceName"));
        assertEquals("test-namespace", metadata.get("namespaceId"));
        assertEquals("test-instance", metadata.get("instanceId"));
    }
}
