package org.springframework.tsf.ratelimit.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ecwid.consul.v1.ConsulClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.tsf.ratelimit.entity.Rule;
import org.springframework.tsf.stubs.ConsulKvServer;
import org.springframework.tsf.stubs.RatelimitMasterServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "spring.cloud.consul.enabled=true", "spring.cloud.consul.host=127.0.0.1",
        "tsf_namespace_id=ns", "spring.application.name=svc"})
@DirtiesContext
class RatelimitTest {

    // Matches tsf_namespace_id and spring.application.name above; the /sync/svc/ path used later
    // carries the same service name.
    static final String KEY = "ratelimit/ns/svc/data";

    static final String TWO_RULES = "rules:\n  - id: rule-1\n    mode: CLUSTER\n  - id: rule-2\n    mode: LOCAL\n";

    static HttpServer consul;

    static HttpServer master;

    @Autowired
    ConsulClient consulClient;

    @Autowired
    RequestCollector requestCollector;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @BeforeAll
    static void startStandIns() throws Exception {
        consul = ConsulKvServer.start(0);
        // The master divides a total by the instances that reported the rule lately; with this one
        // client, rule-1 gets 100 / 1 = 100.
        Map<String, Integer> totals = new HashMap<>();
        totals.put("rule-1", 100);
        totals.put("rule-2", 50);
        master = RatelimitMasterServer.start(0, totals);
    }

    @DynamicPropertySource
    static void standInPorts(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.port", () -> consul.getAddress().getPort());
        registry.add("tsf_ratelimit_master_port", () -> master.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIns() {
        consul.stop(0);
        master.stop(0);
        // RatelimitClientCache is reached statically, so its state outlives the context that
        // @DirtiesContext closes.
        RatelimitClientCache.resetConfig();
    }

    static List<String> ruleIds() {
        return RatelimitClientCache.getRules().stream().map(Rule::getId).collect(Collectors.toList());
    }

    static Rule rule(String id) {
        return RatelimitClientCache.getRules().stream().filter(rule -> rule.getId().equals(id)).findFirst().orElse(null);
    }

    // Polls up to 200 times, 50 ms apart (about 10 seconds), stopping once the condition holds;
    // the final assert fails the test if it never did.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void rulesFollowTheConsulKey() throws Exception {
        consulClient.setKVValue(KEY, "rules:\n  - id: rule-1\n    mode: CLUSTER\n");
        await(() -> ruleIds().equals(Collections.singletonList("rule-1")));

        consulClient.setKVValue(KEY, TWO_RULES);
        await(() -> ruleIds().equals(Arrays.asList("rule-1", "rule-2")));

        consulClient.deleteKVValue(KEY);
        await(() -> ruleIds().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void clusterCountsReachTheMasterAndItsQuotasApply() throws Exception {
        consulClient.setKVValue(KEY, TWO_RULES);
        await(() -> ruleIds().size() == 2);

        requestCollector.incrPassCount("rule-1");
        requestCollector.incrPassCount("rule-1");
        requestCollector.incrBlockCount("rule-1");
        requestCollector.incrPassCount("rule-2");

        await(() -> rule("rule-1").getQuota() != null);
        assertEquals(100, rule("rule-1").getQuota());
        // A LOCAL rule is expected never to get a quota, although the master holds a total of 50
        // for it.
        assertNull(rule("rule-2").getQuota());
        // Private field read by reflection, hence the unchecked cast; each count must drop back to
        // 0 once reported.
        Map<String, Integer> passCounts = (Map<String, Integer>) ReflectionTestUtils.getField(requestCollector, "passCountByRuleId");
        await(() -> passCounts.values().stream().allMatch(count -> count == 0));
    }

    @Test
    void repliesThatCannotBeReadGiveTheirConnectionsBack() throws Exception {
        AtomicInteger unreadable = new AtomicInteger();
        // HttpServer routes a request to the context with the longest matching path prefix, so
        // reports for svc reach this handler until it is removed.
        master.createContext("/sync/svc/", exchange -> {
            unreadable.incrementAndGet();
            byte[] body = "{\"limits\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Encoding", "identity");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        consulClient.setKVValue(KEY, "rules:\n  - id: rule-1\n    mode: CLUSTER\n");
        await(() -> ruleIds().equals(Collections.singletonList("rule-1")));
        // The client keeps two connections to one host: a third request is sent only if the
        // unreadable replies gave theirs back.
        await(() -> unreadable.get() > 2);
        // Later reports go back to the quota handler, which must again answer 100 for the single
        // instance.
        master.removeContext("/sync/svc/");

        await(() -> rule("rule-1").getQuota() != null);
        assertEquals(100, rule("rule-1").getQuota());
    }
}
