package org.springframework.tsf.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;

/**
 * Per-request store holding every field in one HashMap under the string keys below. There is no
 * synchronization, so an instance should not be shared across threads without outside locking.
 */
public final class TsfCoreContext {

    /**
     * Keys must stay distinct. Two fields sharing a key would overwrite each other's value.
     */
    public static final String TAGS = "tsf-tags";
    public static final String UPSTREAM_TAGS = "tsf-upstream-tags";
    public static final String METADATA = "tsf-metadata";
    public static final String UPSTREAM_METADATA = "tsf-upstream-metadata";
    public static final String CUSTOM_METADATA = "tsf-custom-metadata";
    public static final String DOWNSTREAM_SERVICE_NAME = "tsf-downstream-service-name";
    public static final String CURRENT_API = "tsf-current-api";
    public static final String DOWNSTREAM_API = "tsf-downstream-api";
    public static final String REQUEST_HTTP_METHOD = "tsf-request-http-method";
    public static final String DOWNSTREAM_NAMESPACE_ID = "tsf-downstream-namespace-id";
    public static final String DOWNSTREAM_GROUP_ID = "tsf-downstream-group-id";
    public static final String DOWNSTREAM_APPLICATION_ID = "tsf-downstream-application-id";
    public static final String DOWNSTREAM_INSTANCE_ID = "tsf-downstream-instance-id";
    public static final String RATELIMIT_RULE_ID = "tsf-ratelimit-rule-id";
    public static final String TRANSFER_URL = "tsf-transfer-url";
    public static final String TRANSFER_SERVICE_NAME = "tsf-transfer-service-name";
    public static final String SYSTEM_TAGS = "tsf-system-tags";
    public static final String UPSTREAM_SYSTEM_TAGS = "tsf-upstream-system-tags";

    /**
     * 上下文数据，按上述键存取
     */
    private HashMap<String, Object> context = new HashMap<>();

    public List<Tag> getTags() {
        Object tags = context.get(TAGS);
        // When the key is unset or holds null, this returns a fresh empty list that is not stored,
        // so adding to it changes nothing. Call setTags to keep changes. A non-List value here
        // throws ClassCastException. Non-Tag elements only fail later, when they are read.
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    /**
     * Storing null is allowed. The getter then returns an empty list.
     */
    public void setTags(List<Tag> tags) {
        context.put(TAGS, tags);
    }

    /**
     * Same rule as getTags: a fresh empty list when unset, and it is not written back.
     */
    public List<Tag> getSystemTags() {
        Object tags = context.get(SYSTEM_TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setSystemTags(List<Tag> systemTags) {
        context.put(SYSTEM_TAGS, systemTags);
    }

    public List<Tag> getUpstreamSystemTags() {
        Object tags = context.get(UPSTREAM_SYSTEM_TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setUpstreamSystemTags(List<Tag> systemTags) {
        context.put(UPSTREAM_SYSTEM_TAGS, systemTags);
    }

    public List<Tag> getUpstreamTags() {
        Object upstreamTags = context.get(UPSTREAM_TAGS);
        return null == upstreamTags ? new ArrayList<>() : (List<Tag>) upstreamTags;
    }

    public void setUpstreamTags(List<Tag> upstreamTags) {
        context.put(UPSTREAM_TAGS, upstreamTags);
    }

    /**
     * Unlike the tag getters, this returns null when unset. Callers must check for null.
     */
    public Metadata getMetadata() {
        return (Metadata) context.get(METADATA);
    }

    public void setMetadata(Metadata metadata) {
        context.put(METADATA, metadata);
    }

    public Metadata getUpstreamMetadata() {
        return (Metadata) context.get(UPSTREAM_METADATA);
    }

    public void setUpstreamMetadata(Metadata upstreamMetadata) {
        context.put(UPSTREAM_METADATA, upstreamMetadata);
    }

    /**
     * Holds any type. The caller must know what was stored and cast it.
     */
    public Object getCustomMetadata() {
        return context.get(CUSTOM_METADATA);
    }

    public void setCustomMetadata(Object customMetadata) {
        context.put(CUSTOM_METADATA, customMetadata);
    }

    /**
     * 下游服务名
     */
    public String getDownstreamServiceName() {
        // Returns null when unset. It throws ClassCastException if something other than a String
        // was put under this key.
        return (String) context.get(DOWNSTREAM_SERVICE_NAME);
    }

    public void setDownstreamServiceName(String downstreamServiceName) {
        context.put(DOWNSTREAM_SERVICE_NAME, downstreamServiceName);
    }

    /**
     * 当前接口
     */
    public String getCurrentApi() {
        return (String) context.get(CURRENT_API);

    }

    public void setCurrentApi(String currentApi) {
        context.put(CURRENT_API, currentApi);

    }

    /**
     * 下游接口
     */
    public String getDownstreamApi() {
        return (String) context.get(DOWNSTREAM_API);
    }

    public void setDownstreamApi(String downstreamApi) {
        context.put(DOWNSTREAM_API, downstreamApi);

    }

    /**
     * 转发地址
     */
    public String getTransferUrl() {
        return (String) context.get(TRANSFER_URL);
    }

    public void setTransferUrl(String transferUrl) {
        context.put(TRANSFER_URL, transferUrl);
    }

    /**
     * After removal the getter returns null, the same as an explicit set to null.
     */
    public void removeTransferUrl() {
        context.remove(TRANSFER_URL);
    }

    /**
     * 转发serviceName
     */
    public String getTransferServiceName() {
        return (String) context.get(TRANSFER_SERVICE_NAME);
    }

    public void setTransferServiceName(String transferServiceName) {
        context.put(TRANSFER_SERVICE_NAME, transferServiceName);
    }

    public void removeTransferServiceName() {
        context.remove(TRANSFER_SERVICE_NAME);
    }

    /**
     * 当前接口Http请求方法
     */
    public String getRequestHttpMethod() {
        return (String) context.get(REQUEST_HTTP_METHOD);
    }

    public void setRequestHttpMethod(String requestHttpMethod) {
        context.put(REQUEST_HTTP_METHOD, requestHttpMethod);
    }

    /**
     * 下游命名空间ID
     */
    public String getDownstreamNamespaceId() {
        return (String) context.get(DOWNSTREAM_NAMESPACE_ID);
    }

    public void setDownstreamNamespaceId(String downstreamNamespaceId) {
        context.put(DOWNSTREAM_NAMESPACE_ID, downstreamNamespaceId);
    }

    /**
     * 下游微服务分组ID
     */
    public String getDownstreamGroupId() {
        return (String) context.get(DOWNSTREAM_GROUP_ID);

    }

    public void setDownstreamGroupId(String downstreamGroupId) {
        context.put(DOWNSTREAM_GROUP_ID, downstreamGroupId);
    }

    /**
     * 下游应用ID
     */
    public String getDownstreamApplicationId() {
        return (String) context.get(DOWNSTREAM_APPLICATION_ID);

    }

    public void setDownstreamApplicationId(String downstreamApplicationId) {
        context.put(DOWNSTREAM_APPLICATION_ID, downstreamApplicationId);

    }

    /**
     * 下游应用实例ID
     */
    public String getDownstreamInstanceId() {
        return (String) context.get(DOWNSTREAM_INSTANCE_ID);

    }

    public void setDownstreamInstanceId(String downstreamInstanceId) {
        context.put(DOWNSTREAM_INSTANCE_ID, downstreamInstanceId);

    }

    /**
     * 限流命中的规则ID
     */
    public String getRatelimitRuleId() {
        return (String) context.get(RATELIMIT_RULE_ID);

    }

    public void setRatelimitRuleId(String ratelimitRuleId) {
        context.put(RATELIMIT_RULE_ID, ratelimitRuleId);

    }

}
