package app.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The header lines of an HTTP request, in the order received; names match case-insensitively. */
public class RequestHeaders {
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The value of the header called name, or null. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> pair : headers.entrySet()) {
            if (pair.getKey().equalsIgnoreCase(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public Set<Map.Entry<String, String>> getHeaderPairs() {
        return headers.entrySet();
    }
}
