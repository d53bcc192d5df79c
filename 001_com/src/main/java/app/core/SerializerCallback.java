package app.core;

/**
 * Write and read hooks, each given a kryo instance and a stream.
 */
public interface SerializerCallback {

    void write(com.esotericsoftware.kryo.search kryo, BaseByteInput output);

    void read(com.esotericsoftware.kryo.search kryo, BaseOutput2 input);
}
