package app.core;

/**
 * 对象工厂
 */
public class ObjectFactory2 implements Factory {

    public final JsonProvider provider;

    public ObjectFactory2(JsonProvider provider) {
        this.provider = provider;
    }

    /**
     * Every call builds a separate JsonTypeAdapter instance.
     */
    @Override
    public Object create() {
        return new JsonTypeAdapter();
    }
}
