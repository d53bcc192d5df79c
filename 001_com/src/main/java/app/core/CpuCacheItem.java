/*
 * Mutable record of CPU usage for one scene (mixed, foreground or background). It holds current
 * and peak rate and stats values, a scene name, the first timestamp seen, and a counter that the
 * constructor sets to zero; toString prints every field.
 */
package app.core;

public class CpuCacheItem {
    public Scene type;
    public double rate;
    public double maxRate;
    public double cpuStats;
    public double maxCpuStats;
    public String sceneName;
    public long firstTimestamp;
    public int times = 0;

    public CpuCacheItem(Scene scene, long ts) {
        this.type = scene;
        this.firstTimestamp = ts;
        this.times = 0;
    }

    public enum Scene {
        MIX, FRONT, BACK
    }

    @Override
    public String toString() {
        return "CpuCacheItem{" +
                "type=" + type +
                ", metricRate=" + rate +
                ", metricMaxRate=" + maxRate +
                ", metricCpuStats=" + cpuStats +
                ", metricMaxCpuStats=" + maxCpuStats +
                ", sceneString='" + sceneName + '\'' +
                ", firstTs=" + firstTimestamp +
                ", times=" + times +
                '}';
    }
}
