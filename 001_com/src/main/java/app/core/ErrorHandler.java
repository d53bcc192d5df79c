package app.core;

import com.torbedor.net.NetRequest;

/**
 * Receives the failed request together with the throwable it produced.
 */
public interface ErrorHandler {
    boolean handleError(NetRequest request, Throwable throwable);
}
