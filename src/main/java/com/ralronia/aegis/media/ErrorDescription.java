package com.ralronia.aegis.media;

/**
 * Why an SDK call failed: the SDK's error code, a message and the HTTP status behind it (-1 when
 * no HTTP answer was involved).
 */
public class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        // For example "2001 HTTP 404 (HTTP 404)".
        return errorCode + " " + errorMsg + " (HTTP " + httpStatusCode + ")";
    }
}
