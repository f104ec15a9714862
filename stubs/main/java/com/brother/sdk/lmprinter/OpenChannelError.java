/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

public class OpenChannelError {
    public enum ErrorCode { NoError, OpenStreamFailure }

    private final ErrorCode code;

    OpenChannelError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
