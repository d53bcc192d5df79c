/*
 * Single query method returning strings for a query, keyword and start time.
 */
package app.core;

import java.util.List;

public interface SearchService {

    List<String> query(String query, String keyword, long startTime);

}
