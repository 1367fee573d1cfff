/*
 * Counts passed and blocked rate-limit decisions per rule under the instance lock. Once a second
 * it snapshots the counts for cluster-mode rules, zeroes all counters, and posts the snapshot as
 * JSON to a master endpoint. It parses the per-rule quotas from the reply, keeps the positive ones
 * for rules it reported, and hands them to RatelimitClientCache.applyQuota. The increment methods
 * and the snapshot-and-reset block share one monitor, so no increment lands between reading a
 * count and zeroing it. Failed attempts are retried up to a configured count, and only every Nth
 * failure is logged at warn level.
 */
package org.springframework.tsf.ratelimit.instrument;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.tsf.ratelimit.entity.ReportRequest;
import org.springframework.tsf.ratelimit.entity.ReportResponse;
import org.springframework.tsf.ratelimit.entity.Rule;

/**
 * RequestCollector 收集限流请求,定期上报
 */
@Configuration
@EnableTsfScheduling
public class RequestCollector {

    private static final Logger LOG = LoggerFactory.getLogger(RequestCollector.class);

    /**
     * Keys are never removed: a reset sets values to 0, so each map holds every rule id counted
     * since startup.
     */
    private Map<String, Integer> passCountByRuleId = new HashMap<>();
    private Map<String, Integer> blockCountByRuleId = new HashMap<>();
    private int passCountGlobally = 0;
    private int blockCountByGlobalLimit = 0;

    @Value("${tsf_ratelimit_master_ip:169.254.0.77}")
    private String ratelimitMasterIp;
    @Value("${tsf_ratelimit_master_port:7000}")
    private Integer ratelimitMasterPort;
    @Value("${tsf_ratelimit_retry_count:2}")
    private Integer ratelimitRetryCount;
    @Value("${tsf_ratelimit_ignore_error_time:20}")
    private Integer ratelimitIgnoreErrorTime;

    /**
     * Counts failed attempts over the bean's whole lifetime and is never reset. With the default
     * of 20, the 20th, 40th and so on failure log at warn level and the rest at debug.
     */
    private int hasIgnoreTime = 0;

    private HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();

    private CloseableHttpClient httpClient;

    public RequestCollector() {
        httpRequestFactory.setConnectTimeout(500);
        httpRequestFactory.setConnectionRequestTimeout(2000);
        // The client built here is reused by every report call. It waits 500 ms to connect, 2000
        // ms for a pooled connection and 2000 ms between socket reads.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(500)
            .setConnectionRequestTimeout(2000)
            .setSocketTimeout(2000)
            .build();
        httpClient = HttpClientBuilder.create()
            .setDefaultRequestConfig(config)
            .build();
    }

    /**
     * If Gson cannot parse the body, the resulting exception, or a later failure on the parsed
     * result, is caught in report and counted as a failed attempt.
     */
    public static ReportResponse deserializeReportResponse(String buffer) {
        Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();
        return gson.fromJson(buffer, ReportResponse.class);
    }

    /**
     * 记录通过的请求
     */
    public synchronized void incrPassCount(String ruleId) {
        // putIfAbsent returns null when it inserts, which leaves the first count at 1. Otherwise
        // the old value is bumped, so a second call reads 1 and stores 2.
        Integer previousCount = passCountByRuleId.putIfAbsent(ruleId, 1);
        if (previousCount != null) {
            passCountByRuleId.put(ruleId, previousCount + 1);
        }
        passCountGlobally++;
    }

    public synchronized void incrBlockCount(String ruleId) {
        Integer previousCount = blockCountByRuleId.putIfAbsent(ruleId, 1);
        if (previousCount != null) {
            blockCountByRuleId.put(ruleId, previousCount + 1);
        }
    }

    public synchronized void incrBlockCountByGlobalLimit() {
        blockCountByGlobalLimit++;
    }

    /**
     * Reentrant when called from report's synchronized block, so the snapshot and the reset form
     * one atomic step against concurrent increments.
     */
    public synchronized void resetCount() {
        for (Map.Entry<String, Integer> entry : passCountByRuleId.entrySet()) {
            entry.setValue(0);
        }
        for (Map.Entry<String, Integer> entry : blockCountByRuleId.entrySet()) {
            entry.setValue(0);
        }
        passCountGlobally = 0;
        blockCountByGlobalLimit = 0;
    }

    @TsfScheduled(initialDelay = 100, fixedRate = 1000)
    public void report() {
        List<ReportRequest.RuleStatics> ruleStaticsList = new ArrayList<>();
        List<String> staticsIds = new ArrayList<>();

        // With no rules, the method returns before resetting, so counts keep growing until rules
        // appear.
        Collection<Rule> rules = RatelimitClientCache.getRules();
        if (rules.isEmpty()) {
            return;
        }
        // cleanup and save local reqs info into ruleStaticsList
        synchronized (this) {
            for (Rule rule : rules) {
                int passCount = passCountByRuleId.getOrDefault(rule.getId(), 0);
                int blockCount = blockCountByRuleId.getOrDefault(rule.getId(), 0);
                // Only cluster-mode rules are reported. Counts for every other rule are still
                // zeroed by the resetCount call below.
                if (Rule.Mode.CLUSTER.equals(rule.getMode())) {
                    staticsIds.add(rule.getId());
                    ruleStaticsList.add(new ReportRequest.RuleStatics(rule.getId(), passCount, blockCount));
                }
            }
            resetCount();
        }
        // Reached when no rule is in cluster mode. Counts were already reset, so that interval's
        // numbers are dropped.
        if (ruleStaticsList.isEmpty()) {
            LOG.debug("[TSF Ratelimit] ruleStaticsList is empty, return");
            return;
        }
        String instanceId = TsfContext.getInstanceId();
        /*
         * Example: uri = "http://169.254.0.77:7000/sync/service/instance_id?token=test_token"
         */
        URI uri;
        try {
            // The service name and instance id are URL-encoded separately, so a slash inside
            // either stays within its own path segment.
            uri = new URIBuilder().setScheme("http").setHost(ratelimitMasterIp).setPort(ratelimitMasterPort).setPath(
                String.format("/sync/%s/%s",
                    URLEncoder.encode(TsfContext.getServiceName(), "UTF-8"),
                    URLEncoder.encode(instanceId, "UTF-8")))
                .setParameter("token", TsfContext.getToken())
                .build();
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            LOG.error("build ratelimit request url fail {}", e.getMessage());
            return;
        }
        // uri without the token query, for logging
        String logUri = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();

        ReportRequest request = new ReportRequest(ruleStaticsList);
        LOG.debug("[TSF Ratelimit] Report request uri {}, body {}", logUri, request);
        try {
            HttpPost httpPost = new HttpPost(uri);
            StringEntity postBody = new StringEntity(TagUtils.serializeToJson(request));
            httpPost.setEntity(postBody);
            httpPost.setHeader("Content-Type", "application/json");
            List<ReportResponse.Limit> limits = null;
            // The same HttpPost is resent on each attempt. ratelimitRetryCount is the total number
            // of attempts, so the default 2 means one retry. A value of 0 or less makes no attempt
            // and leaves limits null.
            for (int i = 0; i < ratelimitRetryCount; ++i) {
                // The response is closed on every path, so a failed attempt gives its pooled
                // connection back.
                try (CloseableHttpResponse httpResponse = this.httpClient.execute(httpPost)) {
                    HttpEntity entity = httpResponse.getEntity();
                    Header encodingHeader = entity.getContentEncoding();

                    // When the entity carries no encoding header, the body is decoded as UTF-8.
                    Charset encoding = encodingHeader == null ? StandardCharsets.UTF_8 :
                        Charsets.toCharset(encodingHeader.getValue());
                    String responseBody = EntityUtils.toString(entity, encoding);
                    ReportResponse response = deserializeReportResponse(responseBody);
                    limits = response.getLimits();
                    // The loop stops at the first response that parses, even if its limit list is
                    // null.
                    break;
                } catch (Exception e) {
                    hasIgnoreTime++;
                    if (hasIgnoreTime % ratelimitIgnoreErrorTime == 0) {
                        LOG.warn("error in http client to master:{}", e.getMessage());
                    } else {
                        LOG.debug("error in http client to master:{}", e.getMessage());
                    }
                }
            }

            // Existing quotas in the cache stay untouched until a later interval returns limits.
            if (limits == null || limits.isEmpty()) {
                // request failed, wait for next interval.
                LOG.warn("[TSF Ratelimit] Master returns no limit rules, uri:{}", logUri);
                return;
            }
            Map<String, Integer> ruleQuotaMap = new HashMap<>();
            for (ReportResponse.Limit limit : limits) {
                // A limit is kept only if its quota is positive and its rule was in this report.
                // For example, a quota of 0, or a rule that is not in cluster mode, is logged and
                // skipped.
                if (limit.getQuota() > 0 && staticsIds.contains(limit.getRuleId())) {
                    ruleQuotaMap.put(limit.getRuleId(), limit.getQuota());
                } else {
                    LOG.warn("[TSF Ratelimit] quota for {} is {}, skipped", limit.getRuleId(), limit.getQuota());
                }
            }
            // The map may be empty when every returned limit was filtered out.
            RatelimitClientCache.applyQuota(ruleQuotaMap);
        } catch (Exception e) {
            LOG.warn("[TSF Ratelimit] Report to master failed, {}", e.getMessage(), e);
        }
    }
}
