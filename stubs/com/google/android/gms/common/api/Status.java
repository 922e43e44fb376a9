// Stand-in for the Play services Status: a status code and message (0 = success).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0, null);
    private static final int INTERRUPTED = 14, CANCELED = 16;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Only 0 succeeds here; the real Status also counts negative codes as success.
     */
    public boolean isSuccess() { return statusCode == 0; }
    public boolean isInterrupted() { return statusCode == INTERRUPTED; }
    public boolean isCanceled() { return statusCode == CANCELED; }
    public int getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }

    @Override
    public Status getStatus() { return this; }
}
