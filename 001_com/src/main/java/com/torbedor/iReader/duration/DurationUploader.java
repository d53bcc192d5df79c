package com.torbedor.iReader.duration;

/**
 * The reading-duration reporter under the name its callers use.
 */
public class DurationUploader extends DurationReporter {
}
