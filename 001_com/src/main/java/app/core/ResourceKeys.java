/*
 * String key constants for a resource's type, version, id, name and source, a book version, and
 * two flags; each value is the camel-case form of its constant's name.
 */
package app.core;

public class ResourceKeys {
    public static final String KEY_RESOURCE_TYPE = "resourceType";
    public static final String KEY_RESOURCE_VERSION = "resourceVersion";
    public static final String KEY_BOOK_VERSION = "bookVersion";
    public static final String KEY_RESOURCE_ID = "resourceId";
    public static final String KEY_NOT_SHOW_TOAST = "notShowToast";
    public static final String KEY_BOOK_SRC = "bookSrc";
    public static final String KEY_RESOURCE_NAME = "resourceName";
    public static final String KEY_GET_DRM_AUTH = "getDRMAuth";
}
