package com.torbedor.iReader.account;

/**
 * Told before and after the logged-in user changes (old and new user names).
 */
public interface IAccountChangeCallback {
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
