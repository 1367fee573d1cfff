package org.springframework.tsf.core.api.async;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.tsf.core.api.TsfSortable;

/**
 * 线程池包装器
 */
public interface TsfAsyncExecutorWrapper extends TsfSortable {

    /**
     * 是否启用当前wrapper
     */
    boolean shouldWrap();

    /**
     * 包装线程池并返回
     */
    Executor wrap(BeanFactory beanFactory, Executor executor);

}
