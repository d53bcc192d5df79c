/*
 * Composite map key of an int id, a ByteArrayKey and an optional extra object. Two keys are equal
 * when the ids match, the key parts are equal, and the extras are either both null or equal in
 * each direction.
 */
package app.core;

import java.util.Arrays;

public final class CacheKey {
    public final ByteArrayKey key;
    public final Object extra;
    public final int id;

    public CacheKey(int id, ByteArrayKey key, Object extra) {
        this.id = id;
        this.key = key;
        this.extra = extra;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof CacheKey)) {
            return false;
        } else {
            CacheKey entity = (CacheKey) object;
            if (this.id != entity.id) {
                return false;
            } else if (!this.key.equals(entity.key)) {
                return false;
            } else if (this.extra != null && !this.extra.equals(entity.extra)) {
                return false;
            } else {
                return entity.extra == null || entity.extra.equals(this.extra);
            }
        }
    }

    public int hashCode() {
        int i = Arrays.hashCode(this.key.bytes);
        // Shifting by 31 keeps only the lowest bit of the array hash, moved to the sign bit: with
        // id 5, an even hash gives 5 and an odd one gives 5 + Integer.MIN_VALUE.
        return this.id + (i << 31);
    }
}
