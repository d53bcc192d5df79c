package app.core;

import java.util.Comparator;

/**
 * 事件排序比较器
 *
 * <p>用于比较两个 ShelfBookHolder 对象的排序顺序，根据 minValue 和 maxValue 进行排序。
 */
public class EventOrderComparator implements Comparator<ShelfBookHolder>
{

    /**
     * @param o1 对象1
     * @param o2 对象2
     * @return 比较结果，o1 < o2 返回负数，o1 > o2 返回正数；null 排在非 null 之前，两者都为 null 时返回 0
     */
    @Override
    public int compare(ShelfBookHolder o1, ShelfBookHolder o2)
    {
        // 处理 null 情况
        if (o1 == null || o2 == null)
        {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        
        // 比较起始位置 minValue
        int result = o1.minValue < o2.minValue ? -1 : (o1.minValue > o2.minValue ? 1 : 0);

        // 如果起始位置相同，比较结束位置 maxValue
        if (result == 0)
        {
            // On equal minValue the larger maxValue sorts after; equal maxValue compares as 0.
            result = o1.maxValue < o2.maxValue ? -1 : (o1.maxValue > o2.maxValue ? 1 : 0);
        }
        return result;
    }
}
