/*
 * Runs easy registration for the web side. A session already marked logged in first tries an
 * immediate authorization and returns its result. If that attempt fails with an error that clears
 * the logged-in flag, or if the session was never logged in, it falls back to a chain: obtain a
 * session token, open the registration page, request the session, then mark both flags and return
 * the user info. The token, secret, ID token and user info are kept in fields of this handler
 * between those asynchronous steps.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;
import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.requester.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.requester.EasyRegistrationRequester;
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
 * Handles easy registration: immediate authorization when logged in, otherwise login, registration and session.
 */
public class OAuthEasyRegistrationHandler extends SessionBridgeHandler {

    /**
     * Key id from the session token; it is used for the registration page, the authorization
     * request and the session JWT.
     */
    private String loginToken;
    /**
     * Key from the session token; it is passed to the registration page and to the session JWT.
     */
    private String loginSecret;
    /**
     * ID token from the registration result, consumed by requestTokens.
     */
    private String connectToken;
    /**
     * Registration result parameters, returned with session_state added by finishRegistration.
     */
    private Map<String, String> userInfo;

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params, final BridgeCallback callback) {
        super.handle(webView, params, callback);

        // reject if ServerConfig is not prepared
        if (TextUtils.isEmpty(getSession().getServerConfig().getEasyRegistration())) {
            // Checked against the easy-registration endpoint, not the authorize endpoint used by
            // the authorization handler.
            callback.onResult(RalnevanUtils.createErrorObject("internal_error", "ServerConfig is not prepared"));
            return;
        }

        if (getSession().getFlags().isLoggedIn()) {
            // runs immediate authorization
            final ImmediateAuthorizationRequester requester =
                    new ImmediateAuthorizationRequester(getRalnevanContext(), getSession());
            requester.requestAuthorization(
                    ImmediateAuthorizationRequester.AuthorizationRequest.fromJson(getRalnevanContext(), getParams()),
                    new ImmediateAuthorizationRequester.ImmediateAuthorizationCallback() {
                        @Override
                        public void onSuccess(final ImmediateAuthorizationRequester.AuthorizationResult result) {
                            Logger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization success");
                            // On this path only the flags are updated and saved; the result
                            // parameters go back unchanged.
                            markAuthorized();
                            getCallback().onResult(RalnevanUtils.toJsonObject(result.getParameters()));
                        }

                        @Override
                        public void onOAuthError(final OAuthError error) {
                            Logger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization error");
                            // handleError may clear the logged-in flag. For example,
                            // login_required sets (false, false), so the check below sends the
                            // user into requestLogin instead of returning the error.
                            // consent_required or any other code keeps the user logged in and ends
                            // with the error.
                            handleError(error);
                            if (getSession().getFlags().isLoggedIn()) {
                                getCallback().onResult(RalnevanUtils.createErrorObject(error.getError(), error.getErrorDescription()));
                            } else {
                                requestLogin();
                            }
                        }

                        @Override
                        public void onFailure(final Throwable e) {
                            Logger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization exception");
                            // A failure here is returned directly and does not fall back to
                            // registration.
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
        } else {
            // Never logged in: skip the immediate request and start the token, registration and
            // session chain.
            requestLogin();
        }
    }

    private void requestLogin() {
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
                        getCallback().onResult(RalnevanUtils.createErrorObject(error.getError(), error.getErrorDescription()));
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                    }
                });
    }

    private void requestConsent() {
        final Activity activity = (Activity) getWebView().getContext();
        // Unlike the consent page in the authorization flow, the registration page also receives
        // the login token and secret directly.
        new EasyRegistrationRequester(getRalnevanContext(), getSession()).openRegistrationPage(
                activity,
                loginToken,
                loginSecret,
                AuthorizationConsentRequester.AuthorizationRequest.create(getRalnevanContext(), getParams(), loginToken),
                new AuthorizationConsentRequester.AuthorizationConsentListener() {
                    @Override
                    public void onSuccess(final AuthorizationConsentRequester.AuthorizationResult result) {
                        userInfo = result.getParameters();
                        connectToken = result.getIdToken();

                        // Token and state are saved before requesting the session, so they persist
                        // even if requestTokens fails.
                        final RalnevanSession session = getSession();
                        // at the end, Bearer Token is saved.
                        session.setAccessToken(result.getAccessToken());
                        session.setSessionState(result.getSessionState());

                        session.save();

                        LoginUtils.syncRemoteNotifications(getRalnevanContext(), getSession());
                        LoginUtils.setRemoteNotifications(getRalnevanContext(), getSession(), true);

                        requestTokens();
                    }

                    @Override
                    public void onError(final OAuthError error) {
                        getCallback().onResult(RalnevanUtils.toJsonObject(error.getParameters()));
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                    }
                });
    }

    private void requestTokens() {
        new SessionRequester(getRalnevanContext(), getSession()).requestSession(
                new SessionRequester.SessionJwt(getRalnevanContext(), getSession(), loginToken, loginSecret, connectToken),
                new SessionRequester.SessionCallback() {
                    @Override
                    public void onSuccess(final SessionRequester.SessionInfo result) {
                        final RalnevanSession session = getSession();
                        // The session response's state overwrites the one saved at registration,
                        // and its subject becomes the user id.
                        session.setSessionState(result.getSessionState());
                        session.setUserId(result.getSubject());

                        session.save();

                        // Cookies are added by both CookieUtils calls, the second into the
                        // context's persistent cookie store.
                        CookieUtils.addCookies(result.getSessionUrl(), result.getCookies());
                        CookieUtils.addCookiesToStore(result.getSessionUrl(), result.getCookies(), getRalnevanContext().getCookieStore());
                        finishRegistration();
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

    private void finishRegistration() {
        // check orphan receipts at user's authorization complete.
        LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());

        final RalnevanSession session = getSession();
        // The flags are set only after the session cookies are in place, so an earlier failure
        // leaves them unchanged.
        session.getFlags().setStatus(true, true);
        session.save();

        final JSONObject result = RalnevanUtils.toJsonObject(userInfo);
        try {
            // Overwrites any session_state already present in the user info with the saved value.
            result.put("session_state", session.getSessionState());
        } catch (final JSONException e) {
            // won't happen
            throw new RuntimeException(e);
        }
        getCallback().onResult(result);
    }

    private void markAuthorized() {
        // Same flag update as finishRegistration, used only after a successful immediate
        // authorization.
        getSession().getFlags().setStatus(true, true);
        getSession().save();
    }

    private void handleError(final OAuthError error) {
        final SessionFlags flags = getSession().getFlags();
        final String errorString = error.getError();
        // login_required clears both flags, consent_required clears only the connected flag, and
        // other codes change nothing and save nothing.
        if ("login_required".equals(errorString)) {
            flags.setStatus(false, false);
            getSession().save();
        } else if ("consent_required".equals(errorString)) {
            flags.setStatus(true, false);
            getSession().save();
        }
    }
}
