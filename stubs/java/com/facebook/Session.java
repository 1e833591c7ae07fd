// Stand-in for the Facebook SDK 3.x Session: a plain sign-in that opens at once with a token made on
// this device for the application id, cached in SharedPreferences until closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final String applicationId;
    private final SharedPreferences cache;
    private String accessToken;
    private SessionState state;
    private StatusCallback callback;

    private Session(Context context, String applicationId) {
        this.applicationId = applicationId;
        cache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
        accessToken = cache.getString(applicationId, null);
        state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    /** No session is ever saved into a Bundle here, so there is none to restore. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Opens a new session for the active session's application id (the SDK reads it from the manifest). */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity, activeSession.applicationId);
        if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The login completes on the main thread after this call, without a login screen. */
    public void openForRead(OpenRequest request) {
        callback = request.callback;
        state = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (accessToken == null) {
                    // The token is made here from the application id and a random UUID, unlike the
                    // SDK, which gets it from Facebook's login.
                    accessToken = applicationId + "-" + UUID.randomUUID();
                    cache.edit().putString(applicationId, accessToken).apply();
                }
                change(SessionState.OPENED);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        cache.edit().remove(applicationId).apply();
        accessToken = null;
        change(SessionState.CLOSED);
    }

    /** No login activity is started, so no result belongs to the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void change(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, null);
        }
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
