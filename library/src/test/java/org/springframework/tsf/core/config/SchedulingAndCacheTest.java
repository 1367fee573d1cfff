/*
 * Boots a full non-web context and checks that plain @Scheduled and @TsfScheduled methods run on
 * separate pools and start each run with an empty TSF context. Each task run records its thread
 * name and then leaves a tag behind, so a later run on the same thread that still sees a tag is
 * recorded in leftovers. The file also checks that FileCacheClient saves JSON immediately or later
 * and loads it back, and that TsfNetUtils tells an open port from a closed one.
 */
package org.springframework.tsf.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.cache.FileCacheClient;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TsfNetUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
@DirtiesContext
class SchedulingAndCacheTest {

    static final List<String> springThreads = new CopyOnWriteArrayList<>();

    static final List<String> tsfThreads = new CopyOnWriteArrayList<>();

    /**
     * Thread names of runs that started with a non-empty tag list; the test expects none.
     */
    static final List<String> leftovers = new CopyOnWriteArrayList<>();

    @Autowired
    @Qualifier("defaultScheduleTaskExecutor")
    ScheduledThreadPoolExecutor springScheduler;

    @Autowired
    FileCacheClient fileCacheClient;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Tasks tasks() {
            return new Tasks();
        }
    }

    static class Tasks {
        @Scheduled(fixedDelay = 10)
        public void springTask() {
            run(springThreads);
        }

        @TsfScheduled(fixedRate = 10, initialDelay = 10)
        public void tsfTask() {
            run(tsfThreads);
        }

        private static void run(List<String> threads) {
            threads.add(Thread.currentThread().getName());
            // Assumes the holder never returns null at the start of a run; any tag here can only
            // have been left by an earlier run on this thread.
            if (!TsfCoreContextHolder.get().getTags().isEmpty()) {
                leftovers.add(Thread.currentThread().getName());
            }
            TsfCoreContext context = new TsfCoreContext();
            context.setTags(Arrays.asList(new Tag("left", "over")));
            // Deliberately leaves a tag so the next run on this thread shows whether the context
            // was cleared in between.
            TsfCoreContextHolder.set(context);
        }
    }

    @Test
    void scheduledMethodsRunOnTheirOwnPoolsWithAClearedContext() throws Exception {
        // Waits up to about 5 seconds for at least 30 runs of each task, so pooled threads are
        // likely to be reused and leftovers would show.
        for (int i = 0; i < 100 && (springThreads.size() < 30 || tsfThreads.size() < 30); i++) {
            Thread.sleep(50);
        }
        assertTrue(springThreads.size() >= 30 && tsfThreads.size() >= 30);
        // Expects the plain @Scheduled runs to be counted by the executor bean named
        // defaultScheduleTaskExecutor.
        assertTrue(springScheduler.getCompletedTaskCount() > 0);
        assertTrue(springThreads.stream().noneMatch(name -> name.startsWith("schedule-")));
        // TSF-scheduled runs are expected only on threads named schedule- followed by digits, and
        // the plain runs on none of them.
        assertTrue(tsfThreads.stream().allMatch(name -> name.matches("schedule-\\d+")));
        assertEquals(Collections.emptyList(), leftovers);
    }

    @Test
    void fileCacheSavesJsonAndLoadsItBack(@TempDir Path dir) throws Exception {
        Map<String, Object> data = Collections.singletonMap("rules", Arrays.asList("rule-1"));
        // The subdirectories do not exist yet, so saveCache is expected to create parent
        // directories.
        String now = new File(dir.toFile(), "now/cache.json").getPath();
        String later = new File(dir.toFile(), "later/cache.json").getPath();

        fileCacheClient.saveCache(now, data, false);
        // The true flag is expected to save later rather than at once, which is why this file is
        // polled below while the other is read straight away.
        fileCacheClient.saveCache(later, data, true);

        assertEquals(data, fileCacheClient.loadCacheJson(now, Map.class));
        for (int i = 0; i < 100 && fileCacheClient.loadCacheJson(later, Map.class) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(data, fileCacheClient.loadCacheJson(later, Map.class));
        // A file that was never written is expected to load as null rather than throw.
        assertNull(fileCacheClient.loadCacheJson(new File(dir.toFile(), "missing.json").getPath(), Map.class));
    }

    @Test
    void connectivityCheckTellsAListeningPortFromAClosedOne() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // While the socket is open the port is listening; the try block then closes it, so the
            // same port should test as unreachable.
            assertTrue(TsfNetUtils.testConnectivity("127.0.0.1", socket.getLocalPort(), 1000));
            closedPort = socket.getLocalPort();
        }
        assertFalse(TsfNetUtils.testConnectivity("127.0.0.1", closedPort, 1000));
    }
}
