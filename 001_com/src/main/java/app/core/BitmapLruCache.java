/*
 * Caches bitmaps by URI in an LRU cache sized by byte count. When a bitmap is evicted, a weak
 * reference to it is kept, so a later get can bring it back if nothing has freed or recycled it.
 * onEntryEvicted fills weakRefs, get drains it, and onTrimmed clears it.
 */
package app.core;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapLruCache extends SizedLruCache<String, Bitmap> implements MemoryCache {
	
	private HashMap<String, WeakReference<Bitmap>> weakRefs = new HashMap<String, WeakReference<Bitmap>>();
	
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}
	
	@Override
	public void onTrimmed() {
		super.onTrimmed();
		weakRefs.clear();
	}

	@Override
	public Bitmap getBitmap(String imgUri) {
		return get(imgUri);
	}

	@Override
	public synchronized Bitmap get(String key) {
		Bitmap bitmap = super.get(key);
		if(bitmap == null) {
			WeakReference<Bitmap> weakRef = weakRefs.get(key);
			if(weakRef != null) {
				bitmap = weakRef.get();
				weakRefs.remove(key);
				// A bitmap revived from its weak reference is put back into strong storage only if
				// it is not recycled. A recycled one is reported as a miss.
				if(bitmap != null) {
					if(!bitmap.isRecycled()) {
						put(key, bitmap);
					} else {
						bitmap = null;
					}
				}
			}
		}
		return bitmap;
	}

	@Override
	public int sizeOf(Bitmap value) {
		return value.getByteCount();
	}

	@Override
	public void onEntryEvicted(String key, Bitmap value) {
		super.onEntryEvicted(key, value);
		weakRefs.put(key, new WeakReference<Bitmap>(value));
	}

	/**
	 * Example with max 100 and current size 60: level 20 evicts to 15 because 60 exceeds 50, level
	 * 40 evicts to 30, and level 60 or higher clears everything.
	 */
	@Override
	public void trimMemory(int level) {
		if(level >= 60) {
			clearMemory();
		} else if(level >= 40) {
			evictTo(getCurrentSize()/2, true);
		} else if(level >= 20) {
			if(getCurrentSize() > getMaxSize()/2) {
				evictTo(getCurrentSize()/4, true);
			}
		}
	}
}
