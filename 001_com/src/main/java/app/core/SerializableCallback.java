/*
 * Callback taking one result, Serializable so it can be passed around.
 */
package app.core;

import java.io.Serializable;

public interface SerializableCallback<T> extends Serializable {

    void onResult(T t);
}
