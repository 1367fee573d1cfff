/*
 * Starts small contexts with the two TSF async auto-configurations and checks that @Async methods
 * see the caller's tags on the worker thread. Each async call returns the visible tag keys plus
 * the thread name, so one string shows both that the context crossed threads and which executor
 * ran the task. The scenarios cover several ordered executor wrappers, one of which throws, an
 * app's own AsyncConfigurer, a configurer whose executor is a bean, and a configurer with no
 * executor.
 */
package org.springframework.tsf.core.api.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.api.TsfSortable;
import org.springframework.tsf.core.api.async.config.TsfAsyncCustomAutoConfiguration;
import org.springframework.tsf.core.api.async.config.TsfAsyncDefaultAutoConfiguration;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;

class AsyncContextTest {

    /**
     * Wrappers write here at wrap time and at each task run; it is cleared before each test.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(TsfAsyncCustomAutoConfiguration.class, TsfAsyncDefaultAutoConfiguration.class));

    public static class Service {
        @Async
        public CompletableFuture<String> tags() {
            // Reads the tags for the AUTH scene on the async thread; with the caller context
            // below, the result is expected to start with user@.
            String keys = TsfContextCore.getCurrentTags(Tag.Scene.AUTH).stream().map(Tag::getKey).collect(Collectors.joining(","));
            return CompletableFuture.completedFuture(keys + "@" + Thread.currentThread().getName());
        }
    }

    @Configuration
    @EnableAsync
    static class App {
        @Bean
        Service service() {
            return new Service();
        }
    }

    static class Wrapper implements TsfAsyncExecutorWrapper {
        final String name;
        final int order;

        Wrapper(String name, int order) {
            this.name = name;
            this.order = order;
        }

        public int order() {
            return order;
        }

        public boolean shouldWrap() {
            return true;
        }

        public Executor wrap(BeanFactory beanFactory, Executor executor) {
            // Recorded before the broken check, so a throwing wrapper still shows that it was
            // tried.
            calls.add(name);
            if ("broken".equals(name)) {
                throw new IllegalStateException("broken wrapper");
            }
            // The returned executor marks each task it runs, then hands the task to the executor
            // it wrapped.
            return command -> {
                calls.add("ran:" + name);
                executor.execute(command);
            };
        }
    }

    @Configuration
    static class Wrappers {
        @Bean
        TsfAsyncExecutorWrapper last() {
            // The orders put broken first, chosen second and last third. The test expects chosen
            // to be used after broken throws, and last never to be asked.
            return new Wrapper("last", TsfSortable.LOWEST_ORDER);
        }

        @Bean
        TsfAsyncExecutorWrapper chosen() {
            return new Wrapper("chosen", 1);
        }

        @Bean
        TsfAsyncExecutorWrapper broken() {
            return new Wrapper("broken", TsfSortable.HIGHEST_ORDER);
        }
    }

    @Configuration
    static class OwnAsyncConfigurer implements AsyncConfigurer {
        @Override
        public Executor getAsyncExecutor() {
            // The executor is not a bean, so initialize() must be called here; without it the pool
            // is never created.
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setThreadNamePrefix("own-async-");
            executor.initialize();
            return executor;
        }
    }

    @Configuration
    static class BeanExecutorConfigurer implements AsyncConfigurer {
        @Bean
        ThreadPoolTaskExecutor appExecutor() {
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setThreadNamePrefix("app-bean-");
            return executor;
        }

        @Override
        public Executor getAsyncExecutor() {
            return appExecutor();
        }
    }

    /**
     * Only the exception handler is overridden, so getAsyncExecutor keeps its default. The test
     * expects Spring's SimpleAsyncTaskExecutor threads to run the task.
     */
    @Configuration
    static class ExceptionHandlerOnly implements AsyncConfigurer {
        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            return new SimpleAsyncUncaughtExceptionHandler();
        }
    }

    @BeforeEach
    void callerContext() {
        calls.clear();
        TsfCoreContext context = new TsfCoreContext();
        // A plain tag with no control flag; the async tests expect its key to be visible on the
        // worker thread.
        context.setTags(Arrays.asList(new Tag("user", "alice")));
        TsfCoreContextHolder.set(context);
    }

    @Test
    void asyncMethodsSeeTheCallersTagsThroughTheFirstWorkingWrapper() {
        runner.withUserConfiguration(App.class, Wrappers.class).run(context -> {
            assertTrue(context.getBean(Service.class).tags().get().startsWith("user@"));
            assertEquals(Arrays.asList("broken", "chosen", "ran:chosen"), calls);
        });
    }

    @Test
    void anAppsOwnAsyncConfigurerIsWrapped() {
        runner.withUserConfiguration(App.class, OwnAsyncConfigurer.class).run(context -> {
            assertTrue(context.getBean(AsyncConfigurer.class) instanceof OwnAsyncConfigurer);
            assertTrue(context.getBean(Service.class).tags().get().startsWith("user@own-async-"));
        });
    }

    @Test
    void anAppsConfigurerThatDeclaresItsExecutorAsABeanStartsAndIsWrapped() {
        runner.withUserConfiguration(App.class, BeanExecutorConfigurer.class).run(context -> {
            assertEquals("app-bean-", context.getBean("appExecutor", ThreadPoolTaskExecutor.class).getThreadNamePrefix());
            assertTrue(context.getBean(Service.class).tags().get().startsWith("user@app-bean-"));
        });
    }

    @Test
    void anAppsConfigurerWithoutAnExecutorLeavesSpringsDefault() {
        runner.withUserConfiguration(App.class, ExceptionHandlerOnly.class).run(context -> {
            assertTrue(context.getBean(Service.class).tags().get().contains("@SimpleAsyncTaskExecutor-"));
        });
    }
}
