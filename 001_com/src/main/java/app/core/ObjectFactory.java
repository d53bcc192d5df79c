/*
 * Returns a new CreatedObject on every create call. The getClass call on provider throws
 * NullPointerException if it is null.
 */
package app.core;

public class ObjectFactory implements Factory {
    public final ObjectSource provider;

    public ObjectFactory(ObjectSource objectSource) {
        this.provider = objectSource;
    }

    @Override
    public Object create() {
        this.provider.getClass();
        return new CreatedObject();
    }
}
