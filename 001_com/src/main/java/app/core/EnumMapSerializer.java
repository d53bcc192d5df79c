package app.core;

import io.Input;

import com.esotericsoftware.kryo.serializers.MapSerializer;

import java.util.EnumMap;

/**
 * EnumMap 序列化器
 *
 * <p>使用 Kryo 序列化 EnumMap，需要指定枚举类型。
 */
public class EnumMapSerializer extends MapSerializer<EnumMap> {
    /**
     * 枚举类型
     */
    private final Class<? extends Enum> enumType;

    /**
     * 构造函数
     *
     * @param enumType 枚举类型
     */
    public EnumMapSerializer(Class<? extends Enum> enumType) {
        this.enumType = enumType;
    }

    /**
     * 创建 EnumMap 实例
     *
     * @param kryo Kryo 实例
     * @param input 输入流
     * @param type EnumMap 类型
     * @param size 映射大小
     * @return 空的 EnumMap 实例
     */
    @Override
    public EnumMap c(com.esotericsoftware.kryo.search kryo, Input input, Class<? extends EnumMap> type, int size) {
        // EnumMap needs its key type at creation, so an empty map of enumType is made and the size
        // hint is ignored.
        return new EnumMap(this.enumType);
    }

    /**
     * 复制 EnumMap 实例
     *
     * @param kryo Kryo 实例
     * @param original 原始 EnumMap
     * @return 原始 EnumMap 的副本
     */
    @Override
    public EnumMap d(com.esotericsoftware.kryo.search kryo, EnumMap original) {
        // The copy has the same keys and the same value references as original.
        return new EnumMap(original);
    }
}
