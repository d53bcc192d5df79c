/*
 * Contract for an HTTP client. Its post variants send a string body, a raw file, a multipart file
 * or a multipart string field, each with a content type and extra headers. putHeader adds a single
 * header, and execute returns an HttpResponse.
 */
package app.core;

import com.bytedance.services.apm.api.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface HttpClient {
   HttpResponse execute() throws IOException;

   void post(String url, String body, String contentType, Map<String, String> headers) throws IOException;

   void postFile(String url, File file, String contentType, Map<String, String> headers) throws IOException;

   void postFileMultipart(String url, File file, String fileName, String contentType, Map<String, String> headers) throws IOException;

   void postMultipart(String url, String name, String body, String contentType, Map<String, String> headers) throws IOException;

   void putHeader(String name, String value);
}
