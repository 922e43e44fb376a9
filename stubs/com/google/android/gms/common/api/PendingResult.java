// Stand-in for the Play services PendingResult: the stand-ins work synchronously, so await() hands back the result at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
