/*
 * Immutable value that carries one pass and block count pair per rate-limit rule. Its only
 * behaviour is toString.
 */
package org.springframework.tsf.ratelimit.entity;

import java.util.List;

/**
 * The counts reported to the rate-limit master, one entry per rule.
 */
public class ReportRequest {

    /**
     * The list is stored as passed in, not copied.
     */
    private final List<RuleStatics> ruleStatics;

    public ReportRequest(List<RuleStatics> ruleStatics) {
        this.ruleStatics = ruleStatics;
    }

    @Override
    public String toString() {
        return "ReportRequest{ruleStatics=" + ruleStatics + "}";
    }

    public static class RuleStatics {

        private final String ruleId;

        private final int passCount;

        private final int blockCount;

        public RuleStatics(String ruleId, int passCount, int blockCount) {
            this.ruleId = ruleId;
            this.passCount = passCount;
            this.blockCount = blockCount;
        }

        @Override
        public String toString() {
            // For example: {ruleId=rule-1, passCount=3, blockCount=1}.
            return "{ruleId=" + ruleId + ", passCount=" + passCount + ", blockCount=" + blockCount + "}";
        }
    }
}
