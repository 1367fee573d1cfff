/*
 * Spring component that saves objects as JSON cache files through FileCacheHelper, either on the
 * calling thread or on the injected TaskExecutor, and reads them back on the calling thread.
 */
package org.springframework.tsf.core.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 文件cache
 */
@Component
public class FileCacheClient {

    private static final Logger logger = LoggerFactory.getLogger(FileCacheClient.class);

    private TaskExecutor taskExecutor;

    public FileCacheClient(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /**
     *
     * @param filename 文件名
     * @param obj 序列化的对象
     * @param async 是否异步写入
     */
    public void saveCache(final String filename, final Object obj, boolean async) {
        logger.debug("ready to save file:{}, async:{}", filename, async);
        if (async) {
            // The write runs later on the executor, so the caller returns before the file is
            // written and never sees a failure; FileCacheHelper only logs errors.
            taskExecutor.execute(() -> saveCacheInternal(filename, obj));
        } else {
            saveCacheInternal(filename, obj);
        }
    }

    private void saveCacheInternal(final String filename, final Object obj) {
        if (logger.isDebugEnabled()) {
            logger.debug("thread:{}, file:{}", Thread.currentThread().getName(), filename);
        }
        FileCacheHelper.saveCacheJson(filename, obj);
    }

    public <T> T loadCacheJson(String filename, Class<T> tClass) {
        // Returns null when the file is missing or cannot be read, as FileCacheHelper does.
        return FileCacheHelper.loadCacheJson(filename, tClass);
    }

}
