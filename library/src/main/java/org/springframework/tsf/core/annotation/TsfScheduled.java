package org.springframework.tsf.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that TSF's own scheduler runs, apart from Spring's @Scheduled. Times are in
 * milliseconds; a positive fixedRate wins over fixedDelay.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TsfScheduled {

    long fixedDelay() default -1;

    long fixedRate() default -1;

    long initialDelay() default 0;
}
