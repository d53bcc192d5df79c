/*
 * Two plain score holders; Score's constructor keeps only its score argument.
 */
package app.core;

public interface ScoreModel {
	class Score {
		public double score;

		public Score(String str, double score, int baselineScore) {
			this.score = score;
		}
	}

	class Entry {
		public double score;
	}
}
