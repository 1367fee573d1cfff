package org.springframework.tsf.ratelimit.instrument;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.tsf.ratelimit.entity.Rule;

/**
 * The rate-limit rules of this service, loaded from the YAML that Consul holds, for example:
 * <pre>
 * rules:
 *   - id: rule-1
 *     mode: CLUSTER
 *   - id: rule-2
 *     mode: LOCAL
 * </pre>
 */
public class RatelimitClientCache {

    private static volatile Map<String, Rule> rules = Collections.emptyMap();

    public static Collection<Rule> getRules() {
        return rules.values();
    }

    @SuppressWarnings("unchecked")
    public static void reloadConfig(Map<String, Object> config) {
        Map<String, Rule> loaded = new LinkedHashMap<>();
        Object ruleList = config == null ? null : config.get("rules");
        if (ruleList instanceof List) {
            for (Map<String, Object> rule : (List<Map<String, Object>>) ruleList) {
                String id = String.valueOf(rule.get("id"));
                loaded.put(id, new Rule(id, Rule.Mode.valueOf(String.valueOf(rule.get("mode")))));
            }
        }
        rules = Collections.unmodifiableMap(loaded);
    }

    public static void resetConfig() {
        rules = Collections.emptyMap();
    }

    /**
     * Sets the quota of each named rule; names of rules not held are passed over.
     */
    public static void applyQuota(Map<String, Integer> ruleQuotaMap) {
        ruleQuotaMap.forEach((ruleId, quota) -> {
            Rule rule = rules.get(ruleId);
            if (rule != null) {
                rule.setQuota(quota);
            }
        });
    }
}
