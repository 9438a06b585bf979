/* Stand-in for Google Play services' Task: a result that completes once, on the main thread. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();
    boolean complete;
    T result;

    /** Completes the task; its listeners run on the main thread. */
    public void setResult(T value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            result = value;
            complete = true;
            for (OnSuccessListener<? super T> listener : listeners) listener.onSuccess(value);
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (complete) listener.onSuccess(result);
        else listeners.add(listener);
        return this;
    }
}
