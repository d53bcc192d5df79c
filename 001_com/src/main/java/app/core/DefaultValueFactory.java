/*
 * Factory that checks its provider is a ModuleDescriptor, then returns the shared
 * ApiConfig.DEFAULT from each create call.
 */
package app.core;

public class DefaultValueFactory implements Factory {
    public final JsonProvider provider;

    public DefaultValueFactory(JsonProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object create() {
        ((ModuleDescriptor) provider).getClass();
        return ApiConfig.DEFAULT;
    }
}
