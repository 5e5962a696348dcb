package com.bririzo.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs jobs one at a time on a background thread, in the order they were enqueued. onPreExecute
 * and onPostExecute run on the UI thread; a cleared job gets no onPostExecute.
 */
public class CPDFWorker {

    private static final String TAG = "CPDFWorker";

    /**
     * A unit of background work with UI-thread callbacks before and after it.
     */
    public static abstract class Job<T> {
        private volatile boolean cancelled;
        private Future<?> future;

        public abstract T doInBackground();

        public void onPreExecute() {
        }

        public void onPostExecute(T result) {
        }
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Jobs enqueued and not yet finished or cleared.
     */
    private final Set<Job<?>> pending = new LinkedHashSet<>();

    /**
     * Enqueuing a job that is still pending clears its earlier run first.
     */
    public void enqueue(Job<?> job) {
        if (job == null) {
            return;
        }
        clear(job);
        job.cancelled = false;
        synchronized (pending) {
            pending.add(job);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start(job);
        } else {
            mainHandler.post(() -> {
                if (!job.cancelled) {
                    start(job);
                }
            });
        }
    }

    private <T> void start(Job<T> job) {
        job.onPreExecute();
        synchronized (pending) {
            if (job.cancelled) {
                return;
            }
            job.future = executor.submit(() -> run(job));
        }
    }

    private <T> void run(Job<T> job) {
        if (job.cancelled) {
            return;
        }
        T result;
        try {
            result = job.doInBackground();
        } catch (RuntimeException e) {
            Log.e(TAG, "job failed", e);
            finish(job);
            return;
        }
        mainHandler.post(() -> {
            if (job.cancelled) {
                return;
            }
            finish(job);
            job.onPostExecute(result);
        });
    }

    private void finish(Job<?> job) {
        synchronized (pending) {
            pending.remove(job);
            job.future = null;
        }
    }

    /**
     * Cancels one job: it is dropped if still queued, and a running one keeps running but its
     * result is discarded. Null is ignored.
     */
    public void clear(Job<?> job) {
        if (job == null) {
            return;
        }
        synchronized (pending) {
            job.cancelled = true;
            if (job.future != null) {
                job.future.cancel(false);
                job.future = null;
            }
            pending.remove(job);
        }
    }

    /**
     * Cancels every pending job.
     */
    public void clearAll() {
        List<Job<?>> jobs;
        synchronized (pending) {
            jobs = new ArrayList<>(pending);
        }
        for (Job<?> job : jobs) {
            clear(job);
        }
    }
}
