/*
 * Holds per-cluster maps from CPU frequency to time for total, delta and merged readings, and sums
 * them. On its first call, sumCpuTime gets the per-cluster frequency counts from CpuClusterInfo,
 * computing and caching them under the class lock if they are absent. It then adds up every time
 * in a list, but only when the list has one map per cluster. toString fills each total lazily and
 * treats 0 as not yet computed.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcTimeInStateInfo implements Marker7{
    public List<LinkedHashMap<Long, Long>> freqTimeMapList = new ArrayList<LinkedHashMap<Long, Long>>();
    public List<LinkedHashMap<Long, Long>> freqDeltaTimeMapList = new ArrayList<LinkedHashMap<Long, Long>>();
    public List<LinkedHashMap<Long, Long>> mergeTimeMapList = new ArrayList<>();
    public List<Integer> clusterSizes;
    public boolean initialized = false;
    public long totalCpuTime=0;
    public long totalDeltaCpuTime=0;
    public long totalMergeCpuTime=0;

    /**
     * Returns 0 for a null or empty list, or when the list size differs from the cluster count.
     * With cluster sizes [4, 3], the maps {a:10, b:5} and {c:7} sum to 22, while a list of one map
     * gives 0. Only the number of maps is checked against the clusters, not how many entries each
     * map has.
     */
    public final long sumCpuTime(List<LinkedHashMap<Long, Long>> timeMapList) {
        if (!initialized) {
            List<Integer> sizes;
            // the per-cluster frequency counts are computed once and shared
            synchronized (CpuClusterInfo.class) {
                sizes = CpuClusterInfo.clusterSizes;
                if (sizes == null) {
                    List<CpuClusterInfo.Cluster> clusters = CpuClusterInfo.getClusters();
                    ArrayList<Integer> counted = new ArrayList<>();
                    for (CpuClusterInfo.Cluster cluster : clusters) {
                        counted.add(cluster.frequencies.size());
                    }
                    CpuClusterInfo.clusterSizes = counted;
                    sizes = counted;
                }
            }
            // Keeping the sizes on the instance means later calls skip the class lock entirely.
            clusterSizes = sizes;
            initialized=true;
        }
        long result = 0;
        if (timeMapList == null || timeMapList.isEmpty()) {
            return result;
        }
        int listSize = timeMapList.size();
        //  检查集合大小是否与聚类数一致
        if (listSize != clusterSizes.size()) {
            return result;
        }
        for (int i = 0; i < listSize; ++i) {
            LinkedHashMap<Long, Long> freqMap = timeMapList.get(i);
            for (Map.Entry<Long, Long> entry : freqMap.entrySet()) {
                result += entry.getValue();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Each total of 0 triggers a sum, and the result is stored back into its field, so a sum
        // that is really 0 is recomputed on every call.
        return "ProcTimeInStateInfo{" +
                "freqTimeMapList=" + freqTimeMapList +
                ", freqDeltaTimeMapList=" + freqDeltaTimeMapList +
                ", totalCpuTime=" + (totalCpuTime==0?(totalCpuTime=sumCpuTime(freqTimeMapList)):totalCpuTime)+
                ", totalDeltaCpuTime=" + (totalDeltaCpuTime==0?(totalDeltaCpuTime=sumCpuTime(freqDeltaTimeMapList)):totalDeltaCpuTime)+
                ", totalMergeCpuTime=" + (totalMergeCpuTime==0?(totalMergeCpuTime=sumCpuTime(mergeTimeMapList)):totalMergeCpuTime)+
                '}';
    }
}
