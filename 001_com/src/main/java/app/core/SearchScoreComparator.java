/*
 * Orders ScoreModel.Entry objects by score, highest first.
 */
package app.core;

import java.util.Comparator;

public class SearchScoreComparator implements Comparator {
    public SearchScoreComparator(ScoreRanker ranker) {
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        ScoreModel.Entry awardInfo0 = (ScoreModel.Entry) arg0;
        ScoreModel.Entry awardInfo1 = (ScoreModel.Entry) arg1;
        // Swapped operands: entries scoring 0.9 and 0.5 give Double.compare(0.5, 0.9) = -1, which
        // puts the 0.9 entry first.
        int flag = Double.compare(awardInfo1.score, awardInfo0.score);
        return flag;
    }
}
