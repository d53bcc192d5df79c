/*
 * Plugs into HttpLoggingInterceptor as its Logger, but log has no output path: messages starting
 * with { or [ return early, and all others fall through the empty branch.
 */
package app.core

import android.text.TextUtils
import okhttp3.logging.HttpLoggingInterceptor

/**
 * HTTP log sink that discards every message
 */
class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        if (!TextUtils.isEmpty(message)) {
            if (message.startsWith("{") || message.startsWith("[")) {
                return
            }
        }
    }
}
