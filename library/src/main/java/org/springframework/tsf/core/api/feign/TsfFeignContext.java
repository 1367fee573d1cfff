/*
 * Decorates a FeignContext so that each bean it returns, singly or in a map, first passes through
 * TsfFeignObjectWrapper; all lookups are answered by the wrapped delegate, not by this object's
 * inherited state.
 */
package org.springframework.tsf.core.api.feign;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignContext;

/**
 * A FeignContext that answers every lookup from the context it wraps, passing what it finds
 * through TsfFeignObjectWrapper, so Feign clients are built with the TSF clients.
 */
public class TsfFeignContext extends FeignContext {

    private final TsfFeignObjectWrapper tsfFeignObjectWrapper;

    private final FeignContext delegate;

    public TsfFeignContext(TsfFeignObjectWrapper tsfFeignObjectWrapper, FeignContext delegate) {
        this.tsfFeignObjectWrapper = tsfFeignObjectWrapper;
        this.delegate = delegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInstance(String name, Class<T> type) {
        // The cast is unchecked and assumes wrap returns something still assignable to the
        // requested type.
        return (T) tsfFeignObjectWrapper.wrap(delegate.getInstance(name, type));
    }

    @Override
    public <T> Map<String, T> getInstances(String name, Class<T> type) {
        return wrap(delegate.getInstances(name, type));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInstanceWithoutAncestors(String name, Class<T> type) {
        return (T) tsfFeignObjectWrapper.wrap(delegate.getInstanceWithoutAncestors(name, type));
    }

    @Override
    public <T> Map<String, T> getInstancesWithoutAncestors(String name, Class<T> type) {
        return wrap(delegate.getInstancesWithoutAncestors(name, type));
    }

    @SuppressWarnings("unchecked")
    private <T> Map<String, T> wrap(Map<String, T> instances) {
        // A null map from the delegate stays null rather than becoming empty.
        if (instances == null) {
            return null;
        }
        // Results go into a new HashMap, so the delegate's map is left unchanged and its iteration
        // order is not kept.
        Map<String, T> wrapped = new HashMap<>();
        instances.forEach((key, value) -> wrapped.put(key, (T) tsfFeignObjectWrapper.wrap(value)));
        return wrapped;
    }
}
