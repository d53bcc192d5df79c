package app.core;

import java.util.Comparator;

/**
 * 事件排序比较器
 *
 * <p>用于比较两个 BookInfo3 对象的排序顺序，根据 minValue 和 maxValue 进行排序。
 */
public class EventOrderComparator implements Comparator<BookInfo3>
{

    /**
     * @param o1 对象1
     * @param o2 对象2
     * @return 比较结果，o1 < o2 返回负数，o1 > o2 返回正数；任一为 null 时返回 -1
     */
    @Override
    public int compare(BookInfo3 o1, BookInfo3 o2)
    {
        // 处理 null 情况
        if (o1 == null || o2 == null)
        {
            return -1;
        }
        
        // 比较起始位置 minValue
        int result = o1.minValue < o2.minValue ? -1 : (o1.minValue > o2.minValue ? 1 : 0);

        // 如果起始位置相同，比较结束位置 maxValue
        if (result == 0)
        {
            // On equal minValue the larger or equal maxValue sorts after, so two elements with
            // equal minValue never compare as 0.
            result = o1.maxValue >= o2.maxValue ? 1 : -1;
        }
        return result;
    }
}
