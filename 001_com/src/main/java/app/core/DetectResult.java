package app.core;

/**
 * Holds a name, a message and a code with no validation.
 */
public class DetectResult extends Placeholder {
    public String name;
    public String message;
    public int code;

    public DetectResult() {}
}
