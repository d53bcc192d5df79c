/*
 * Holds one fixed integer resource identifier inside a nested constant holder.
 */
package resource;

public final class ResourceIds {
    public static final class IdConstants {
        public static final int RESOURCE_ID = 2131689574;
    }
}
