// Stand-in for Google Play services, which no registry here serves (see README): the outcome of a
// call, a success or a failure with its message.
package com.google.android.gms.common.api;

public final class Status {

    public static final Status SUCCESS = new Status(null);

    private final String message;

    public Status(String message) {
        this.message = message;
    }

    /**
     * Success here means a null message, while the real Status goes by its status code.
     */
    public boolean isSuccess() {
        return message == null;
    }

    public String getStatusMessage() {
        return message;
    }
}
