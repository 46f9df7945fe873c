package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Part of the stand-ins: the asynchronous result that the on-device translator and the text
 * recognizer stand-ins return. The work runs on its own thread; g(listener) hears of success and
 * e(listener) of failure, on the main thread, also when added after the work has ended.
 */
public final class PendingResult<T> {
    public interface OnSuccess<T> {
        void onSuccess(T result);
    }

    public interface OnFailure {
        void onFailure(Exception e);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<OnSuccess<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailure> failureListeners = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception failure;

    private PendingResult() {
    }

    public static <T> PendingResult<T> run(Callable<T> work) {
        PendingResult<T> pending = new PendingResult<>();
        new Thread(() -> {
            try {
                pending.finish(work.call(), null);
            } catch (Exception e) {
                pending.finish(null, e);
            }
        }, "pending-result").start();
        return pending;
    }

    public synchronized PendingResult<T> g(OnSuccess<? super T> listener) {
        if (!done) successListeners.add(listener);
        else if (failure == null) MAIN.post(() -> listener.onSuccess(result));
        return this;
    }

    public synchronized PendingResult<T> e(OnFailure listener) {
        if (!done) failureListeners.add(listener);
        else if (failure != null) MAIN.post(() -> listener.onFailure(failure));
        return this;
    }

    private synchronized void finish(T value, Exception error) {
        done = true;
        result = value;
        failure = error;
        if (error == null) {
            for (OnSuccess<? super T> listener : successListeners) MAIN.post(() -> listener.onSuccess(value));
        } else {
            for (OnFailure listener : failureListeners) MAIN.post(() -> listener.onFailure(error));
        }
    }
}
