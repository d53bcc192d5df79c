package app.core;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ExpirableItemRegistry {

	public static final Map<String, HashSet<ExpirableItem>> registry = new HashMap<String, HashSet<ExpirableItem>>();
	public static long lastTimestamp = -1;

	public static interface RetryConfig {

		public abstract int getRetryCount();

		public abstract int getTimeoutSeconds();

	}

	/**
	 * Defaults of 5 retries and 80 seconds; the field is public and can be replaced.
	 */
	public static RetryConfig retryConfig = new RetryConfig() {

		@Override
		public int getTimeoutSeconds() {
			return 80;
		}

		@Override
		public int getRetryCount() {
			return 5;
		}
	};

	public static void register(String name, ExpirableItem obj) {
		if(name!=null){
			synchronized(registry){
				HashSet<ExpirableItem> set = registry.get(name);
				// Check again under the lock so two callers cannot each store a new set for the same
				// name. The add also happens under the lock.
				if(set == null){
					synchronized(registry){
						set = registry.get(name);
						if(set==null){
							set = new HashSet<ExpirableItem>();
							registry.put(name, set);
						}
					}
				}
				set.add(obj);
			}
		}
		
	}

	/**
	 * ".db" is appended to the name. A missing file and any exception are ignored, and the delete
	 * result is not checked.
	 */
	public static void deleteDatabase(String dbName) {
		try {
			File file = ApiConfig.context.getDatabasePath(dbName + ".db");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ignore) {
		}
	}



}
