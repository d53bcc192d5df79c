/*
 * Holds a string-to-string parameter map behind a getter and setter; the map is stored as given,
 * possibly null.
 */
package app.core;

import java.util.Map;

public class RequestParams {
    private Map<String, String> params;


    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public static RequestParams fromString(String jsonStr) {
        return null;
    }

    public void merge(RequestParams other) {
    }
}
