/*
 * Holds a record's enabled flag, type code, code, count, tag, two text-and-level pairs, and a book
 * id and type as public fields, with no logic of its own.
 */
package app.core;

/**
 * 数据记录类
 */
public class DataRecord {
    /**
     * 是否启用
     */
    public boolean enabled;
    
    /**
     * 类型代码
     */
    public int typeCode;
    
    /**
     * 代码
     */
    public int code;
    
    /**
     * 第一级计数
     */
    public int firstCount;
    
    /**
     * 标签
     */
    public String tag;
    
    /**
     * 第一级文本
     */
    public String firstText;
    
    /**
     * 第一级等级
     */
    public int firstLevel;
    
    /**
     * 第二级文本
     */
    public String secondText;
    
    /**
     * 第二级等级
     */
    public int secondLevel;

    public int bookId;

    public int bookType;
}
