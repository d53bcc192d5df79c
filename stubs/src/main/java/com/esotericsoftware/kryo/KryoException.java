// Stand-in for Kryo's error type (com.esotericsoftware.kryo.KryoException).
package com.esotericsoftware.kryo;

public class KryoException extends RuntimeException {
    public KryoException(String message) {
        super(message);
    }

    public KryoException(String message, Throwable cause) {
        super(message, cause);
    }

    public KryoException(Throwable cause) {
        super(cause);
    }
}
