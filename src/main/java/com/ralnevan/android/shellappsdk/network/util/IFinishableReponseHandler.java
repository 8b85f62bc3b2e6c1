package com.ralnevan.android.shellappsdk.network.util;

/**
 * Interface used to handle the case when a response handler has finished
 * processing the response from the server.
 */
public interface IFinishableReponseHandler {
    /**
     * Handler to handle logic after handling the response from the server has
     * completed.
     */
    public void onFinish();
}
