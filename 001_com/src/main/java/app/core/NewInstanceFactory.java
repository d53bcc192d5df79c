/*
 * Factory returning a fresh BufferHolder from each create call; getClass on the provider throws
 * NullPointerException if the provider is null.
 */
package app.core;

public class NewInstanceFactory implements Factory {
    public final JsonProvider provider;

    public NewInstanceFactory(JsonProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object create() {
        provider.getClass();
        return new BufferHolder();
    }
}
