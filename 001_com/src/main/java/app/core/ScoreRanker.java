package app.core;

/**
 * The ranker a SearchScoreComparator is made for; the comparator keeps no reference to it.
 */
public class ScoreRanker {
}
