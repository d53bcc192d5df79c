/*
 * Getter and setter pair for an integer visibility value.
 */
package app.core;

public interface VisibilityControl {

    void setInVisible(int v);

    int getInVisible();
}
