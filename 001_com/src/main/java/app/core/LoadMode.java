/*
 * Two-constant enum whose constructor discards the int it receives.
 */
package app.core;

public enum LoadMode {
    L0(0),
    L1(1);

    LoadMode(int value) {}
}
