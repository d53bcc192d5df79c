package app.core;

/**
 * 实例化器接口。
 * 定义创建新实例的标准方法。
 * @param <T> 需要实例化的类型
 */
public interface ObjectInstantiator<T> {

    /**
     * 创建并返回一个新的实例。
     * @return 新创建的实例
     */
    T newInstance();
}
