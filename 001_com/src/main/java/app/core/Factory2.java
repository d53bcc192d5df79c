package app.core;

/**
 * 实例创建工厂。
 */
public interface Factory2<T> {

    /**
     * Implementations decide whether each call returns a new instance or a shared one.
     */
    T create();

}
