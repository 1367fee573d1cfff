/*
 * Spring calls the @Value setters on the one bean it creates, copying the settings into static
 * fields, and any code can then read them through the static getters.
 */
package org.springframework.tsf.core;

import org.springframework.beans.factory.annotation.Value;

/**
 * This service's identity, read from the settings when ContextConfiguration makes the bean and
 * then served by the static getters.
 */
public class TsfContext {

    private static String token;
    private static String namespaceId;
    private static String serviceName;
    private static String instanceId;

    /**
     * Each property has an empty default, so a missing setting does not stop startup; until the
     * bean exists the getters return null.
     */
    @Value("${tsf_token:}")
    public void setToken(String token) {
        TsfContext.token = token;
    }

    @Value("${tsf_namespace_id:}")
    public void setNamespaceId(String namespaceId) {
        TsfContext.namespaceId = namespaceId;
    }

    @Value("${spring.application.name:}")
    public void setServiceName(String serviceName) {
        TsfContext.serviceName = serviceName;
    }

    @Value("${tsf_instance_id:}")
    public void setInstanceId(String instanceId) {
        TsfContext.instanceId = instanceId;
    }

    public static String getToken() {
        return token;
    }

    public static String getNamespaceId() {
        return namespaceId;
    }

    public static String getServiceName() {
        return serviceName;
    }

    public static String getInstanceId() {
        return instanceId;
    }
}
