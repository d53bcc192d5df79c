package app.core;

import io.Input;
import io.Output;

/**
 * Hooks to write to an Output and read from an Input, each given a
 * com.esotericsoftware.kryo.search instance.
 */
public interface SerializerCallback {

    void write(com.esotericsoftware.kryo.search kryo, Output output);

    void read(com.esotericsoftware.kryo.search kryo, Input input);
}
