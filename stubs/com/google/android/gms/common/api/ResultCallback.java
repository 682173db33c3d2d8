// Stand-in for Google Play services, which no registry here serves (see README): receives the
// result of a PendingResult on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
