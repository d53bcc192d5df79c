/*
 * Callback interface that receives the outcome of an ApiRequest as a StatusResult.
 */
package app.core;

public interface ApiCallback {
    void onResponse(ApiRequest request, StatusResult result);
}
