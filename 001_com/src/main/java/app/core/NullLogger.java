/*
 * StringEventListener whose start and end callbacks both do nothing, usable wherever a listener is
 * required.
 */
package app.core;

public class NullLogger implements StringEventListener {
    @Override
    public void onStart(String string) {

    }

    @Override
    public void onEnd(String string) {

    }
}
