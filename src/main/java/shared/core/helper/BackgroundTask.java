/*
 * Runs each task's work once on a shared cached thread pool and hands the result back on the main
 * looper. execute moves status from PENDING to RUNNING and calls before; a worker then computes
 * the result and posts it to a main-thread Handler, which calls after and sets FINISHED.
 * Cancelling only sets a flag, which is read after before, on the worker and again on the main
 * thread.
 */
package shared.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: before() runs on the calling thread, doInBackground() on a worker
 * thread, onProgressUpdate() and after() on the main thread. A task cancelled before its work
 * runs skips doInBackground() and after().
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    /**
     * Shared by every task; the test helpers cast it to ThreadPoolExecutor to count active
     * workers.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    public volatile TaskStatus status = TaskStatus.PENDING;
    public volatile boolean cancelled = false;

    public void before() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void after(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // Status never returns to PENDING, so a second execute throws even after a cancel or a
        // finished run.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        before();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A cancel that arrives while doInBackground runs does not stop it; only the call
                // to after is skipped.
                final Result result = cancelled ? null : doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            after(result);
                        }
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    /**
     * The interrupt flag is ignored and true is always returned.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public final TaskStatus getStatus() {
        return status;
    }
}
