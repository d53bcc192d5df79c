/*
 * Empty class; @Keep holds it and its constructor through code shrinking.
 */
package app.keep;

import android.support.annotation.Keep;

@Keep
public final class ReservedHolder {

    @Keep
    public ReservedHolder() {
    }
}
