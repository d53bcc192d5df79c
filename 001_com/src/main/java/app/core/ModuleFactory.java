/*
 * Creates a new ModuleHolder on each create call, casting the stored provider to ModuleDescriptor.
 */
package app.core;

public class ModuleFactory implements Factory {
    public final JsonProvider provider;

    public ModuleFactory(JsonProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object create() {
        return new ModuleHolder((ModuleDescriptor) this.provider);
    }
}
