/*
 * Single-method callback interface; implementers put their work in run2.
 */
package app.core;

public interface Task {
    void run2();
}
