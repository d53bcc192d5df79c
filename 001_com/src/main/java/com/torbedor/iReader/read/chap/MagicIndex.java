package com.torbedor.iReader.read.chap;

import androidx.collection.ArrayMap;

/**
 * 产品ID和智能章节索引匹配对象
 */
public class MagicIndex {

    public static final String MAGIC_ID_KEY = "magicId";

    public int id;
    public int loadState;
    /** The newest issue id (vId) the server reports for this magazine. */
    public int vs;
    private ArrayMap<String, Integer> indexMap;// 存放章节的name和索引
    public MagicIndex.SourceType sourceType;// 来源于EBK3还是Magic

    /**
     * 根据产品ID获取产品的索引位置
     *
     * @param chapId productId
     * @return 索引位置，如果为-1则表示错误
     */
    public int getIndex(String chapId) {
        // -1 means not found: no map yet, an empty map, an unknown chapId, or a null stored
        // position.
        if (indexMap == null || indexMap.isEmpty()) {
            return -1;
        }
        Integer index = indexMap.get(chapId);
        return index == null ? -1 : index;
    }

    public void putIndex(String chapId, Integer position) {
        if (indexMap == null) {
            // The map is created on the first put, so getIndex before any put returns -1.
            indexMap = new ArrayMap<>();
        }
        indexMap.put(chapId, position);
    }

    /**
     * 智能章节来源类型
     */
    public enum SourceType {
        EBK3,
        MAGIC
    }
}
