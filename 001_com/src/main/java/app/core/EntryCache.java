/*
 * Counts how often each task key is recorded, using two maps. A new key enters candidates, and a
 * candidate seen often enough moves into promoted, where later hits raise its count and maxCount.
 * Both maps are created lazily inside the synchronized record method. Candidates stay at 50 by
 * dropping the least recently accessed entry before an insert, and promoted is trimmed at 20 by
 * the cutoff rule below. Holder provides one shared instance.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class EntryCache {
    public Map<String, CacheEntry4> promoted;
    public Map<String, CacheEntry4> candidates;
    /**
     * Evaluates to 3; a candidate is promoted on the call where its count before incrementing is
     * above 3.
     */
    public int maxFrequency = Math.min(3, 25);
    /**
     * Highest count seen on a hit to a promoted entry; promotion itself does not update it.
     */
    public int maxCount = 0;

    public synchronized void record(final long wm_total, final String task, final String apks) {
        if (promoted == null) {
            promoted = new HashMap<String, CacheEntry4>();
        }
        if (promoted.containsKey(task)) {
            CacheEntry4 entry = promoted.get(task);
            entry.count++;
            entry.lastAccess = System.currentTimeMillis();
            if (entry.count > this.maxCount) {
                this.maxCount = entry.count;
            }
        } else if (candidates == null) {
            candidates = new HashMap<String, CacheEntry4>();
            candidates.put(task, new CacheEntry4(task, wm_total, apks));
        } else if (candidates.containsKey(task)) {
            CacheEntry4 entry = candidates.get(task);
            // Post-increment, so counter holds the count before this hit.
            int counter = entry.count++;
            entry.lastAccess = System.currentTimeMillis();
            if (counter > maxFrequency) {
                // seen often enough: move from candidates to promoted
                candidates.remove(task);
                long minCount2 = Long.MAX_VALUE;
                String taskToRemove = null;
                // At 20 or more promoted entries, the lowest-count entry with lastAccess at or below the
                // cutoff (midway between the oldest access and now) is removed before insertion.
                if (promoted.size() >= 20) {
                    long oldestAccess = Long.MAX_VALUE;
                    for (CacheEntry4 value : promoted.values()) {
                        if (value.lastAccess < oldestAccess) {
                            oldestAccess = value.lastAccess;
                        }
                    }
                    // With the oldest access at 1000 ms and now at 3000 ms the cutoff is 2000, so
                    // only entries last touched at or before 2000 can be evicted.
                    long oldCutoff = (System.currentTimeMillis() - oldestAccess) / 2L + oldestAccess;
                    for (Map.Entry<String, CacheEntry4> entry2 : promoted.entrySet()) {
                            if (entry2.getValue().lastAccess <= oldCutoff && entry2.getValue().count < minCount2) {
                                minCount2 = entry2.getValue().count;
                                taskToRemove = entry2.getValue().key;
                            }
                    }
                    // If no entry qualifies, nothing is removed and promoted grows past 20.
                    if (taskToRemove != null) {
                        promoted.remove(taskToRemove);
                    }
                }

                // The same entry object moves over and keeps its count and lastAccess.
                promoted.put(task, entry);
            }
        } else if (candidates.size() >= 50) {
            // evict the least recently accessed candidate
            long oldestAccess = Long.MAX_VALUE;
            String taskToRemove = null;
            // On equal lastAccess values the first entry found stays chosen, since only a strictly
            // older access replaces it.
            for (Map.Entry<String, CacheEntry4> entry : candidates.entrySet()) {
                if (entry.getValue().lastAccess < oldestAccess) {
                    oldestAccess = entry.getValue().lastAccess;
                    taskToRemove = entry.getValue().key;
                }
            }
            if (taskToRemove != null) {
                candidates.remove(taskToRemove);
            }
            CacheEntry4 newEntry = new CacheEntry4(task, wm_total, apks);
            candidates.put(task, newEntry);
        } else {
            CacheEntry4 newEntry = new CacheEntry4(task, wm_total, apks);
            candidates.put(task, newEntry);
        }
    }

    /**
     * Holder-class idiom: INSTANCE is built on the first use of Holder, and class initialisation
     * guarantees that happens once.
     */
    public static class Holder {
        public static final EntryCache INSTANCE = new EntryCache();
    }
}
