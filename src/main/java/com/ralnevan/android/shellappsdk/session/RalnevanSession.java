package com.ralnevan.android.shellappsdk.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.remotenotification.RegistrationStore;
import com.ralnevan.android.shellappsdk.storage.SessionStorage;

import java.util.UUID;

/**
 * Holds the state of the user's session with the Ralnevan platform.
 * The login status, tokens and user id are kept across app restarts by {@link SessionStorage}.
 */
public class RalnevanSession {

    private static final String LAUNCH_PREFERENCES = "com.ralnevan.android.shellappsdk.session.launch";
    private static final String LAUNCHED = "launched";

    private Context context;
    private ServerConfig serverConfig;
    private SessionFlags flags;
    private SessionStorage storage;
    private String userAgent;
    private String clientId;
    private String userId;
    private String accessToken;
    private String sessionState;
    private String storedCredential;
    private String gcmSenderId;
    private String trackingCookie;

    public RalnevanSession(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        serverConfig = new ServerConfig(this.context);
        flags = new SessionFlags();
        storage = new SessionStorage(this.context);
        storage.loadSession(this);
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public SessionFlags getFlags() {
        return flags;
    }

    /**
     * Whether the configs from the page have been provided.
     */
    public boolean isInitialized() {
        return clientId != null;
    }

    /**
     * Persists the session. The access token and the user agent are also kept for the push token upload.
     */
    public void save() {
        storage.saveSession(this);
        RegistrationStore registrationStore = RegistrationStore.getInstance();
        registrationStore.saveString(context, "access_token", accessToken);
        registrationStore.saveString(context, "user_agent", userAgent);
    }

    /**
     * Forgets the user: logged out, not connected, no tokens.
     */
    public void reset() {
        flags.setStatus(false, false);
        accessToken = null;
        sessionState = null;
        userId = null;
    }

    /**
     * Forgets the data that identifies the user across restarts.
     */
    public void clearPersistentData() {
        userId = null;
        sessionState = null;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSessionState() {
        return sessionState;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }

    public void setStoredCredential(String storedCredential) {
        this.storedCredential = storedCredential;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getTrackingCookie() {
        return trackingCookie;
    }

    public void setTrackingCookie(String trackingCookie) {
        this.trackingCookie = trackingCookie;
    }

    /**
     * Returns a new unique id for the "jti" claim of a JWT.
     */
    public String generateJwtId() {
        return UUID.randomUUID().toString();
    }

    public boolean hasLaunched() {
        return getLaunchPreferences().getBoolean(LAUNCHED, false);
    }

    public void markLaunched() {
        getLaunchPreferences().edit().putBoolean(LAUNCHED, true).apply();
    }

    private SharedPreferences getLaunchPreferences() {
        return context.getSharedPreferences(LAUNCH_PREFERENCES, Context.MODE_PRIVATE);
    }
}
