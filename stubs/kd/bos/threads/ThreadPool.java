// Stand-in for the host platform (not the real platform): a pool that runs each task at once in the calling thread.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import com.google.common.util.concurrent.MoreExecutors;

public class ThreadPool {
    private final ExecutorService executor = MoreExecutors.newDirectExecutorService();

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
