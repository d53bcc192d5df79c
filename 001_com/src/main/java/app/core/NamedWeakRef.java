/*
 * Weak reference to an object, registered with a reference queue, that carries a key, a name and
 * its creation time in milliseconds. Once the referent is collected, the reference is enqueued,
 * and these fields show which object was freed.
 */
package app.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class NamedWeakRef extends WeakReference<Object> {
	public final String key;
	public final String name;
	public final long createdTime;
	public final WeakReference<Object> holder;

	public NamedWeakRef(Object referent, String key, String name, ReferenceQueue<Object> referenceQueue) {
		// The null checks run inside the super call's arguments, so a null argument fails before
		// any field is set.
		super(requireNonNull(referent, "referent"), requireNonNull(referenceQueue, "referenceQueue"));
		this.key = requireNonNull(key, "key");
		this.name = requireNonNull(name, "name");
		this.createdTime = System.currentTimeMillis();
		this.holder = new WeakReference<Object>(new Object());
	}

	/**
	 * Returns its argument unchanged; a null throws NullPointerException with the message "<key>
	 * must not be null".
	 */
	public static <T> T requireNonNull(T refObj, String key) {
		if (refObj == null) {
			throw new NullPointerException(key + " must not be null");
		}
		return refObj;
	}
}
