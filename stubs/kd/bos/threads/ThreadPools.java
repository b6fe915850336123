// Stand-in for the host platform (not the real platform): thread pools that run each task at once in the calling thread,
// so that a run prints in a fixed order.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import com.google.common.util.concurrent.MoreExecutors;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }

    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return MoreExecutors.newDirectExecutorService();
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return MoreExecutors.newDirectExecutorService();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
