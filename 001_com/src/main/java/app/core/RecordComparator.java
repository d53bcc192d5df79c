/*
 * Orders VoiceFeeOrder records by ascending taskType; within taskType 4 or 5 older createTime
 * comes first, and for other types newer createTime comes first.
 */
package app.core;

import java.util.Comparator;

public class RecordComparator implements Comparator<VoiceFeeOrder> {
    @Override
    public int compare(VoiceFeeOrder c, VoiceFeeOrder c2) {
        if (c.taskType == c2.taskType) {
            if (c.taskType == 5 || c.taskType == 4) {
                return Long.compare(c.createTime, c2.createTime);
            }
            return Long.compare(c2.createTime, c.createTime);
        }
        return c.taskType - c2.taskType;
    }
}
