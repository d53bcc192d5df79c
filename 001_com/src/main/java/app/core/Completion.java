/*
 * Callback contract with one method, complete(), that takes and returns nothing.
 */
package app.core;

public interface Completion
{
    void complete();
}
