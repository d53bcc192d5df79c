package com.torbedor.iReader.cache.glide;

/**
 * Result of a Glide load of a resource other than a bitmap (e.g. the downloaded file).
 */
public interface GlideLoadListener<T> {
    void onResponse(T resource, String url, boolean fromCache);

    void onError(Exception error, String url);
}
