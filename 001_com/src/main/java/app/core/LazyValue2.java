package app.core;

/**
 * Desc：对象锁双检懒加载类
 */

public abstract class LazyValue2<T> {

    public volatile T value;

    public abstract T create(Object... objects);

    public final T get(Object... objects) {
        // Checked again under the lock; a null result from create is retried on the next call, and
        // the arguments are used only then.
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = create(objects);
                }
            }
        }
        return value;
    }

}
