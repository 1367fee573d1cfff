/*
 * Holds one request's tags, metadata and call details in a single HashMap, keyed by the constants
 * declared here. Every getter reads its key and casts the stored value back to the type its setter
 * accepts. The four tag-list getters return a new empty list when nothing is stored under their
 * key, while every other getter returns null. ContextFilter fills the upstream and transitive
 * tags, the upstream metadata, the request method and the URI. The outgoing interceptors read the
 * tag and system-tag lists to build headers.
 */
package org.springframework.tsf.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;

/**
 * TSF核心数据传输上下文
 */
public final class TsfCoreContext {
    /**
     * These are the map keys. Each getter and setter pair below uses exactly one of them. Two keys
     * with the same value would make their accessors overwrite each other's data.
     */
    public static final String TAGS = "tsf-tags";
    public static final String UPSTREAM_TAGS = "tsf-upstream-tags";
    public static final String METADATA = "tsf-metadata";
    public static final String UPSTREAM_METADATA = "tsf-upstream-metadata";
    public static final String CUSTOM_METADATA = "tsf-custom-metadata";
    public static final String CURRENT_SERVICE_NAME = "tsf-current-service-name";
    public static final String DOWNSTREAM_SERVICE_NAME = "tsf-downstream-service-name";
    public static final String CURRENT_API = "tsf-current-api";
    public static final String DOWNSTREAM_API = "tsf-downstream-api";
    public static final String REQUEST_HTTP_METHOD = "tsf-request-http-method";
    public static final String CURRENT_HTTP_METHOD = "tsf-current-http-method";
    public static final String DOWNSTREAM_HTTP_METHOD = "tsf-downstream-http-method";
    public static final String UPSTREAM_ADDR = "tsf-upstream-addr";
    public static final String UPSTREAM_PORT = "tsf-upstream-port";
    public static final String CURRENT_ADDR = "tsf-current-addr";
    public static final String CURRENT_PORT = "tsf-current-port";
    public static final String DOWNSTREAM_ADDR = "tsf-downstream-addr";
    public static final String DOWNSTREAM_PORT = "tsf-downstream-port";
    public static final String CURRENT_STATUS = "tsf-current-status";
    public static final String CURRENT_ERROR = "tsf-current-error";
    public static final String DOWNSTREAM_STATUS = "tsf-downstream-status";
    public static final String DOWNSTREAM_ERROR = "tsf-downstream-error";
    public static final String DOWNSTREAM_NAMESPACE_ID = "tsf-downstream-namespace-id";
    public static final String DOWNSTREAM_GROUP_ID = "tsf-downstream-group-id";
    public static final String DOWNSTREAM_APPLICATION_ID = "tsf-downstream-application-id";
    public static final String DOWNSTREAM_INSTANCE_ID = "tsf-downstream-instance-id";
    public static final String RATELIMIT_RULE_ID = "tsf-ratelimit-rule-id";
    public static final String TRANSFER_URL = "tsf-transfer-url";
    public static final String TRANSFER_SERVICE_NAME = "tsf-transfer-service-name";

    /**
     * System tags use their own keys, so they never overwrite the ordinary tag lists stored under
     * TAGS and UPSTREAM_TAGS.
     */
    public static final String SYSTEM_TAGS = "tsf-system-tags";
    public static final String UPSTREAM_SYSTEM_TAGS = "tsf-upstream-system-tags";


    /**
     * This map is the only storage. A setter called with null stores null, which the getters treat
     * the same as a missing entry.
     */
    private HashMap<String, Object> context = new HashMap<>();

    /**
     * When no list is stored, this returns a fresh ArrayList that is not put back into the map, so
     * anything added to it is lost unless setTags is called. When a list is stored, it returns
     * that same list, so changes to it change the context.
     */
    public List<Tag> getTags() {
        Object tags = context.get(TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    /**
     * Stores the caller's list reference itself. ContextFilter stores here only the tags flagged
     * TRANSITIVE, and the interceptors forward this list as the TSF-Tags header.
     */
    public void setTags(List<Tag> tags) {
        context.put(TAGS, tags);
    }

    /**
     * This works like getTags: a fresh empty list when nothing is stored, otherwise the stored
     * list itself. The interceptors send it as TSF-System-Tags.
     */
    public List<Tag> getSystemTags() {
        Object tags = context.get(SYSTEM_TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setSystemTags(List<Tag> systemTags) {
        context.put(SYSTEM_TAGS, systemTags);
    }

    /**
     * ContextFilter stores here every tag decoded from the incoming TSF-System-Tags header,
     * including tags that are not transitive.
     */
    public List<Tag> getUpstreamSystemTags() {
        Object tags = context.get(UPSTREAM_SYSTEM_TAGS);
        return null == tags ? new ArrayList<>() : (List<Tag>) tags;
    }

    public void setUpstreamSystemTags(List<Tag> systemTags) {
        context.put(UPSTREAM_SYSTEM_TAGS, systemTags);
    }



    /**
     * This holds the full decoded TSF-Tags list. TAGS holds only its transitive subset. For
     * example, three upstream tags with one transitive tag leave 3 here and 1 under TAGS.
     */
    public List<Tag> getUpstreamTags() {
        Object upstreamTags = context.get(UPSTREAM_TAGS);
        return null == upstreamTags ? new ArrayList<>() : (List<Tag>) upstreamTags;
    }

    public void setUpstreamTags(List<Tag> upstreamTags) {
        context.put(UPSTREAM_TAGS, upstreamTags);
    }

    /**
     * Unlike the tag getters, this returns null when nothing has been set.
     */
    public Metadata getMetadata() {
        return (Metadata) context.get(METADATA);
    }

    public void setMetadata(Metadata metadata) {
        context.put(METADATA, metadata);
    }

    /**
     * ContextFilter sets this only when the TSF-Metadata header is present and not empty, so
     * otherwise it returns null.
     */
    public Metadata getUpstreamMetadata() {
        return (Metadata) context.get(UPSTREAM_METADATA);
    }

    public void setUpstreamMetadata(Metadata upstreamMetadata) {
        context.put(UPSTREAM_METADATA, upstreamMetadata);
    }

    /**
     * The value has no fixed type, so callers must cast it themselves.
     */
    public Object getCustomMetadata() {
        return context.get(CUSTOM_METADATA);
    }

    public void setCustomMetadata(Object customMetadata) {
        context.put(CUSTOM_METADATA, customMetadata);
    }

    /**
     * This returns null until setCurrentServiceName has been called.
     */
    public String getCurrentServiceName() {
        return (String) context.get(CURRENT_SERVICE_NAME);
    }

    public void setCurrentServiceName(String currentServiceName) {
        context.put(CURRENT_SERVICE_NAME, currentServiceName);
    }

    /**
     * 下游服务名
     */
    public String getDownstreamServiceName() {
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
        // ContextFilter stores the incoming request's URI under this key.
        return (String) context.get(DOWNSTREAM_API);
    }

    public void setDownstreamApi(String downstreamApi) {
        context.put(DOWNSTREAM_API, downstreamApi);
    }

    /**
     * 当前接口Http请求方法
     */
    public String getRequestHttpMethod() {
        // ContextFilter stores the incoming request's HTTP method under this key.
        return (String) context.get(REQUEST_HTTP_METHOD);
    }

    public void setRequestHttpMethod(String requestHttpMethod) {
        context.put(REQUEST_HTTP_METHOD, requestHttpMethod);
    }

    /**
     * This uses a key separate from REQUEST_HTTP_METHOD, so the two methods can hold different
     * values.
     */
    public String getCurrentHttpMethod() {
        return (String) context.get(CURRENT_HTTP_METHOD);
    }

    public void setCurrentHttpMethod(String currentHttpMethod) {
        context.put(CURRENT_HTTP_METHOD, currentHttpMethod);
    }

    public String getDownstreamHttpMethod() {
        return (String) context.get(DOWNSTREAM_HTTP_METHOD);
    }

    public void setDownstreamHttpMethod(String downstreamHttpMethod) {
        context.put(DOWNSTREAM_HTTP_METHOD, downstreamHttpMethod);
    }

    public String getUpstreamAddr() {
        return (String) context.get(UPSTREAM_ADDR);
    }

    public void setUpstreamAddr(String upstreamAddr) {
        context.put(UPSTREAM_ADDR, upstreamAddr);
    }

    /**
     * The port getters return a boxed Integer that is null when unset, so unboxing it to an int
     * would throw a NullPointerException.
     */
    public Integer getUpstreamPort() {
        return (Integer) context.get(UPSTREAM_PORT);
    }

    public void setUpstreamPort(Integer upstreamPort) {
        context.put(UPSTREAM_PORT, upstreamPort);
    }

    public String getCurrentAddr() {
        return (String) context.get(CURRENT_ADDR);
    }

    public void setCurrentAddr(String currentAddr) {
        context.put(CURRENT_ADDR, currentAddr);
    }

    public Integer getCurrentPort() {
        return (Integer) context.get(CURRENT_PORT);
    }

    public void setCurrentPort(Integer currentPort) {
        context.put(CURRENT_PORT, currentPort);
    }

    public String getDownstreamAddr() {
        return (String) context.get(DOWNSTREAM_ADDR);
    }

    public void setDownstreamAddr(String downstreamAddr) {
        context.put(DOWNSTREAM_ADDR, downstreamAddr);
    }

    public Integer getDownstreamPort() {
        return (Integer) context.get(DOWNSTREAM_PORT);
    }

    public void setDownstreamPort(Integer downstreamPort) {
        context.put(DOWNSTREAM_PORT, downstreamPort);
    }

    /**
     * Statuses are stored as strings, not as numeric codes.
     */
    public String getCurrentStatus() {
        return (String) context.get(CURRENT_STATUS);
    }

    public void setCurrentStatus(String currentStatus) {
        context.put(CURRENT_STATUS, currentStatus);
    }

    public String getCurrentError() {
        return (String) context.get(CURRENT_ERROR);
    }

    public void setCurrentError(String currentError) {
        context.put(CURRENT_ERROR, currentError);
    }

    public String getDownstreamStatus() {
        return (String) context.get(DOWNSTREAM_STATUS);
    }

    public void setDownstreamStatus(String downstreamStatus) {
        context.put(DOWNSTREAM_STATUS, downstreamStatus);
    }

    public String getDownstreamError() {
        return (String) context.get(DOWNSTREAM_ERROR);
    }

    public void setDownstreamError(String downstreamError) {
        context.put(DOWNSTREAM_ERROR, downstreamError);
    }

    /**
     * 转发地址
     */
    public String getTransferUrl() {
        // This returns null once removeTransferUrl has been called.
        return (String) context.get(TRANSFER_URL);
    }

    public void setTransferUrl(String transferUrl) {
        context.put(TRANSFER_URL, transferUrl);
    }

    /**
     * Removes the entry entirely. For the getter, this has the same effect as storing null.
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

    /**
     * Removes the entry, after which getTransferServiceName returns null.
     */
    public void removeTransferServiceName() {
        context.remove(TRANSFER_SERVICE_NAME);
    }

    /**
     * 下游命名空间ID
     */
    public String getDownstreamNamespaceId() {
        // The downstream namespace, group, application and instance IDs are independent keys, each
        // null until its own setter is called.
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
        // This returns null until setRatelimitRuleId records a rule ID.
        return (String) context.get(RATELIMIT_RULE_ID);

    }

    public void setRatelimitRuleId(String ratelimitRuleId) {
        context.put(RATELIMIT_RULE_ID, ratelimitRuleId);

    }
}
