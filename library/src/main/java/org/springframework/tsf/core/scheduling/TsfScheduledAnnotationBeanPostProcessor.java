/*
 * Scans each bean after initialization for @TsfScheduled methods and adds each one as a fixed-rate
 * or fixed-delay task to one shared registrar. Tasks only accumulate until this context's refresh
 * event. At that point every TsfSchedulingConfigurer bean gets the registrar, and
 * afterPropertiesSet schedules all of the tasks. destroy cancels them when the bean factory shuts
 * down.
 */
package org.springframework.tsf.core.scheduling;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.scheduling.config.IntervalTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.tsf.core.annotation.TsfScheduled;

/**
 * Collects the @TsfScheduled methods of every bean, starts them once the context is refreshed on
 * the scheduler that the TsfSchedulingConfigurer beans set, and stops them when it closes.
 */
public class TsfScheduledAnnotationBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware,
        ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private final ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();

    private ApplicationContext applicationContext;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // getTargetClass looks through proxies to the user class, and selectMethods keeps only the
        // methods whose lookup finds the annotation.
        Map<Method, TsfScheduled> methods = MethodIntrospector.selectMethods(AopUtils.getTargetClass(bean),
                (MethodIntrospector.MetadataLookup<TsfScheduled>) method -> AnnotatedElementUtils.findMergedAnnotation(method, TsfScheduled.class));
        methods.forEach((method, scheduled) -> {
            // selectInvocableMethod maps the found method onto one that can be invoked on the
            // actual bean, which may be a proxy.
            Runnable task = new ScheduledMethodRunnable(bean, AopUtils.selectInvocableMethod(method, bean.getClass()));
            // A positive fixedRate wins. Otherwise fixedDelay is used, so fixedRate 0 with
            // fixedDelay 5000 waits 5000 ms between the end of one run and the start of the next.
            if (scheduled.fixedRate() > 0) {
                registrar.addFixedRateTask(new IntervalTask(task, scheduled.fixedRate(), scheduled.initialDelay()));
            } else {
                registrar.addFixedDelayTask(new IntervalTask(task, scheduled.fixedDelay(), scheduled.initialDelay()));
            }
        });
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from other contexts, such as child contexts, also reach this listener.
        // Checking the event's context limits setup to this one.
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.getBeansOfType(TsfSchedulingConfigurer.class).values()
                    .forEach(configurer -> configurer.configureTasks(registrar));
            // Schedules every collected task. If no configurer set a scheduler, the registrar
            // creates its own single-threaded one.
            registrar.afterPropertiesSet();
        }
    }

    @Override
    public void destroy() {
        registrar.destroy();
    }
}
