// Stand-in for Play Core, a Play Store service that is not rebuilt here. Its tasks complete at once.
package com.google.android.play.core.tasks;

public final class Task<ResultT> {

    public interface OnCompleteListener<ResultT> {
        void onComplete(Task<ResultT> task);
    }

    public interface OnSuccessListener<ResultT> {
        void onSuccess(ResultT result);
    }

    private final ResultT result;
    private final boolean successful;

    public Task(ResultT result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public ResultT getResult() {
        if (!successful) {
            throw new IllegalStateException("The task failed");
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        // The listener runs at once, inside this call; Play Core calls it later, on the main
        // thread.
        listener.onComplete(this);
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (successful) {
            listener.onSuccess(result);
        }
        return this;
    }
}
