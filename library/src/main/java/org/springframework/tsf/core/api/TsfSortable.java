/*
 * Shared ordering contract: smaller order() values take precedence, bounded by these constants.
 */
package org.springframework.tsf.core.api;

public interface TsfSortable {

    int HIGHEST_ORDER = Integer.MIN_VALUE;
    int LOWEST_ORDER = Integer.MAX_VALUE;

    /**
     * 排序，值越小，优先级越高
     */
    int order();

}
