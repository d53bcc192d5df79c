/*
 * Answers yes or no for a code string paired with an int flag.
 */
package app.callback2;

public interface Checker {

    public boolean check(String code, int flag);
}
