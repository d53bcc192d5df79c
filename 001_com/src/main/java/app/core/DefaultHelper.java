/*
 * Empty MarkerInterface2 implementation whose constructor ignores its ModuleDescriptor argument.
 */
package app.core;

public class DefaultHelper implements MarkerInterface2 {

    public DefaultHelper(ModuleDescriptor moduleDescriptor) {
    }
}
