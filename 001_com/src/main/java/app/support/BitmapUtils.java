package app.support;

import android.graphics.Bitmap;
import android.view.View;

/** The name some callers use for the shared bitmap helpers. */
public class BitmapUtils extends com.torbedor.iReader.tools.BitmapUtil {

	public static boolean isEmpty(Bitmap bitmap) { return isBitmapInvalid(bitmap); }

	public static boolean isNullOrRecycled(Bitmap bitmap) { return isBitmapInvalid(bitmap); }

	public static Bitmap captureView(View view) { return viewToBitmap(view); }

	public static String getTypeName(int bookType, String name) { return getBookTypeLabel(bookType, name); }
}
