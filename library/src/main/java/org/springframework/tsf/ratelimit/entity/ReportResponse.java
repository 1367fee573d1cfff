package org.springframework.tsf.ratelimit.entity;

import java.util.List;

/**
 * The master's answer to a report: the quota of each reported rule.
 */
public class ReportResponse {

    private List<Limit> limits;

    public List<Limit> getLimits() {
        return limits;
    }

    public static class Limit {

        private String ruleId;

        private int quota;

        public String getRuleId() {
            return ruleId;
        }

        public int getQuota() {
            return quota;
        }
    }
}
