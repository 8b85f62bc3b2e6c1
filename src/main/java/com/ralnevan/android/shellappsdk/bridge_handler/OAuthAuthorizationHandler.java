/*
 * Runs OAuth authorization for the web side, picking one of three chained flows from the prompt
 * value and the stored session flags. With prompt "none", a single immediate request is made and
 * its outcome is returned. With prompt "consent", the handler either starts the full
 * login-and-connect flow, or first runs an immediate check that, depending on where the flags end
 * up, hands off to the login-and-connect flow or the connect flow. Each flow is a separate handler
 * given the same web view, parameters and callback. Each step starts the next from its success
 * callback, so the saved flags and session state carry progress between flows. An error at any
 * step ends the chain by answering the callback.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;
import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.requester.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.requester.ConnectRequester;
import com.ralnevan.android.shellappsdk.requester.ImmediateAuthorizationRequester;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.requester.SessionRequester;
import com.ralnevan.android.shellappsdk.requester.SessionTokenRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionFlags;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles OAuth authorization, choosing the flow by the prompt parameter and the session status.
 */
public class OAuthAuthorizationHandler extends SessionBridgeHandler {

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
            final BridgeCallback callback) {
        // Called first, because the code below reads the session and, in the chained flows, the
        // web view, params and callback back through the inherited getters.
        super.handle(webView, params, callback);

        // if ServerConfig is not filled, reject authorization process
        if (TextUtils.isEmpty(getSession().getServerConfig().getAuthorize())) {
            // Stops before any network or UI work when no authorize endpoint is configured.
            callback.onResult(RalnevanUtils.createErrorObject("internal_error", "ServerConfig is not prepared"));
            return;
        }

        // determine flow by prompt parameter
        final String prompt = params.optString("prompt", null);
        // A missing prompt yields null, which matches neither branch and ends in the
        // invalid-prompt error, for example "invalid prompt value = null". The comparison is
        // case-sensitive, so "None" is rejected too.
        if ("none".equals(prompt)) {
            // immediate flow
            new ImmediateFlow(false).handle(webView, params, callback);
        } else if ("consent".equals(prompt)) {
            // In the consent case the stored flags decide where to start. A session that is logged
            // in, whether connected or not, is first checked with a chaining immediate request
            // rather than sent straight to a login or connect page.
            final SessionFlags flags = getSession().getFlags();
            // consent flow
            if (!flags.isLoggedIn() && !flags.isConnected()) {
                // login and connect flow (process when not logged in and connected)
                Logger.debug("OAuthAuthorizationWithBrowserProcess", "login = false, connected = false, so invoke LoginAndConnectFlow");
                // With neither flag set, the full login, consent and session sequence starts
                // directly, with no immediate request first.
                new LoginAndConnectFlow().handle(webView, params, callback);
            } else if (flags.isLoggedIn() && !flags.isConnected()) {
                // connect flow (process when logged in but not connected)
                // at first invokes ImmediateFlow to check login status
                Logger.debug("OAuthAuthorizationWithBrowserProcess", "login = true, connected = false, so at first invoke ImmediateFlow to check login status");
                // Passing true lets ImmediateFlow continue into ConnectFlow or LoginAndConnectFlow
                // once the server's answer has updated the flags.
                new ImmediateFlow(true).handle(webView, params, callback);
            } else if (flags.isLoggedIn() && flags.isConnected()) {
                // already connected process (checks login status at server)
                Logger.debug("OAuthAuthorizationWithBrowserProcess", "login = true, connected = true, so invoke ImmediateFlow");
                // Same chaining immediate flow as the branch above. If the server confirms the
                // session, finishOrRetry finds both flags set and answers with the immediate
                // result without opening any page.
                new ImmediateFlow(true).handle(webView, params, callback);
            } else {
                // impossible case but we must return some value
                callback.onResult(RalnevanUtils.createErrorObject("internal_error", "unexpected status"));
            }
        } else {
            // callback error (invalid prompt value)
            callback.onResult(RalnevanUtils.createErrorObject("internal_error", "invalid prompt value = " + prompt));
        }
    }

    /**
     * Login and Connect Flow.
     */
    private class LoginAndConnectFlow extends SessionBridgeHandler {

        /**
         * Key id from the session token response; it is sent with the consent request and again
         * inside the session JWT.
         */
        private String loginToken;

        /**
         * Key from the same session token response; it is used only to build the session JWT in
         * requestTokens.
         */
        private String loginSecret;

        /**
         * ID token from the consent result, later passed into the session JWT.
         */
        private String connectToken;

        /**
         * Consent result parameters, held until finishAuthorization returns them with
         * session_state added.
         */
        private Map<String, String> authParams;

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params, final BridgeCallback callback) {
            super.handle(webView, params, callback);
            // Starts the chain requestLogin, requestConsent, requestTokens, finishAuthorization.
            // Each step is started only from the previous step's success callback, and any error
            // or failure ends the chain by answering the callback.
            requestLogin();
        }

        private void requestLogin() {
            // The session token comes first because both values it returns are needed by the two
            // later requests.
            new SessionTokenRequester(getRalnevanContext(), getSession()).requestSessionToken(
                    new SessionTokenRequester.SessionTokenJwt(getRalnevanContext(), getSession()),
                    new SessionTokenRequester.SessionTokenCallback() {
                        @Override
                        public void onSuccess(final SessionTokenRequester.SessionToken result) {
                            loginToken = result.getKid();
                            loginSecret = result.getKey();
                            requestConsent();
                        }

                        @Override
                        public void onOAuthError(final OAuthError error) {
                            // Unlike consent errors, which pass on all their parameters, token
                            // errors are reduced to just the error and its description.
                            getCallback().onResult(RalnevanUtils.createErrorObject(error.getError(), error.getErrorDescription()));
                        }

                        @Override
                        public void onFailure(final Throwable e) {
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
        }

        private void requestConsent() {
            // The consent page is opened from an Activity, so a web view created with another kind
            // of context fails here with ClassCastException.
            final Activity activity = (Activity) getWebView().getContext();
            new AuthorizationConsentRequester(getRalnevanContext(), getSession()).openConsentPage(activity,
                    AuthorizationConsentRequester.AuthorizationRequest.create(getRalnevanContext(), getParams(), loginToken),
                    new AuthorizationConsentRequester.AuthorizationConsentListener() {
                        @Override
                        public void onSuccess(final AuthorizationConsentRequester.AuthorizationResult result) {
                            authParams = result.getParameters();
                            connectToken = result.getIdToken();

                            // The access token and session state are saved before the session
                            // request, so they persist even if that later request fails.
                            final RalnevanSession session = getSession();
                            // at the end, Bearer Token is saved.
                            session.setAccessToken(result.getAccessToken());
                            session.setSessionState(result.getSessionState());

                            session.save();

                            // Sync first, then enable. The same two calls, in the same order,
                            // follow every successful token save in this file.
                            LoginUtils.syncRemoteNotifications(getRalnevanContext(), getSession());
                            LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                            requestTokens();
                        }

                        @Override
                        public void onError(final OAuthError error) {
                            final JSONObject result = RalnevanUtils.toJsonObject(error.getParameters());
                            getCallback().onResult(result);
                        }

                        @Override
                        public void onFailure(final Throwable e) {
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
        }

        private void requestTokens() {
            // Exchanges the three values gathered above for a session. The login token and secret
            // from requestLogin and the ID token from consent must all be set by this point.
            new SessionRequester(getRalnevanContext(), getSession()).requestSession(
                    new SessionRequester.SessionJwt(
                            getRalnevanContext(), getSession(), loginToken, loginSecret, connectToken),
                    new SessionRequester.SessionCallback() {
                        @Override
                        public void onSuccess(final SessionRequester.SessionInfo result) {
                            // This replaces the session state saved at consent with the one from
                            // the session response, and records the subject as the user id, which
                            // ImmediateFlow later checks for null.
                            final RalnevanSession session = getSession();
                            // at the end, Session Cookie is saved.
                            session.setSessionState(result.getSessionState());
                            session.setUserId(result.getSubject());

                            session.save();

                            // Cookies are added through both CookieUtils paths, the second one
                            // into the context's persistent cookie store, using the same session
                            // URL for each.
                            CookieUtils.addCookies(result.getSessionUrl(), result.getCookies());
                            CookieUtils.addCookiesToStore(result.getSessionUrl(), result.getCookies(), getRalnevanContext().getCookieStore());
                            finishAuthorization();
                        }

                        @Override
                        public void onOAuthError(final OAuthError error) {
                            getCallback().onResult(RalnevanUtils.createErrorObject(error.getError(), error.getErrorDescription()));
                        }

                        @Override
                        public void onFailure(final Throwable e) {
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
        }

        private void finishAuthorization() {
            // check orphan receipts at user's authorization complete.
            LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());

            // Both flags are set only here, at the very end, so a failure in any earlier step
            // leaves the flags as they were before this flow began.
            final RalnevanSession session = getSession();
            session.getFlags().setStatus(true, true);
            session.save();

            final JSONObject result = RalnevanUtils.toJsonObject(authParams);
            // JSONObject.put throws only for a null key or a non-finite number, and neither is
            // possible with a literal key and a String value.
            try {
                // Added on top of the consent parameters; if they already carry a session_state
                // key, it is overwritten with the value saved from the session response.
                result.put("session_state", session.getSessionState());
            } catch (final JSONException e) {
                // won't happen
                throw new RuntimeException(e);
            }

            getCallback().onResult(result);
        }
    }

    /**
     * Connect Flow.
     */
    private class ConnectFlow extends SessionBridgeHandler {

        /**
         * Connect result parameters, returned unchanged by completeConsent; unlike in the
         * login-and-connect flow, no session_state is added.
         */
        private Map<String, String> authParams;

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params, final BridgeCallback callback) {
            super.handle(webView, params, callback);
            requestConnection();
        }

        /**
         * Reached when the flags say logged in but not connected. No session token or session
         * request is made here, so the user id and cookies are left as they are.
         */
        public void requestConnection() {
            final Activity activity = (Activity) getWebView().getContext();

            final ConnectRequester requester = new ConnectRequester(getRalnevanContext(), getSession());
            requester.openConnectDialog(activity,
                    ConnectRequester.ConnectRequest.create(getRalnevanContext(), getParams()),
                    new ConnectRequester.ConnectListener() {
                        @Override
                        public void onSuccess(final ConnectRequester.ConnectResult result) {
                            authParams = result.getParameters();
                            final RalnevanSession session = getSession();
                            // at the end, Bearer Token is saved.
                            session.setAccessToken(result.getAccessToken());
                            session.setSessionState(result.getSessionState());
                            session.save();

                            LoginUtils.syncRemoteNotifications(getRalnevanContext(), getSession());
                            LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                            // completeConsent is called only here, after the token has been saved,
                            // so the connected flag is only ever set together with a saved token.
                            completeConsent();
                        }

                        @Override
                        public void onError(final OAuthError error) {
                            final JSONObject result = RalnevanUtils.toJsonObject(error.getParameters());
                            getCallback().onResult(result);
                        }

                        @Override
                        public void onFailure(final Throwable e) {
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
        }

        /**
         * Sets only the connected flag and leaves the logged-in flag as it was, which on this path
         * is already true.
         */
        private void completeConsent() {
            // mark connected in SessionFlags.
            getSession().getFlags().setConnected(true);
            getSession().save();

            final JSONObject result = RalnevanUtils.toJsonObject(authParams);
            getCallback().onResult(result);
        }
    }

    /**
     * Immediate Flow.
     */
    private class ImmediateFlow extends SessionBridgeHandler {

        /**
         * When true, the outcome of the immediate request decides whether to continue into another
         * flow; when false, that outcome is returned as it is.
         */
        private boolean immediate;

        public ImmediateFlow(final boolean immediateFlag) {
            this.immediate = immediateFlag;
        }

        @Override
        public void handle(final JSBridgingWebView webView, final JSONObject params, final BridgeCallback callback) {
            super.handle(webView, params, callback);
            requestImmediate();
        }

        private void requestImmediate() {
            // Every outcome except onFailure goes through finishOrRetry, so any chaining depends
            // on the flags as they stand after this callback has updated them.
            new ImmediateAuthorizationRequester(getRalnevanContext(),
                    getSession()).requestAuthorization(
                            ImmediateAuthorizationRequester.AuthorizationRequest.fromJson(getRalnevanContext(), getParams()),
                            new ImmediateAuthorizationRequester.ImmediateAuthorizationCallback() {
                                @Override
                                public void onSuccess(final ImmediateAuthorizationRequester.AuthorizationResult result) {
                                    // Both flags are set before the checks below. The
                                    // login_required paths then reset them to false through
                                    // handleError, so they stay true only when those checks pass.
                                    markAuthorized();

                                    final RalnevanSession session = getSession();

                                    // If session_state has changed, the session is cleared
                                    final String sessionState = session.getSessionState();
                                    // A null stored state skips the check. For example, a stored
                                    // "s1" against a response of "s2" clears the session, turns
                                    // the result into a login_required error and, with immediate
                                    // set to true, continues into LoginAndConnectFlow.
                                    if (sessionState != null && !sessionState.equals(result.getSessionState())) {
                                        Logger.debug("OAuthAuthorizationWithBrowserProcess", "session_state has changed, so clear session");
                                        LoginUtils.logout(getRalnevanContext(), session, true, new LoginUtils.CompletionCallback() {
                                            @Override
                                            public void onComplete() {
                                                // Wrapped in an OAuthError so that handleError sees
                                                // the login_required code and resets both flags
                                                // before finishOrRetry runs.
                                                final Map<String, String> params = RalnevanUtils.toMap(
                                                        RalnevanUtils.createErrorObject("login_required", "session_state has changed"));
                                                final OAuthError error = new OAuthError(params);
                                                handleError(error);
                                                finishOrRetry(params);
                                            }
                                        });
                                        // Without this return, the new token would be saved and
                                        // finishOrRetry would run a second time, besides the call
                                        // inside onComplete.
                                        return;
                                    }

                                    // if user have not yet logged in through browser login,
                                    // authorization request fails
                                    if (getSession().getUserId() == null) {
                                        // Same login_required handling as a changed session state,
                                        // but without logging out first; the token from this
                                        // response is not saved.
                                        Logger.warn("OAuthAuthorizationWithBrowserProcess",
                                                "Login was successful, but userId have not been persisted. In most case this is caused by app being killed during browser login.");
                                        final Map<String, String> params = RalnevanUtils.toMap(
                                                RalnevanUtils.createErrorObject("login_required", "userId is not set"));
                                        final OAuthError error = new OAuthError(params);
                                        handleError(error);
                                        finishOrRetry(params);
                                        return;
                                    }

                                    // Reached only when the state check passed and a user id
                                    // exists. The new access token and state are saved before
                                    // notifications and orphaned receipts are handled.
                                    session.setAccessToken(result.getAccessToken());
                                    session.setSessionState(result.getSessionState());
                                    session.save();

                                    LoginUtils.syncRemoteNotifications(getRalnevanContext(), getSession());
                                    LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                                    // check orphan receipts at user's authorization complete.
                                    LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());

                                    // With both flags now true, finishOrRetry answers with these
                                    // parameters even when immediate is true.
                                    finishOrRetry(result.getParameters());
                                }

                                @Override
                                public void onOAuthError(final OAuthError error) {
                                    // Error codes other than login_required and consent_required
                                    // leave the flags unchanged. With immediate set to true, the
                                    // next step is then chosen from the flags held before this
                                    // request.
                                    handleError(error);
                                    finishOrRetry(error.getParameters());
                                }

                                @Override
                                public void onFailure(final Throwable e) {
                                    // Transport or internal failures never chain into another
                                    // flow, whatever the immediate flag is.
                                    getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                                }
                            });
        }

        /**
         * The chained flows receive this handler's web view, params and callback, so their result
         * reaches the original caller. The result map here is used only when no further flow is
         * started.
         */
        private void finishOrRetry(final Map<String, String> result) {
            if (immediate) {
                // proceed the consecutive flow depending on current session status
                final SessionFlags flags = getSession().getFlags();
                // Example: consent_required from the server makes handleError set (true, false),
                // so the second branch opens the connect dialog.
                if (!flags.isLoggedIn() && !flags.isConnected()) {
                    // before immediate flow, or
                    // at immediate flow, login required error occurred; so invoke login and connect flow
                    new LoginAndConnectFlow().handle(getWebView(), getParams(), getCallback());
                } else if (flags.isLoggedIn() && !flags.isConnected()) {
                    // before immediate flow, or
                    // at immediate flow, consent required error occurred, so invoke connect flow
                    new ConnectFlow().handle(getWebView(), getParams(), getCallback());
                } else {
                    // at immediate flow, no error occurred; so finish authorization process
                    getCallback().onResult(RalnevanUtils.toJsonObject(result));
                }
            } else {
                // immediate flag is false; don't proceed the flow any more
                getCallback().onResult(RalnevanUtils.toJsonObject(result));
            }
        }

        /**
         * Sets both flags to true. The handleError cases below show the argument order:
         * consent_required gives (true, false), meaning logged in but not connected.
         */
        private void markAuthorized() {
            getSession().getFlags().setStatus(true, true);
            getSession().save();
        }

        private void handleError(final OAuthError error) {
            final SessionFlags flags = getSession().getFlags();
            final String errorString = error.getError();
            // login_required clears both flags and consent_required clears only the connected
            // flag; any other code changes and saves nothing.
            if ("login_required".equals(errorString)) {
                flags.setStatus(false, false);
                getSession().save();
            } else if ("consent_required".equals(errorString)) {
                flags.setStatus(true, false);
                getSession().save();
            }
        }
    }
}
