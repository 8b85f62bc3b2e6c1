/*
 * Represents an SDK error as an integer code, a description and an optional cause, with factories
 * that turn exceptions and OAuth error responses into codes. Codes mix HTTP statuses with
 * SDK-specific values above 10000, and several factory paths take codes from ErrorMap rather than
 * the constants here.
 */
package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;

public class RalnevanError {

    // error codes
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int PERMISSION_DENIED = 403;
    public static final int NOT_FOUND = 404;
    public static final int GENERIC_ERROR = 500;
    public static final int NETWORK_UNAVAILABLE = 10002;
    public static final int INVALID_DATA = 10004;
    public static final int SERVER_UNEXPECTED_RESPONSE = 10010;
    public static final int ILLEGAL_STATE = 10012;

    private String description;
    private int code;
    private Throwable cause;

    /**
     * Leaves code at 0 and description and cause null.
     */
    public RalnevanError() {}

    public RalnevanError(int code, String description) {
        this(code, description, null);
    }

    public RalnevanError(int code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.cause = cause;
    }

    /**
     * No cause is set here, so getCause returns null.
     */
    public RalnevanError(ErrorMap errorMap) {
        this.code = errorMap.getCode();
        this.description = errorMap.getDescription();
    }

    public RalnevanError(ErrorMap errorMap,Throwable cause) {
        this.code = errorMap.getCode();
        this.description = errorMap.getDescription();
        this.cause = cause;
    }


    public static RalnevanError fromThrowable(Throwable t) {
        int code = GENERIC_ERROR;

        // The first matching type wins; any other Throwable keeps GENERIC_ERROR, 500.
        if (t instanceof IllegalArgumentException) {
            code = ErrorMap.BAD_REQUEST.getCode();
        } else if (t instanceof IllegalStateException) {
            code = ErrorMap.ILLEGAL_STATE.getCode();
        } else if (t instanceof JSONException) {
            code = ErrorMap.INVALID_DATA.getCode();
        } else if (t instanceof HttpResponseException) {
            // The HTTP status of the failed response becomes the error code directly, such as 404.
            HttpResponseException httpException = (HttpResponseException) (t);
            code = httpException.getStatusCode();
        }

        // The description is the throwable's toString, normally its class name and message.
        return new RalnevanError(code, t.toString(), t);
    }

    public static RalnevanError fromErrorResponse(OAuthError errorResponse) {
        int code = GENERIC_ERROR;
        String sysErrStr = "system_error";
        String inVaildReqErrStr = "invalid_request";
        String errorString = errorResponse.getError();

        // Any error string other than system_error or invalid_request, including null, keeps code
        // 500.
        if (sysErrStr.equals(errorString)) {
            code = ErrorMap.SERVER_ERROR.getCode();
        } else if (inVaildReqErrStr.equals(errorString)) {
            code = ErrorMap.BAD_REQUEST.getCode();
        }

        // Joins error and description with a colon, e.g. "invalid_request:missing scope".
        String errorDescription = errorResponse.getError() + ":" + errorResponse.getErrorDescription();
        return new RalnevanError(code, errorDescription);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Formats as code and description joined by a colon, e.g. "404:Not Found".
        return Integer.toString(getCode()) + ":" + getDescription();
    }
}
