// Stand-in for Objenesis' error type (org.objenesis.ObjenesisException).
package org.objenesis;

public class ObjenesisException extends RuntimeException {
    public ObjenesisException(String message) {
        super(message);
    }

    public ObjenesisException(Throwable cause) {
        super(cause);
    }
}
