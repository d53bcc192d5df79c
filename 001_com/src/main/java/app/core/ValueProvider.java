/*
 * Supplies an UploadLimits object and a separate integer value.
 */
package app.core;

public interface ValueProvider {
	UploadLimits get();

    int getValue();
}
