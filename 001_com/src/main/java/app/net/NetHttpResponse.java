/*
 * HTTP response accessors: status, headers, text or byte body, error and request statistics.
 */
package app.net;

import app.stats.RequestStats;

import java.util.List;
import java.util.Map;

/**
 * HTTP响应接口
 */
public interface NetHttpResponse {

	int getStatusCode();

	Map<String, List<String>> getHeaders();

	String getBodyText();

	byte[] getBodyBytes();

	Throwable getError();

	RequestStats getStats();

}
