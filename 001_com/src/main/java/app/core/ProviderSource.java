/*
 * Supplies a SlardarHandlerConfig instance on request through getProvider.
 */
package app.core;

public interface ProviderSource {
    SlardarHandlerConfig getProvider();
}
