package org.springframework.tsf.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class SpringUtils {

    /**
     * The request attributes bound to this thread. Where none are bound (scheduled and async
     * threads), a plain in-memory set is bound and returned, so later calls on the thread see the
     * same one.
     */
    public static RequestAttributes getOrMockRequestAttributes() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            attributes = new MockRequestAttributes();
            RequestContextHolder.setRequestAttributes(attributes);
        }
        return attributes;
    }

    public static void setRequestAttributes(RequestAttributes attributes) {
        RequestContextHolder.setRequestAttributes(attributes);
    }

    /**
     * Request attributes of a thread that serves no request: one map for every scope.
     */
    private static class MockRequestAttributes implements RequestAttributes {

        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        @Override
        public Object getAttribute(String name, int scope) {
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object value, int scope) {
            attributes.put(name, value);
        }

        @Override
        public void removeAttribute(String name, int scope) {
            attributes.remove(name);
        }

        @Override
        public String[] getAttributeNames(int scope) {
            return attributes.keySet().toArray(new String[0]);
        }

        @Override
        public void registerDestructionCallback(String name, Runnable callback, int scope) {
        }

        @Override
        public Object resolveReference(String key) {
            return null;
        }

        @Override
        public String getSessionId() {
            return null;
        }

        @Override
        public Object getSessionMutex() {
            return this;
        }
    }
}
