/*
 * Base for Serializer models that mark themselves immutable when constructed.
 */
package app.core;

import app.serial.Serializer;

public abstract class ImmutableModel<T> extends Serializer<T> {

    public ImmutableModel() {
        setImmutable(true);
    }

}
