package com.netease.mpay;

/**
 * The game's callback for the interactive login, guest binding, logout and the closing of a dialog.
 */
public interface AuthenticationCallback {
    /**
     * Called when an SDK dialog closes; ExitDialog calls it when the player returns to the game.
     */
    void onDialogFinish();

    void onGuestBindSuccess(User user);

    void onLoginSuccess(User user);

    // The argument is the user id of the account that was logged out.
    void onLogout(String uid);
}
