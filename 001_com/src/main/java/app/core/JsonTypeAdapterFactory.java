/*
 * Factory whose create returns a new JsonTypeAdapter each time; the provider is only stored.
 */
package app.core;

/**
 * 对象工厂
 */
public class JsonTypeAdapterFactory implements Factory {

    public final JsonProvider provider;

    public JsonTypeAdapterFactory(JsonProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object create() {
        return new JsonTypeAdapter();
    }
}
