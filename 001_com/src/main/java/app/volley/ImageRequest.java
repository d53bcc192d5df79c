package app.volley;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.base.ErrorParse;
import com.torbedor.iReader.cache.base.NetworkResponse;
import com.torbedor.iReader.cache.base.Response;

import app.network.BackoffRetryPolicy;
import app.network.BaseRequest;
import app.network.NetLog;

/**
 * A canned request for getting an image at a given URL and calling
 * back with a decoded Bitmap.
 */
public class ImageRequest extends BaseRequest<Bitmap> {

    /** Timeout passed to the retry policy of image requests */
    public static final int TIMEOUT_MS = 1000;

    /** Retry count passed to the retry policy of image requests */
    public static final int MAX_RETRIES = 2;

    /** Back off multiplier passed to the retry policy of image requests */
    public static final float BACKOFF_MULTIPLIER = 2f;

    /** Lock to guard around image decoding */
    public static final Object DECODE_LOCK = new Object();

    /** Listener to receive the decoded bitmap */
    public final Response.Listener<Bitmap> listener;

    /** How to decode bitmap*/
    public final Bitmap.Config decodeConfig;
    /** Max width of the image */
    public final int maxWidth;
    /** Max height of the image */
    public final int maxHeight;

    /**
     * Url returned by getUrl(), also used to build the cache key.
     */
    public final String url;

    /**
     * Creates a new image request, decoding to a maximum specified width and
     * height.
     * 
     * @param url
     *            URL the request is sent to
     * @param bitmapUrl
     *            URL returned by getUrl() and used for the cache key
     * @param listener
     *            Listener to receive the decoded bitmap
     * @param maxWidth
     *            Maximum width to decode this bitmap to
     * @param maxHeight
     *            Maximum height to decode this bitmap to
     * @param decodeConfig
     *            Format to decode the bitmap to
     * @param errorListener
     *            Error listener
     */
    public ImageRequest(String url, String bitmapUrl, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        // Sends to url with method 0, while getUrl() and the cache key use bitmapUrl, so requests
        // that differ only in url share one cache entry.
        super(0, url, errorListener);
        // Every image request gets the same timeout, retry count and backoff from the constants
        // above.
        setRetryPolicy(new BackoffRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER));
        this.listener = listener;
        this.decodeConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.url = bitmapUrl;
    }


    /**
     * Decodes the response body into a bitmap.
     */
    private Response<Bitmap> doParseResponse(NetworkResponse response) {
        byte[] data = response.data;

        new BitmapDecoder();
        Bitmap bitmap = BitmapDecoder.decodeByteArray(data, decodeConfig, maxWidth, maxHeight);

        // A null bitmap means the bytes could not be decoded; it becomes a parse error, so the
        // listener never receives null.
        if (bitmap == null) {
            return Response.error(new ErrorParse(response));
        } else {
            return Response.success(bitmap, HeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decodes on a global lock.
        synchronized (DECODE_LOCK) {
            // Holding the lock keeps only one decode's memory in use at a time. An
            // OutOfMemoryError is turned into an error response so the request fails without the
            // error escaping.
            try {
                return doParseResponse(response);
            } catch (OutOfMemoryError e) {
                NetLog.error("Caught OOM for %d byte image, url=%s", response.data.length, getOriginUrl());
                return Response.error(new ErrorParse(e));
            }
        }
    }

    @Override
    public void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getCacheKey() {
        // The key includes the max dimensions, so one URL decoded at different sizes is cached
        // separately. For example, width 100 and height 200 append "100200" to the URL.
        return BitmapUtils.createCacheKey(getUrl(), maxWidth, maxHeight);
    }

    @Override
    public BaseRequest.Priority getPriority() {
        // Image loads yield to requests of higher priority.
        return BaseRequest.Priority.LOW;
    }

}
