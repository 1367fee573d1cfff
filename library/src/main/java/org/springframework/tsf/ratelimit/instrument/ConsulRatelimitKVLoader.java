/*
 * Keeps rate-limit settings for the current namespace and service in step with a Consul key/value
 * entry. Each scheduled sync issues a blocking read that carries the last seen Consul index. When
 * the index moves, the YAML value is parsed into a map and loaded into RatelimitClientCache, or
 * the cache is reset if the key has no value. The index field is the only state carried between
 * calls.
 */
package org.springframework.tsf.ratelimit.instrument;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnConsulEnabled
public class ConsulRatelimitKVLoader {

    private final static Logger LOG = LoggerFactory.getLogger(ConsulRatelimitKVLoader.class);

    @Autowired
    private TsfConsulClient consul;

    private Integer watchTime = 55;

    /**
     * Starting at -1 makes the first response count as a change, so the initial config is loaded.
     */
    private Long index = -1L;

    private static final String key = "data";

    @TsfScheduled(fixedDelay = 1000L)
    public void sync() {

        // Blocking query: waits up to watchTime seconds for a change after the last seen index
        Response<GetValue> response = consul.consulClient().getKVValue(getKey(), TsfContext.getToken(),
                new QueryParams(watchTime, index));

        LOG.trace("[TSF Ratelimit] Syncing consul config...");

        // An unchanged index means the blocking wait ended without an update, so nothing is
        // reloaded.
        if (!index.equals(response.getConsulIndex())) {

            index = response.getConsulIndex();

            if (null != response.getValue()) {
                LOG.debug("[TSF Ratelimit] New consul config: {}", response.getValue().getDecodedValue());
                // SafeConstructor restricts parsing to standard YAML types, so the value cannot
                // instantiate arbitrary classes.
                Yaml           yaml   = new Yaml(new SafeConstructor());
                Map<String, Object> config = yaml.load(response.getValue().getDecodedValue());
                RatelimitClientCache.reloadConfig(config);
            }

            else {
                LOG.debug("[TSF Ratelimit] Consul config is reset");
                // A missing value, such as a deleted key, clears the cached settings.
                RatelimitClientCache.resetConfig();
            }
        }

        else {
            LOG.debug("[TSF Ratelimit] Consul data is not changed");
        }

    }

    private String getKey() {
        // For example, namespace "ns1" and service "svc" give the key "ratelimit/ns1/svc/data".
        String prefix = String.format("ratelimit/%s/%s/", TsfContext.getNamespaceId(), TsfContext.getServiceName());
        return prefix + key;
    }

}
