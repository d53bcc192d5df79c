/*
 * Factory whose create call returns a new PayloadWrapper built around this factory.
 */
package app.core;

public class ContentFactory implements Factory {
    public ContentFactory() {
    }

    @Override
    public Object create() {
        return new PayloadWrapper(this);
    }
}
