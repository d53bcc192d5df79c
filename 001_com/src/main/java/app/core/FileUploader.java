/*
 * Declares the upload operations a sender must provide: setting keyed properties, reading content,
 * writing named files or text, and posting one or many files with string parameters, or multipart
 * form parts, to a URL.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface FileUploader {

    void setProperty(String key, String value, boolean format);

    String getContent() throws IOException;

    void writeFiles(String fileName, File... files) throws IOException;

    void writeText(String s1, String s2);

    void postFile(String url, File file, Map<String, String> params) throws IOException;

    void postFiles(String url, Map<String, String> params, File... files) throws IOException;

    void postMultipart(String url, Map params, UploadForm.FilePart... fileParts) throws IOException;
}
