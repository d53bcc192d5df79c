/*
 * Declares a callback that receives an HttpChannel request together with a Throwable and returns a
 * boolean.
 */
package app.core;

import com.torbedor.net.HttpChannel;

public interface ErrorHandler {
    boolean handleError(HttpChannel request, Throwable throwable);
}
