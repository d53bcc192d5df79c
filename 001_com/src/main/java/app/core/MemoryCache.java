/*
 * Cache of Bitmap objects keyed by image URI strings, with memory trimming by flag and full
 * clearing.
 */
package app.core;

import android.graphics.Bitmap;

public interface MemoryCache {
	public abstract void trimMemory(int flag);

	public abstract void clearMemory();

	public Bitmap remove(String imgUri);

	public Bitmap getBitmap(String imgUri);

	public Bitmap put(String imgKey, Bitmap bitmap);
}
