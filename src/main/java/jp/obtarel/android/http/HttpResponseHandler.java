package jp.obtarel.android.http;

/**
 * Receives the result of an {@link HttpClient} request, on the main thread.
 * Override the callbacks you need; {@link #onFinish()} is called last in every case.
 */
public class HttpResponseHandler {

    /**
     * Called when the server answered with a 2xx status
     * @param content the response body
     */
    public void onSuccess(String content) {
    }

    /**
     * Called when the server answered with a 2xx status; calls {@link #onSuccess(String)} by default
     * @param content the response body
     * @param statusCode the status code of the response
     */
    public void onSuccessWithStatus(String content, int statusCode) {
        onSuccess(content);
    }

    /**
     * Called when the request failed
     * @param error an {@link jp.obtarel.android.http.util.HttpResponseException} for a non-2xx status,
     *   or the exception that stopped the request
     * @param content the response body, or null
     */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * Called when the request failed; calls {@link #onFailure(Throwable, String)} by default
     * @param error an {@link jp.obtarel.android.http.util.HttpResponseException} for a non-2xx status,
     *   or the exception that stopped the request
     * @param content the response body, or null
     * @param request the request that failed
     */
    public void onFailureWithRequest(Throwable error, String content, HttpRequest request) {
        onFailure(error, content);
    }

    /**
     * Called after the success or failure callback
     */
    public void onFinish() {
    }
}
