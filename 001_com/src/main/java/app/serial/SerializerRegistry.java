/*
 * Maps classes to Registration records for a Kryo: lookup by class, by default or by numeric id,
 * writing a class to Output, reading class info from Input, registering, and reset.
 */
package app.serial;

import com.esotericsoftware.kryo.Kryo;

import io.Input;
import io.Output;

public interface SerializerRegistry {

    public void register(Kryo kryo);

    public Registration getSerializer(Class type);

    public Registration getDefaultRegistration(Class type);

    public Registration getRegistrationById(int classID);

    public Registration writeClass(Output output, Class type);

    public Registration readClass(int classId);

    public Registration readClassInfo(Input input);

    public Registration registerClass(Registration classInfo);

    public void reset();
}
