package app.support;

import android.graphics.Bitmap;
import android.view.View;

/** Captures a view to a bitmap and saves it with app.core.ImageSaver. */
public class ScreenshotUtil extends app.core.ImageSaver {

	public static Bitmap captureView(View view) {
		return BitmapUtils.viewToBitmap(view);
	}
}
