/*
 * Holds CPU idle-time figures: nested lists of per-state times and their deltas, plus total, delta
 * and merged-delta idle sums that start at zero; toString prints every field.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class CpuIdleTimeStatInfo implements Marker7 {
    public List<List<Long>> stateTimeLists = new ArrayList<>();
    public List<List<Long>> stateDeltaTimeLists = new ArrayList<>();
    public long totalCpuIdleTime = 0;
    public long deltaCpuIdleTime = 0;
    public long mergedDeltaCpuIdleTime = 0;

    @Override
    public String toString() {
        return "CpuIdleTimeStatInfo{stateTimeLists=" + this.stateTimeLists + ", stateDeltaTimeLists=" + this.stateDeltaTimeLists + ", totalCpuIdleTime=" + this.totalCpuIdleTime + ", deltaCpuIdleTime=" + this.deltaCpuIdleTime + ", mergedDeltaCpuIdleTime=" + this.mergedDeltaCpuIdleTime + '}';
    }
}
