/*
 * Pairs a generic value with an integer index, both public fields.
 */
package app.core;

public class IndexedValue<T>  extends BaseBean {
    public int index;
    public T value;
}
