/*
 * Mutable holder that pairs a value of type T with status and bookkeeping fields.
 */
package app.core;

public class CacheEntry<T> extends SyncState {
   public int code;
   public String msg;
   public int maxSize;
   public int priority;
   public int retries;
   public T value;
   public int version;
}
