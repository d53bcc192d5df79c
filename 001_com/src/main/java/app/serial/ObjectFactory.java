package app.serial;

/**
 * Creates instances of T for the given serialization context.
 */
public interface ObjectFactory<T> {

    public T create(SerialContext kryo);
}
