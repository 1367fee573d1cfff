package org.springframework.tsf.core.context;

import org.springframework.tsf.core.util.SpringUtils;
import org.springframework.web.context.request.RequestAttributes;

/**
 * Holds the TsfCoreContext as a request attribute of the thread's request attributes, so a thread
 * that is handed the caller's attributes also sees the caller's context.
 */
public class TsfCoreContextHolder {

    private static final String CONTEXT_ATTRIBUTE = TsfCoreContextHolder.class.getName();

    /**
     * With nothing held, a new context is returned and not stored; set stores it.
     */
    public static TsfCoreContext get() {
        Object context = SpringUtils.getOrMockRequestAttributes().getAttribute(CONTEXT_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        return context == null ? new TsfCoreContext() : (TsfCoreContext) context;
    }

    public static void set(TsfCoreContext context) {
        SpringUtils.getOrMockRequestAttributes().setAttribute(CONTEXT_ATTRIBUTE, context, RequestAttributes.SCOPE_REQUEST);
    }

    public static void remove() {
        SpringUtils.getOrMockRequestAttributes().removeAttribute(CONTEXT_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }
}
