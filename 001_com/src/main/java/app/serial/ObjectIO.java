package app.serial;

import io.Output;

import io.Input;

/**
 * For objects that write and read themselves. read must consume exactly what write produced.
 */
public interface ObjectIO {

    public void write(SerialContext kryo, Output output);

    public void read(SerialContext kryo, Input input);
}
