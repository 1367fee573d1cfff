package org.springframework.tsf.core.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 染色标签：键、值和控制标记。A tag read from JSON without flags keeps the empty set, never null.
 */
public class Tag {

    /**
     * The scenes that TsfContextCore filters tags for.
     */
    public enum Scene {
        AUTH, ROUTE, SLEUTH, LANE, UNIT
    }

    /**
     * TRANSITIVE tags are passed on downstream; NOT_IN_<scene> hides a tag from that scene, and
     * only IN_UNIT tags are seen in UNIT.
     */
    public enum ControlFlag {
        TRANSITIVE, NOT_IN_AUTH, NOT_IN_ROUTE, NOT_IN_SLEUTH, NOT_IN_LANE, IN_UNIT
    }

    private String key;

    private String value;

    private Set<ControlFlag> flags = new HashSet<>();

    public Tag() {
    }

    public Tag(String key, String value, ControlFlag... flags) {
        this.key = key;
        this.value = value;
        this.flags.addAll(Arrays.asList(flags));
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Set<ControlFlag> getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "Tag{key='" + key + "', value='" + value + "', flags=" + flags + "}";
    }
}
