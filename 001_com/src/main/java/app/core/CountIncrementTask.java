/*
 * Runnable that folds one score sample into a ScoreTracker's entries map. An unseen key gets a new
 * Entry built from the key and score. A known key has the score added to total and its count
 * increased by one.
 */
package app.core;

public class CountIncrementTask implements Runnable {
    public final ScoreTracker tracker;
    public final String key;
    public final float score;

    public CountIncrementTask(ScoreTracker tracker, String key, float score) {
        this.tracker = tracker;
        this.key = key;
        this.score = score;
    }

    @Override
    public void run() {
        ScoreTracker.Entry entry = this.tracker.entries.get(this.key);
        if (entry == null) {
            entry = new ScoreTracker.Entry(this.key, this.score);
            this.tracker.entries.put(this.key, entry);
        } else {
            entry.total += this.score;
            ++entry.count;
        }

    }
}
