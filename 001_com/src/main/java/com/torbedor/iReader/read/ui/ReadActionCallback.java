package com.torbedor.iReader.read.ui;

/**
 * Callbacks of the in-book video player: started, paused by the user's device, and ended.
 */
interface ReadActionCallback
{
    void onVideoStart();

    void onCancel();

    void onVideoEnd();
}
