package app.core;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orders playback listeners by weight, lowest first; getNextWeight hands out distinct weights.
 */
public class WeightComparator implements Comparator<PlaybackListener> {

    private static final AtomicInteger sNextWeight = new AtomicInteger(1);

    public static int getNextWeight() {
        return sNextWeight.incrementAndGet();
    }

    @Override
    public int compare(PlaybackListener a, PlaybackListener b) {
        return Integer.compare(a.getWeight(), b.getWeight());
    }
}
