/*
 * Runs a Spring Boot app on a free fixed port that is both the caller and the downstream service,
 * and checks each outbound path: plain and builder-made RestTemplates, AsyncRestTemplate, Feign by
 * service name and by URL, and the Zuul proxy. The tests expect the TSF headers to arrive exactly
 * once and the last call's method, service, API, address, port and status to be readable from
 * TsfContextCore. Every hook bean appends a marker to the shared static calls list, so hook order
 * and nesting are asserted against that list. Before each test the list is cleared and the
 * caller's context is set on the test thread.
 */
package org.springframework.tsf.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.zuul.ZuulFilterResult;
import com.netflix.zuul.context.RequestContext;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.api.feign.TsfFeignClientInterceptor;
import org.springframework.tsf.core.api.feign.TsfLoadBalancerFeignClientInterceptor;
import org.springframework.tsf.core.api.rest.TsfAsyncRestTemplate;
import org.springframework.tsf.core.api.rest.TsfAsyncRestTemplateInterceptor;
import org.springframework.tsf.core.api.rest.TsfRestTemplateInterceptor;
import org.springframework.tsf.core.api.zuul.TsfPostZuulInterceptor;
import org.springframework.tsf.core.api.zuul.TsfPreZuulFilter;
import org.springframework.tsf.core.api.zuul.TsfPreZuulInterceptor;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "zuul.routes.down.path=/proxy/**", "zuul.routes.down.serviceId=downstream"})
@DirtiesContext
class OutboundCallsTest {

    // Picked once, when the class loads and before the context starts, so the test URLs, the Feign
    // url placeholder and the server all use the same number.
    static final int PORT = freePort();

    // A concurrent list, because hooks can append from server request threads and async callback
    // threads while the test thread reads it.
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // Feeds both the DEFINED_PORT server and the ${server.port} placeholder in the ByUrl
        // client.
        registry.add("server.port", () -> PORT);
    }

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    RestTemplateBuilder restTemplateBuilder;

    @Autowired
    AsyncRestTemplate asyncRestTemplate;

    @Autowired
    Downstream downstream;

    @Autowired
    ByUrl byUrl;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    BeanFactory beanFactory;

    // Addressed by service name only, so calls go through the load-balancer path; the test expects
    // lb hooks to wrap the feign hooks here.
    @FeignClient(name = "downstream")
    interface Downstream {
        @GetMapping("/headers")
        Map<String, List<String>> headers();
    }

    // A fixed url skips the load balancer, so for this client the test expects only the
    // feign-before and feign-after hooks.
    @FeignClient(name = "byurl", url = "http://localhost:${server.port}")
    interface ByUrl {
        @GetMapping("/headers")
        Map<String, List<String>> headers();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {Downstream.class, ByUrl.class})
    @EnableZuulProxy
    @RestController
    static class App {

        // Echoes back what arrived for the three TSF headers, so callers can count the values of
        // each header.
        @GetMapping("/headers")
        Map<String, List<String>> headers(@RequestHeader HttpHeaders headers) {
            Map<String, List<String>> received = new HashMap<>();
            for (String name : Arrays.asList("TSF-Tags", "TSF-System-Tags", "TSF-Metadata")) {
                // HttpHeaders.get returns null for an absent header, so a missing header shows up
                // as a null entry rather than an empty list.
                received.put(name, headers.get(name));
            }
            return received;
        }

        // Answers with any status code, for example 500 for /status/500, so the failure paths can
        // be driven over real HTTP.
        @GetMapping("/status/{code}")
        ResponseEntity<String> status(@PathVariable int code) {
            return ResponseEntity.status(code).body("status " + code);
        }

        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        TsfRestTemplateInterceptor restSecond() {
            // With order 1 this runs after restFirst, which has HIGHEST_ORDER; the tests expect
            // the before hooks to run first then second, and the after and exception hooks in
            // reverse.
            return new RestHook("second", 1);
        }

        @Bean
        TsfRestTemplateInterceptor restFirst() {
            return new RestHook("first", TsfSortable.HIGHEST_ORDER);
        }

        @Bean
        TsfAsyncRestTemplateInterceptor asyncHook() {
            return new TsfAsyncRestTemplateInterceptor() {
                public int order() {
                    return 0;
                }

                public boolean shouldIntercept() {
                    return true;
                }

                public void beforeExecute(AsyncClientHttpRequest request) {
                    calls.add("async-before");
                }

                public <T> void afterExecute(ListenableFuture<T> future, RequestAttributes attributes) {
                    calls.add("async-after");
                    // The callback gets the request attributes. The tests poll for the downstream
                    // status after the future completes, rather than reading it straight away.
                    future.addCallback(new TsfAsyncRestTemplate.TsfListenableFutureCallback<>(attributes));
                }

                public void handleException(Throwable throwable) {
                    calls.add("async-exception");
                }
            };
        }

        @Bean
        TsfLoadBalancerFeignClientInterceptor loadBalancerHook() {
            return new TsfLoadBalancerFeignClientInterceptor() {
                public int order() {
                    return 0;
                }

                public boolean shouldIntercept() {
                    return true;
                }

                public void beforeLoadBalancerExecute(Request request, Request.Options options) {
                    calls.add("lb-before");
                }

                public void afterLoadBalancerExecute(Request request, Response response) {
                    calls.add("lb-after");
                }

                public void handleLoadBalancerException(Request request, Response response, Throwable throwable) {
                    calls.add("lb-exception");
                }
            };
        }

        @Bean
        TsfFeignClientInterceptor feignHook() {
            return new TsfFeignClientInterceptor() {
                public int order() {
                    return 0;
                }

                public boolean shouldIntercept() {
                    return true;
                }

                public Request beforeExecute(Request request, Request.Options options) {
                    calls.add("feign-before");
                    return request;
                }

                public Response afterExecute(Request request, Response response) {
                    calls.add("feign-after");
                    return response;
                }

                public void handleException(Request request, Response response, Throwable throwable) {
                    calls.add("feign-exception");
                }
            };
        }

        @Bean
        TsfPreZuulInterceptor preHook() {
            return new TsfPreZuulInterceptor() {
                public int order() {
                    return 0;
                }

                public boolean shouldIntercept() {
                    return true;
                }

                public void run(RequestContext requestContext) {
                    calls.add("zuul-pre");
                }

                public void handleZuulFilterException(RequestContext requestContext, ZuulFilterResult result) {
                    // The exception message goes into the marker so the test can check that the
                    // filter's own exception reached this handler.
                    calls.add("zuul-pre-exception:" + result.getException().getMessage());
                }
            };
        }

        @Bean
        TsfPostZuulInterceptor postHook() {
            return new TsfPostZuulInterceptor() {
                public int order() {
                    return 0;
                }

                public boolean shouldIntercept() {
                    return true;
                }

                public void run(RequestContext requestContext) {
                    calls.add("zuul-post");
                }

                public void handleZuulFilterException(RequestContext requestContext, ZuulFilterResult result) {
                    calls.add("zuul-post-exception");
                }
            };
        }
    }

    // Records its name with each phase, so one list shows both which interceptor ran and in what
    // order.
    static class RestHook implements TsfRestTemplateInterceptor {
        final String name;
        final int order;

        RestHook(String name, int order) {
            this.name = name;
            this.order = order;
        }

        public int order() {
            return order;
        }

        public boolean shouldIntercept() {
            return true;
        }

        public void beforeExecute(HttpRequest request, ClientHttpResponse response) {
            calls.add("rest-before:" + name);
        }

        public void afterExecute(HttpRequest request, ClientHttpResponse response) {
            calls.add("rest-after:" + name);
        }

        public void handleException(HttpRequest request, ClientHttpResponse response, Throwable throwable) {
            calls.add("rest-exception:" + name);
        }
    }

    // Binding port 0 lets the OS pick a free port, which is released when the socket closes. The
    // failure test also uses it to get a port with nothing listening.
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each TSF header arrived once, with the caller's TRANSITIVE tag and this service's metadata.
     */
    static void assertHeadersArrivedOnce(Map<String, List<String>> received) throws Exception {
        // A size of exactly 1 fails when a header is added more than once along the call path.
        assertEquals(1, received.get("TSF-Tags").size());
        assertEquals(1, received.get("TSF-Metadata").size());
        // Header values are URL-encoded, so they are decoded before checking for the quoted key.
        assertTrue(URLDecoder.decode(received.get("TSF-Tags").get(0), "UTF-8").contains("\"user\""));
        assertTrue(URLDecoder.decode(received.get("TSF-Metadata").get(0), "UTF-8").contains("\"test-service\""));
    }

    static void awaitDownstreamStatus(String status) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), because the status can be set
        // after the response is already available.
        for (int i = 0; i < 100 && !status.equals(TsfContextCore.getDownstreamStatus()); i++) {
            Thread.sleep(50);
        }
        // Asserting again after the loop makes a timeout fail with the last status actually seen.
        assertEquals(status, TsfContextCore.getDownstreamStatus());
    }

    @BeforeEach
    void callerContext() {
        calls.clear();
        TsfCoreContext context = new TsfCoreContext();
        // The tag is TRANSITIVE, and assertHeadersArrivedOnce expects its key to reach the
        // downstream side in TSF-Tags.
        context.setTags(Arrays.asList(new Tag("user", "alice", Tag.ControlFlag.TRANSITIVE)));
        TsfCoreContextHolder.set(context);
    }

    @Test
    @SuppressWarnings("unchecked")
    void restTemplatesSendTheHeadersOnceAndRecordTheCall() throws Exception {
        // Both the injected bean and a template built from the builder are expected to be
        // intercepted. The list is cleared per template, so each pass checks its own four markers.
        for (RestTemplate template : Arrays.asList(restTemplate, restTemplateBuilder.build())) {
            calls.clear();
            assertHeadersArrivedOnce(template.getForObject("http://localhost:" + PORT + "/headers", Map.class));
            // Nested order: before hooks run first then second, after hooks run second then first.
            assertEquals(Arrays.asList("rest-before:first", "rest-before:second", "rest-after:second", "rest-after:first"), calls);
        }
        assertEquals("GET", TsfContextCore.getDownstreamHttpMethod());
        // With a plain URL there is no service id, so the host, localhost, is expected as the
        // service name.
        assertEquals("localhost", TsfContextCore.getDownstreamServiceName());
        assertEquals("/headers", TsfContextCore.getDownstreamApi());
        assertEquals("200", TsfContextCore.getDownstreamStatus());
    }

    @Test
    void restTemplateRecordsAFailedConnection() {
        // A port from freePort() is closed again before the call, so the connection fails with
        // ResourceAccessException.
        assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject("http://localhost:" + freePort() + "/x", String.class));

        assertEquals("connect_error", TsfContextCore.getDownstreamStatus());
        assertTrue(calls.containsAll(Arrays.asList("rest-exception:second", "rest-exception:first")));
        // Exception hooks run in reverse order, like the after hooks.
        assertTrue(calls.indexOf("rest-exception:second") < calls.indexOf("rest-exception:first"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void asyncRestTemplateSendsTheHeadersAndRecordsTheOutcome() throws Exception {
        // The service name downstream is expected to resolve to this app, which the address and
        // port assertions below confirm.
        ResponseEntity<Map> response = asyncRestTemplate.getForEntity("http://downstream/headers", Map.class).get();

        assertHeadersArrivedOnce(response.getBody());
        assertEquals("downstream", TsfContextCore.getDownstreamServiceName());
        assertEquals("/headers", TsfContextCore.getDownstreamApi());
        assertEquals("localhost", TsfContextCore.getDownstreamAddr());
        assertEquals(PORT, TsfContextCore.getDownstreamPort());
        awaitDownstreamStatus("200");
        // The callback adds no markers, so only the two hook markers are expected.
        assertEquals(Arrays.asList("async-before", "async-after"), calls);
    }

    @Test
    void asyncRestTemplateRecordsFailures() throws Exception {
        // An unknown service id fails before any future is returned: the call throws, the status
        // becomes unavailable_error and the exception hook runs.
        assertThrows(IllegalStateException.class, () -> asyncRestTemplate.getForEntity("http://nosuch/headers", String.class));
        assertEquals("unavailable_error", TsfContextCore.getDownstreamStatus());
        assertTrue(calls.contains("async-exception"));

        ListenableFuture<ResponseEntity<String>> failed = asyncRestTemplate.getForEntity("http://downstream/status/500", String.class);
        // A 500 response surfaces only through the future, so its status is awaited rather than
        // read at once.
        assertThrows(ExecutionException.class, failed::get);
        awaitDownstreamStatus("500");
    }

    @Test
    void feignClientsSendTheHeadersRecordTheCallAndRunTheirHooks() throws Exception {
        assertHeadersArrivedOnce(downstream.headers());
        assertEquals("downstream", TsfContextCore.getDownstreamServiceName());
        assertEquals("localhost", TsfContextCore.getDownstreamAddr());
        assertEquals("200", TsfContextCore.getDownstreamStatus());
        // The load-balancer hooks wrap the Feign hooks: lb-before, feign-before, feign-after,
        // lb-after.
        assertEquals(Arrays.asList("lb-before", "feign-before", "feign-after", "lb-after"), calls);

        calls.clear();
        assertHeadersArrivedOnce(byUrl.headers());
        assertEquals(Arrays.asList("feign-before", "feign-after"), calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    void zuulPutsTheHeadersOnTheProxiedRequestAndRunsItsInterceptors() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The incoming header already holds an encoded tag list. The test expects the proxied
        // request to keep user but not carry local.
        headers.add("TSF-Tags", "%5B%7B%22key%22%3A%22user%22%2C%22flags%22%3A%5B%22TRANSITIVE%22%5D%7D%2C%7B%22key%22%3A%22local%22%7D%5D");
        Map<String, List<String>> received = rest.exchange("/proxy/headers", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();

        // Any of the received values may match, since the proxied request's header can hold more
        // than one value.
        assertTrue(received.get("TSF-Tags").stream().anyMatch(value -> value.contains("user") && !value.contains("local")));
        assertTrue(URLDecoder.decode(received.get("TSF-Metadata").get(0), "UTF-8").contains("\"test-service\""));
        // containsAll rather than equality, because other Zuul work may run on server threads.
        assertTrue(calls.containsAll(Arrays.asList("zuul-pre", "zuul-post")));
    }

    @Test
    void zuulFilterHandsAFailedRunToItsInterceptors() {
        // The anonymous subclass makes run() throw. runFilter is expected to return a failed
        // result rather than throw, and to pass that result to the pre interceptor.
        ZuulFilterResult result = new TsfPreZuulFilter(beanFactory) {
            @Override
            public Object run() {
                throw new IllegalStateException("filter failed");
            }
        }.runFilter();

        assertFalse(result.getStatus().name().equals("SUCCESS"));
        // Only the pre hook's exception handler runs, so the list holds exactly one marker
        // carrying the thrown message.
        assertEquals(Arrays.asList("zuul-pre-exception:filter failed"), calls);
    }
}
