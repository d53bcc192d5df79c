/*
 * Holds two nullable, publicly writable values and compares pairs by value.
 */
package app.core;

import androidx.annotation.Nullable;

public class MutablePair<F, S> {

    @Nullable
    public F first;

    @Nullable
    public S second;

    public MutablePair(@Nullable F first, @Nullable S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Compares both fields through ObjectUtils.equal. Because the fields can change, a pair must
     * not be changed while it serves as a hash key.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MutablePair)) {
            return false;
        }
        MutablePair pair = (MutablePair) other;
        return ObjectUtils.equal(pair.first, this.first) && ObjectUtils.equal(pair.second, this.second);
    }

    /**
     * XORs the two hashes with null counted as 0, so (a, b) and (b, a) always get the same code.
     */
    @Override
    public int hashCode() {
        F first = this.first;
        int firstHash = first == null ? 0 : first.hashCode();
        S second = this.second;
        return (second != null ? second.hashCode() : 0) ^ firstHash;
    }

    @Override
    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
