/*
 * Runs submitted tasks on a fixed number of threads, queueing the rest without bound; clear
 * empties that queue and leaves running tasks alone.
 */
package selsavan.reader.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/** A fixed pool of worker threads. */
public class TaskQueue {
    private final ExecutorService pool;

    public TaskQueue(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    public void submit(Runnable task) {
        pool.submit(task);
    }

    /** Drops the tasks that have not started yet. */
    public void clear() {
        ((ThreadPoolExecutor) pool).getQueue().clear();
    }
}
