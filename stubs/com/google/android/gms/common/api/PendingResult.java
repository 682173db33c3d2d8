// Stand-in for Google Play services, which no registry here serves (see README). The stand-in's
// calls do their work when they are made, so the result is already there: await() returns it, and
// setResultCallback hands it to the callback on the main thread, as the real client does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns even when called on the main thread, where Play services' await throws
     * IllegalStateException.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
