package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.HashSet;
import java.util.Map;

import app.core.HttpEventListener;

public class PushImageLoader {

    public interface LoadCallback {
        void onLoaded(Map<String, String> result);
    }

    public static void loadImages(final Context context,
                                  final LoadCallback callback,
                                  HashSet<String> urls) {
        if (urls == null || urls.isEmpty()) {
            if (callback != null) callback.onLoaded(null);
            return;
        }

        final Map<String, String> result = new ArrayMap<>();
        final int total = urls.size();

        for (final String url : urls) {
            // 计算本地缓存路径
            final String path = PATH.getCacheDir() + MD5.getMD5(url);
            if (FILE.isExist(path)) {
                synchronized (PushImageLoader.class) {
                    result.put(url, path);
                    if (result.size() == total && callback != null) {
                        callback.onLoaded(result);
                    }
                }
                continue;
            }

            CacheHttpClient client = new CacheHttpClient();
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int what, Object msg) {
                    // A failed download (0) counts with no path, so the callback still comes.
                    if (what == 7 || what == 0) {
                        synchronized (PushImageLoader.class) {
                            result.put(url, what == 7 ? path : null);
                            if (result.size() == total && callback != null) {
                                callback.onLoaded(result);
                            }
                        }
                    }
                }
            });
            // 下载到本地缓存路径
            client.download(URL.appendURLParam(url), path);
        }
    }
}
