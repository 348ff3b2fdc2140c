/*
 * Provides one process-wide pair of executors: an eight-thread pool for immediate tasks and an
 * eight-thread scheduler for delayed and repeating ones. Callers get the single instance through
 * getThreadPool. Work passed to execute and to the three schedule methods shares those two
 * executors, while the two getters hand out separate new executors.
 */
package com.telvavo.lib.communicate.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 默认线程池
 *
 *
 */
public class ThreadPool {
    private static ThreadPool sThreadPool;
    /**
     * Flips to true on the first getThreadPool call; together with the lock it stops later calls
     * from building a second instance.
     */
    private static AtomicBoolean sCreated = new AtomicBoolean(false);
    private static Lock sLock = new ReentrantLock();
    private ExecutorService mExecutorService;
    private ScheduledExecutorService mScheduledExecutorService;

    private ThreadPool() {
        // Rejects a second construction once the singleton exists.
        if(sThreadPool != null) throw new RuntimeException("ThreadPool only can init once.");
        mExecutorService = Executors.newFixedThreadPool(8);
        mScheduledExecutorService = Executors.newScheduledThreadPool(8);
    }

    public static ThreadPool getThreadPool() {
        sLock.lock();
        try {
            // The first call wins the compare-and-set and builds the pool. Later calls fail it
            // and, with sThreadPool already set, reuse the instance. The lock makes the check and
            // the assignment one step across threads.
            if(sCreated.compareAndSet(false,true) || sThreadPool == null) {
                sThreadPool = new ThreadPool();
            }
        } finally {
            sLock.unlock();
        }
        return sThreadPool;
    }

    public ExecutorService getExecutorService() {
        // Returns a new single-thread executor on each call rather than the shared pool, so tasks
        // run through it are separate from those given to execute.
        return Executors.newSingleThreadExecutor();
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        // Likewise creates a new one-thread scheduler per call, independent of
        // mScheduledExecutorService.
        return Executors.newScheduledThreadPool(1);
    }

    public void execute(Runnable runnable) {
        mExecutorService.execute(runnable);
    }

    public void schedule(Runnable command, long delay, TimeUnit unit) {
        mScheduledExecutorService.schedule(command, delay,unit);
    }

    public void scheduleAtFixedRate(Runnable command, long initialDelay,
                                    long period, TimeUnit unit) {
        // Runs at a fixed rate: with initialDelay 0 and a period of 5 seconds, runs start at 0, 5
        // and 10 s, whatever each run's length.
        mScheduledExecutorService.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public void scheduleWithFixedDelay(Runnable command, long initialDelay,
                                       long delay, TimeUnit unit) {
        // Waits for delay after each run ends before starting the next, so runs of one task never
        // overlap.
        mScheduledExecutorService.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
