/*
 * Supplies the scheduler handed to TsfSchedulingConfigurer callbacks: a scheduled pool of ten
 * threads created by a NamedThreadFactory given the name schedule. After each task it calls remove
 * on the TSF core and tracing context holders, so state one task left in them does not reach the
 * next task run on that thread.
 */
package org.springframework.tsf.core.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.scheduling.TsfSchedulingConfigurer;
import org.springframework.tsf.core.tracing.TsfTracingContextHolder;
import org.springframework.tsf.core.util.NamedThreadFactory;

@Configuration
@EnableTsfScheduling
public class TsfScheduleConfiguration implements TsfSchedulingConfigurer {

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		// Through the @Configuration proxy this returns the single registered pool, not a new
		// executor per call.
		taskRegistrar.setScheduler(tsfTaskExecutor());
	}

	@Bean(value = "defaultTsfScheduleTaskExecutor" , destroyMethod = "shutdown")
	public ScheduledExecutorService tsfTaskExecutor() {
		// A ScheduledThreadPoolExecutor stays at its core size, so at most ten tasks run at once
		// and later ones wait in its queue.
		return new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("schedule")) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);

				TsfCoreContextHolder.remove();
				TsfTracingContextHolder.remove();
			}
		};
	}

}
