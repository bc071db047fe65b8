/*
 * Small job pool of the A/V SDK: a ThreadPoolExecutor with the given core and maximum sizes and an
 * unbounded queue (so with 1,1 the jobs run one after another, in order, on one daemon thread).
 * submit returns the job's Future; the optional FutureListener is called on the pool thread once
 * the job is done.
 */
package com.vc.sdk.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    /** A unit of work run on a pool thread. */
    public interface Job<T> {
        T run(JobContext jc);
    }

    /** What the pool hands to a running job: the job's own pending result. */
    public interface JobContext {
    }

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    public ThreadPool(int corePoolSize, int maxPoolSize) {
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS
                , new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "vc-pool-" + COUNT.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        JobCall<T> call = new JobCall<T>(job);
        Worker<T> w = new Worker<T>(call, listener);
        call.context = w;
        executor.execute(w);
        return w;
    }

    private static class Worker<T> extends FutureTask<T> implements JobContext {
        private final FutureListener<T> listener;

        Worker(Callable<T> call, FutureListener<T> listener) {
            super(call);
            this.listener = listener;
        }

        @Override
        protected void done() {
            if (listener != null)
                listener.onFutureDone(this);
        }
    }

    private static class JobCall<T> implements Callable<T> {
        private final Job<T> job;
        private JobContext context;

        JobCall(Job<T> job) {
            this.job = job;
        }

        @Override
        public T call() {
            return job.run(context);
        }
    }
}
