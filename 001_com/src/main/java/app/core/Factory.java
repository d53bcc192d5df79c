package app.core;

/**
 * 使用函数式接口的抽象创建对象的工厂
 *
 * @param <T> 被创建对象的类型
 */
public interface Factory<T> {

    /**
     * create. Implementations decide whether each call returns a new instance or a shared one.
     *
     * @return T 泛型对象
     */
    T create();
}
