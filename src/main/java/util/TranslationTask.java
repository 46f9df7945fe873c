package util;

import android.os.Handler;
import android.os.Looper;

/**
 * A translation that runs its {@link #run()} on a worker thread. The callbacks come on the main
 * thread: {@link #onStart()} before run() starts (it resets the screen for a new result), and
 * {@link #onFinish()} after run() has posted its results (it shows them as complete). A cancelled
 * task gets no onFinish().
 */
public abstract class TranslationTask implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * cancel() and the reads can run on different threads.
     */
    private volatile boolean cancelled;

    public abstract void onStart();

    public abstract void onFinish();

    /** Call on the main thread. */
    public void start() {
        onStart();
        new Thread(() -> {
            run();
            MAIN.post(() -> {
                // The check happens on the main thread at delivery, so a cancel() after run() has
                // ended still suppresses onFinish().
                if (!cancelled) onFinish();
            });
        }, "translation").start();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
