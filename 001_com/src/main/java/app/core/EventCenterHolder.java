/*
 * Holds one shared EventRecorder in a static field, created when the class loads.
 */
package app.core;

public class EventCenterHolder {
    public static EventRecorder eventCenter = new EventRecorder();
}
