package app.core;

/**
 * Supplies the current UploadLimits each time it is called.
 */
public interface ValueProvider {
	UploadLimits get();
}
