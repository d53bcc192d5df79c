/*
 * Mutable holder of a cached duration, a size and a JSON string; toString prints all three fields.
 */
package app.core;

public class ChapterDurationValue {
    public long durationCache;//时长
    public int size;//大小
    public String json;//json 格式字符串

    @Override
    public String toString() {
        return "ChapterDurationValue{" +
                "durationCache=" + durationCache +
                ", size=" + size +
                ", json='" + json + '\'' +
                '}';
    }
}
