/*
 * Turns two strings into a resolved string, or null when none.
 */
package app.core;

import androidx.annotation.Nullable;

public interface StringResolver {
    @Nullable
    String resolve(String h, String addy);
}
