/*
 * Callback that receives an Annotation together with one of three integer result codes.
 */
package app.core;

public interface AnnotationResultCallback {
    int RESULT_ONE = 1;
    int RESULT_TWO = 2;
    int RESULT_THREE = 3;

    void onResult(Annotation file, int result);
}
