package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.tsf.core.scheduling.TsfScheduledAnnotationBeanPostProcessor;

/**
 * Turns on the one processor that runs every bean's @TsfScheduled methods on the scheduler that
 * the TsfSchedulingConfigurer beans set.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(TsfScheduledAnnotationBeanPostProcessor.class)
public @interface EnableTsfScheduling {

}
