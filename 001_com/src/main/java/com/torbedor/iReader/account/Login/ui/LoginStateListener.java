package com.torbedor.iReader.account.Login.ui;

/**
 * Told when the login page the auth flow opened changes state (e.g. the user left it).
 */
public interface LoginStateListener {

    enum Action {
        left
    }

    void onStateChanged(Action action);
}
