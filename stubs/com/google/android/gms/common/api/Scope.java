// Stand-in for Google Play services, which no registry here serves (see README): an OAuth scope
// that GoogleApiClient.Builder.addScope takes. Sign-in is plain here, so no scope is checked.
package com.google.android.gms.common.api;

public final class Scope {

    /**
     * The URI is dropped, unlike the real Scope, which keeps it.
     */
    public Scope(String scopeUri) {
    }
}
