// Stand-in for Google Play services, which no registry here serves (see README): an OAuth scope
// that GoogleApiClient.Builder.addScope takes. Sign-in is plain here, so it only carries its name.
package com.google.android.gms.common.api;

public final class Scope {

    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
