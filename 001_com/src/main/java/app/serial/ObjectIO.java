/*
 * Types that write their own state to Output and read it back from Input.
 */
package app.serial;

import com.esotericsoftware.kryo.Kryo;

import io.Output;

import io.Input;

public interface ObjectIO {

    public void write(Kryo kryo, Output output);

    public void read(Kryo kryo, Input input);
}
