package com.torbedor.iReader.account;

public interface RegisterCallback {
    void onStart();

    void onResult(boolean success, int errorCode);
}
