package app.support;

/** The name some callers use for app.core.ImageSaver. */
public class ImageSaver extends app.core.ImageSaver {
}
