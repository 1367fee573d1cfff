package org.springframework.tsf.ratelimit.entity;

/**
 * A rate-limit rule. CLUSTER rules report their counts to the master, which answers the quota.
 */
public class Rule {

    public enum Mode {
        CLUSTER, LOCAL
    }

    private final String id;

    private final Mode mode;

    private volatile Integer quota;

    public Rule(String id, Mode mode) {
        this.id = id;
        this.mode = mode;
    }

    public String getId() {
        return id;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Null until the master has answered a quota.
     */
    public Integer getQuota() {
        return quota;
    }

    public void setQuota(Integer quota) {
        this.quota = quota;
    }
}
