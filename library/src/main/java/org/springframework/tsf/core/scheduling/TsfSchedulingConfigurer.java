package org.springframework.tsf.core.scheduling;

import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Configures the registrar that runs @TsfScheduled methods, e.g. sets its scheduler.
 */
public interface TsfSchedulingConfigurer {

    void configureTasks(ScheduledTaskRegistrar taskRegistrar);
}
