/*
 * Plain mutable holder of this service's three identity strings. TagUtils turns it into JSON
 * through Gson, which uses the field names as keys, and the receiving side reads it back into the
 * same class.
 */
package org.springframework.tsf.core.entity;

/**
 * 本服务的身份信息，以 TSF-Metadata 请求头发往下游
 */
public class Metadata {

    /**
     * The field names are the JSON keys, such as serviceName, so renaming a field changes what
     * goes into the header.
     */
    private String serviceName;

    private String namespaceId;

    private String instanceId;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public String toString() {
        return "Metadata{serviceName='" + serviceName + "', namespaceId='" + namespaceId + "', instanceId='" + instanceId + "'}";
    }
}
