/*
 * Handles the HTTP result of an album-info request started by VoiceFetcher.loadAlbumInfo. On event
 * 5 it takes body.playInfo.commonInfo from the response, stamps it with the current time and the
 * album type, hands it to VoiceFetcher.saveAlbumInfoAsync for caching, and posts an
 * AlbumInfoNotifier. On event 0, or on any parse failure, it posts onError instead. Every listener
 * call is posted to the application handler rather than made on the calling thread.
 */
package com.torbedor.iReader.voice.fetcher;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.HttpEventListener;

/**
 * 专辑信息回调
 */
class AlbumInfoCallback implements HttpEventListener {
    /**
     * Written into the cached JSON as mAlbumType, and passed back through onFinish by
     * AlbumInfoNotifier.
     */
    public final int albumType;
    /**
     * Album-info cache file that the processed JSON is written to.
     */
    public final String filePath;
    public final PluginRely.OnLoadBookInfoListener listener;
    public final int albumId;
    public AlbumInfoCallback(int albumType, String filePath,
                             PluginRely.OnLoadBookInfoListener listener, int albumId) {
        this.albumType = albumType;
        this.filePath = filePath;
        this.listener = listener;
        this.albumId = albumId;
    }

    @Override
    public void onHttpEvent(HttpChannel netRequest, int eventType, Object data) {
        if (eventType == 0) {

            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {

                    if (listener != null) {
                        // A getNetType result of -1 is reported as a NetworkErrorException; any
                        // other value yields a plain Exception with an empty message.
                        if (PluginRely.getNetType() == -1) {
                            listener.onError(new NetworkErrorException(""));
                        } else {
                            listener.onError(new Exception(""));
                        }
                    }
                }
            });

        } else if (eventType == 5) {
            try {
                final String finalResult = (String) data;
                JSONObject jsonObject = new JSONObject(finalResult);
                // If body, playInfo or commonInfo is absent, optJSONObject returns null and the
                // next chained call throws, which the catch below turns into onError.
                String commonInfo = jsonObject.optJSONObject("body")
                        .optJSONObject("playInfo")
                        .optJSONObject("commonInfo")
                        .put("timeStamp", System.currentTimeMillis())
                        .toString();

                // Example: commonInfo {"title":"x"} becomes
                // {"title":"x","timeStamp":<now>,"mAlbumType":<albumType>} before it is saved and
                // delivered.
                JSONObject jsonObjectAlbum = new JSONObject(commonInfo);
                jsonObjectAlbum.put("mAlbumType", albumType);
                final String finalResultAlbum = jsonObjectAlbum.toString();

                // The write runs on the thread pool, so onFinish may run before the cache file is
                // updated.
                VoiceFetcher.saveAlbumInfoAsync(filePath, finalResultAlbum);

                // 回给界面
                IreaderApplication.getInstance().getHandler().post(
                        new AlbumInfoNotifier(this, finalResultAlbum));
            } catch (final Exception e) {
                LOG.e(e);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
                });
            }
        }
    }

}
