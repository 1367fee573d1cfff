/*
 * Supplies the scheduler for Spring's @Scheduled tasks: a scheduled pool of ten threads that,
 * after each task, calls remove on the TSF core and tracing context holders, so state one task
 * left in them does not carry over to the next task on that thread.
 */
package org.springframework.tsf.core.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.tracing.TsfTracingContextHolder;

@Configuration
@EnableScheduling
public class ScheduleConfiguration implements SchedulingConfigurer {

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Inside a proxied @Configuration class this call returns the singleton bean rather than
        // building a second pool.
        taskRegistrar.setScheduler(taskExecutor());
    }

    @Bean(value = "defaultScheduleTaskExecutor" , destroyMethod = "shutdown")
    public ScheduledExecutorService taskExecutor() {
        return new ScheduledThreadPoolExecutor(10) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // The pool calls afterExecute whether the task completed or threw, so the holders
                // are cleared in both cases.
                super.afterExecute(r, t);

                TsfCoreContextHolder.remove();
                TsfTracingContextHolder.remove();
            }
        };
    }

}
