/*
 * Singleton created on first access to the nested Holder class, through JVM class initialisation.
 */
package app.core;

import android.util.Pair;

import java.util.LinkedList;

public class PairQueueHolder implements ScoreModel {

    public PairQueueHolder() {
        new Pair<>(0L, new LinkedList<>());
        new Pair<>(0L, new LinkedList<>());
    }

    public static final class Holder {
        public static final PairQueueHolder INSTANCE = new PairQueueHolder();
    }
}
