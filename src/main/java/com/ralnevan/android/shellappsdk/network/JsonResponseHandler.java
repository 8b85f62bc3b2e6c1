/*
 * Base HTTP response handler that parses a response body as JSON and routes it either to
 * overridable object and array hooks or to one abstract onError sink. A successful body is first
 * checked for error markers in three shapes: success false, an error field, or an Error object.
 * Parse failures and transport failures become SERVER_ERROR or NETWORK_UNAVAILABLE errors. The
 * default object and array hooks themselves report INVALID_DATA, so a subclass must override the
 * hook it expects, or every such response ends in onError.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.util.IFinishableReponseHandler;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;

import jp.obtarel.android.http.HttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler extends HttpResponseHandler {

    private Object result;

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);

        Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");

        try {
            // parseJson may also return a bare string, number, boolean or JSONObject.NULL; these
            // match neither branch below, so no hook and no onError is called for them.
            Object jsonResponse = parseJson(response);
            if (jsonResponse instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) jsonResponse;
                if (isErrorResponse(jsonObject)) {
                    if (jsonObject.has("error")) {
                        // A non-numeric error value falls back to the SERVER_ERROR code. For
                        // example, {"error":401,"error_msg":"denied"} gives code 401 and message
                        // denied. A missing error_msg throws JSONException, which the catch below
                        // reports as SERVER_ERROR.
                        int code = jsonObject.optInt("error", ErrorMap.SERVER_ERROR.getCode());
                        String msg = jsonObject.getString("error_msg");
                        this.onError(new RalnevanError(code, msg), jsonObject);
                    } else if (jsonObject.has("Error")) {
                        JSONObject error = jsonObject.getJSONObject("Error");
                        // Code is read as a string and parsed, so
                        // {"Error":{"Code":"403","Message":"m"}} gives 403; the catch below covers
                        // only JSONException, so a NumberFormatException from a non-numeric code
                        // is not handled here.
                        int code = Integer.parseInt(error.getString("Code"));
                        String msg = error.getString("Message");
                        this.onError(new RalnevanError(code, msg), jsonObject);
                    } else {
                        // Reached when an error marker exists but neither field names it, as with
                        // {"success":false}; the whole object text becomes the message with code
                        // 0.
                        this.onError(new RalnevanError(0, jsonObject.toString()), jsonObject);
                    }
                } else {
                    this.onObjectResponse(jsonObject);
                }
            } else if (jsonResponse instanceof JSONArray) {
                this.onArrayResponse((JSONArray) jsonResponse);
            }
        } catch (JSONException e) {
            Logger.error("RalnevanJsonHttpResponseHandler",
                    "fail to parse the response to JSON Object from the server response: " + response);
            // An empty object is passed rather than null, so onError always receives a non-null
            // response on this path.
            this.onError(new RalnevanError(ErrorMap.SERVER_ERROR, e), new JSONObject());
        }
    }

    /**
     * The default treats any object as unexpected; subclasses that expect objects override this,
     * as the JSON-RPC wrapper in OAuthHttpClient does.
     */
    public void onObjectResponse(JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException(
                "Unexpectedly received an object response")), response);
    }

    public void onArrayResponse(JSONArray response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
            // The array is wrapped under an array key so onError can still see it; if building
            // that wrapper throws, an empty object is passed instead.
            this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException(
                    "Unexpectedly received an object response")), new JSONObject().put("array", response));
        } catch (JSONException e) {
            this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException(
                    "Unexpectedly received an object response")), new JSONObject());
        }
    }

    /**
     * Reads a JSON-RPC style {"error":{"code":c,"message":m}}, maps c to an HTTP-like status, and
     * always reports with a null response. When there is no error object, the code stays 0 and the
     * message null.
     */
    public void handleErrorObject(JSONObject errorResponse) {
        // For a null input, only a debug log is written; onError is not called, so the caller gets
        // no error signal for it.
        if (errorResponse == null) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "response is null");
            return;
        }

        JSONObject errorJson = errorResponse.optJSONObject("error");
        String message = null;
        int code = 0;
        if (errorJson != null) {
            code = errorJson.optInt("code");
            message = errorJson.optString("message");
            code = mapErrorCode(code);
        }

        // The mapped code is used only when an error object was found; otherwise 0 passes through
        // unmapped.
        this.onError(new RalnevanError(code, message), null);
    }

    @Override
    public void onFailure(Throwable e, String responseBody) {
        super.onFailure(e, responseBody);
        Logger.warn("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + responseBody, e);
        // A body means the server answered, so it is reported as SERVER_ERROR, with the parsed
        // object when the body is a JSON object. A null body is treated as no network, with the
        // throwable kept as the cause.
        if (null != responseBody) {
            try {
                Object response = parseJson(responseBody);
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    this.onError(new RalnevanError(ErrorMap.SERVER_ERROR), jsonObject);
                } else {
                    this.onError(new RalnevanError(ErrorMap.SERVER_ERROR), new JSONObject());
                }
            } catch (JSONException ee) {
                Logger.error("RalnevanJsonHttpResponseHandler",
                        "fail to parse the response to JSON Object from the server response: " + responseBody);
                this.onError(new RalnevanError(ErrorMap.SERVER_ERROR, ee), new JSONObject());
            }
        } else {
            this.onError(new RalnevanError(ErrorMap.NETWORK_UNAVAILABLE, e), new JSONObject());
        }
    }

    @Override
    public void onFinish() {
        // Only forwards when result is an IFinishableReponseHandler; the base HttpResponseHandler
        // onFinish is not called from this override.
        if (result instanceof IFinishableReponseHandler) {
            ((IFinishableReponseHandler) result).onFinish();
        }
    }

    private boolean isErrorResponse(JSONObject jsonObject) {
        try {
            // Checks run in order, so success alone decides when present:
            // {"success":true,"error":1} counts as success.
            if (jsonObject.has("success")) {
                return !jsonObject.getBoolean("success");
            } else if (jsonObject.has("error")) {
                // Any numeric error counts, even 0. Otherwise getBoolean accepts a boolean or the
                // strings true or false; an object or other value throws and the catch returns
                // false, so {"error":{...}} is not an error here.
                return jsonObject.opt("error") instanceof Number || jsonObject.getBoolean("error");
            } else if (jsonObject.has("Error")) {
                return true;
            }
        } catch (JSONException e) {
            // suppress error, default false
            return false;
        }
        return false;
    }

    protected Object parseJson(String response) throws JSONException {
        try {
            // nextValue reads only the first JSON value, so text after it is not checked.
            JSONTokener tokener = new JSONTokener(response);

            // Any NullPointerException, such as one from a null response, is rethrown as
            // JSONException, so callers handle both through a single catch.
            return tokener.nextValue();
        } catch (NullPointerException e) {
            // Translate into a proper JSONException
            throw new JSONException("Failed to parse JSON: " + response);
        }
    }

    /**
     * Positive codes pass through as HTTP status, -32603 maps to 500, every other negative code
     * maps to 400, and 0 maps to 200; for example 404 stays 404 and -32601 becomes 400.
     */
    private int mapErrorCode(int code) {
        /** If code > 0 , it is HTTP error code */
        if (code > 0) {
            return code;
        } else if (code < 0) {
            /** If code < 0 , it is JsonRPC error code , mapped into HTTP error code */
            if (code == -32603) {
                return 500;
            } else {
                return 400;
            }
        }
        /** code == 0 */
        else {
            return 200;
        }
    }

    public abstract void onError(RalnevanError e, JSONObject response);
}
