package app.core;

/**
 * stub占位类
 */
public class ReservedStub {

    /**
     * No fields or behavior; the constructor does nothing.
     */
    public ReservedStub() {

    }

}
