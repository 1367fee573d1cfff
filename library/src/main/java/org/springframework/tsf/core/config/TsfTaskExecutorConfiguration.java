/*
 * Defines a bounded thread pool TaskExecutor bean named tsfThreadPoolTaskExecutor.
 */
package org.springframework.tsf.core.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class TsfTaskExecutorConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TsfTaskExecutorConfiguration.class);

    @Bean(value = "tsfThreadPoolTaskExecutor")
    public TaskExecutor tsfThreadPoolTaskExecutor() {
        logger.debug("start tsf thread pool task executor");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 5 threads run tasks until the 20-slot queue fills, and only then does the pool
        // grow toward 10. With 10 busy threads and 20 queued tasks, a further submission is
        // rejected.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(20);
        executor.setThreadNamePrefix("tsf-task-executor-thread-");
        executor.initialize();
        logger.debug("tsf thread pool task executor initialized");
        return executor;
    }

}
