// Stand-in for Google Play services' Task: a result that completes once; its listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a one-shot result: setResult, setException or cancel completes it and a second completion
 * throws. Listeners added before or after completion are posted to the main looper, and each one
 * checks the outcome before it runs.
 */
public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public void setResult(TResult result) {
        finish(result, null, false);
    }

    public void setException(Exception exception) {
        finish(null, exception, false);
    }

    public void cancel() {
        finish(null, null, true);
    }

    private void finish(TResult result, Exception exception, boolean canceled) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            complete = true;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : run) post(listener);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // This stub wraps the failure in a plain RuntimeException, where Play services throws
        // RuntimeExecutionException.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenDone(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return whenDone(() -> {
            if (canceled) listener.onCanceled();
        });
    }

    private Task<TResult> whenDone(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    private static void post(Runnable listener) {
        new Handler(Looper.getMainLooper()).post(listener);
    }
}
