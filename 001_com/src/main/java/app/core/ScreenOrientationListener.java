/*
 * Snaps the sensor's degree readings to 0, 90, 180 or 270 and reports them as portrait or
 * landscape; the field starts at 0, so getOrientation gives portrait before any reading.
 */
package app.core;

import android.content.Context;
import android.view.OrientationEventListener;

public class ScreenOrientationListener extends OrientationEventListener {
    private int orientation;

    public String getOrientation() {
        switch (this.orientation) {
            case 0:
            case 180:
                return "portrait";
            case 90:
            case 270:
                return "landscape";
            default:
                return null;
        }
    }

    @Override
    public void onOrientationChanged(int i) {
        // -1 marks an unknown reading and keeps the last value. Example: 100 snaps to 90, read as
        // landscape; an exact 45, 135, 225 or 315 matches no range and also keeps it.
        if (i != -1) {
            if (i < 45 || i > 315) {
                this.orientation = 0;
                return;
            }
            if (i > 45 && i < 135) {
                this.orientation = 90;
            }
            if (i > 135 && i < 225) {
                this.orientation = 180;
            }
            if (i > 225 && i < 315) {
                this.orientation = 270;
            }
        }
    }

    public ScreenOrientationListener(Context context, int i) {
        super(context, i);
    }
}
