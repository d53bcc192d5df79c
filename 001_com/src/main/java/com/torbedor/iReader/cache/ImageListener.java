package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.Response;

/**
 * Callback for one image request: the loaded container, or the error.
 */
public interface ImageListener extends Response.ErrorListener {
    void onResponse(ImageContainer response, boolean isImmediate);
}
