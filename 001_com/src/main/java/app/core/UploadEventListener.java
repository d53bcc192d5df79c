/*
 * Callback contract that receives an integer event code with an untyped payload.
 */
package app.core;

public interface UploadEventListener {

    void onUploadEvent(int event, Object data);

}
