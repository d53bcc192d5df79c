/*
 * Runnable posted by AlbumInfoCallback that delivers the processed album-info JSON to the owner's
 * listener, together with the owner's albumType and albumId; it does nothing when the listener is
 * null.
 */
package com.torbedor.iReader.voice.fetcher;

import com.torbedor.iReader.plugin.PluginRely;

class AlbumInfoNotifier implements Runnable {
    public final AlbumInfoCallback owner;
    public final String json;

    public AlbumInfoNotifier(AlbumInfoCallback owner, String json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onFinish(owner.albumType, owner.albumId, json);
        }
    }
}
