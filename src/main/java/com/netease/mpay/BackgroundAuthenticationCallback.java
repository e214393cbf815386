package com.netease.mpay;

/**
 * The game's callback for a login without screens.
 */
public interface BackgroundAuthenticationCallback {
    /**
     * The failure counterpart of onLoginSuccess for authenticateInBackground and
     * authenticateThirdParty.
     */
    void onLoginFail(String message);

    void onLoginSuccess(User user);
}
