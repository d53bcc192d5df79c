/*
 * Writes a multipart/form-data body part by part. Each part is a boundary line, headers, a blank
 * line, the payload and a trailing CRLF. useChunkStream picks chunkStream or bodyStream for every
 * write, so the chosen stream must be set before any part is added. Parts may be added in any
 * order, and finishRequest goes last: it writes the closing delimiter and closes the stream.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

public abstract class MultipartFormWriter implements FileUploader {
    public UncloseableDataOutput bodyStream;
    public NoCloseGzipStream chunkStream;
    public boolean useChunkStream;
    public final String boundary;
    public String charset;

    public MultipartFormWriter(String url, String charset, Map<String, String> params, boolean useChunk) {
        this.charset = charset;
        this.useChunkStream = useChunk;
        // Time-based, so at time 12345 every part starts with "--AAA12345AAA".
        boundary = "AAA" + System.currentTimeMillis() + "AAA";
    }
    
    @Override
    public String finishRequest() throws IOException {
        // The trailing "--" marks the end of the body. Header and delimiter text use the platform
        // default charset.
        String ending = "\r\n--" + boundary + "--" + "\r\n";
        byte[] endBytes = ending.getBytes();
        
        // The chunk stream is finished before it is closed; the body stream is flushed before it
        // is closed.
        if (useChunkStream) {
            chunkStream.write(endBytes);
            chunkStream.finishStream();
            chunkStream.closeStream();
        } else {
            bodyStream.write(endBytes);
            bodyStream.flush();
            bodyStream.closeStream();
        }
        
        // Always returns an empty string.
        return "";
    }

    @Override
    public void addParam(String name, String value) {
        addParam(name, value, false);
    }

    @Override
    public void addFiles(String name, File... files) throws IOException {
        // The field name also serves as the filename, and no extra headers are added.
        addFilesWithHeaders(name, null, files);
    }

    @Override
    public void addParam(String name, String value, boolean encrypt) {
        // A text part whose header names the charset that is also used to encode the value.
        StringBuilder header = new StringBuilder();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        header.append("Content-Disposition: form-data; name=\"");
        header.append(name);
        header.append("\"");
        header.append("\r\n");
        header.append("Content-Type: text/plain; charset=");
        header.append(charset);
        header.append("\r\n");
        header.append("\r\n");
        
        // Write failures here are caught, so addParam throws nothing from the stream.
        try {
            if (useChunkStream) {
                chunkStream.write(header.toString().getBytes());
            } else {
                bodyStream.write(header.toString().getBytes());
            }
        } catch (IOException e) {
        }
        
        // An unknown charset name makes Charset.forName throw. With encrypt set, the encrypted
        // bytes replace the plain ones.
        byte[] valueBytes = value.getBytes(Charset.forName(charset));
        if (encrypt) {
            valueBytes = NetworkConfig.get().getEncryptImpl().encrypt(valueBytes);
        }
        
        try {
            if (useChunkStream) {
                chunkStream.write(valueBytes);
                chunkStream.write("\r\n".getBytes());
            } else {
                bodyStream.write(valueBytes);
                bodyStream.write("\r\n".getBytes());
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void addStreamParts(String name, Map headers, MultipartUtil.Part... fileParts) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        header.append("Content-Disposition: form-data; name=\"");
        header.append(name);
        header.append("\"; filename=\"");
        header.append(name);
        header.append("\"");
        
        if (headers != null) {
            for (Object entryObj : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                header.append("; ");
                header.append((String) entry.getKey());
                header.append("=\"");
                header.append((String) entry.getValue());
                header.append("\"");
            }
        }
        
        header.append("\r\n");
        header.append("Content-Transfer-Encoding: binary");
        header.append("\r\n");
        header.append("\r\n");
        
        if (useChunkStream) {
            chunkStream.write(header.toString().getBytes());
        } else {
            bodyStream.write(header.toString().getBytes());
        }
        
        // MultipartUtil writes the part payloads to whichever stream is selected.
        MultipartUtil.writeParts(useChunkStream ? chunkStream : bodyStream, fileParts);
        
        // Only the body stream is flushed after a part.
        if (useChunkStream) {
            chunkStream.write("\r\n".getBytes());
        } else {
            bodyStream.write("\r\n".getBytes());
            bodyStream.flush();
        }
    }

    @Override
    public void addFile(String name, File file, Map<String, String> headers) throws IOException {
        // Uses the file's own name as the filename. headers is iterated directly, so it must not
        // be null here, unlike in addFilesWithHeaders.
        String fileName = file.getName();
        StringBuilder header = new StringBuilder();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        header.append("Content-Disposition: form-data; name=\"");
        header.append(name);
        header.append("\"; filename=\"");
        header.append(fileName);
        header.append("\"");
        
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            header.append("; ");
            header.append((String) entry.getKey());
            header.append("=\"");
            header.append((String) entry.getValue());
            header.append("\"");
        }
        
        header.append("\r\n");
        header.append("Content-Transfer-Encoding: binary");
        header.append("\r\n");
        header.append("\r\n");
        
        if (useChunkStream) {
            chunkStream.write(header.toString().getBytes());
        } else {
            bodyStream.write(header.toString().getBytes());
        }
        
        // Copies the file in 8192-byte reads. The input is closed in finally even if a write
        // fails.
        FileInputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int bytesRead;
        
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (useChunkStream) {
                    chunkStream.write(buffer, 0, bytesRead);
                } else {
                    bodyStream.write(buffer, 0, bytesRead);
                }
            }
        } finally {
            inputStream.close();
        }
        if (useChunkStream) {
            chunkStream.write("\r\n".getBytes());
        } else {
            bodyStream.write("\r\n".getBytes());
            bodyStream.flush();
        }
    }

    @Override
    public void addFilesWithHeaders(String name, Map<String, String> headers, File... files) throws IOException {
        // Same header layout as addStreamParts, with optional headers, then all the given files
        // are written as the payload of this one part.
        StringBuilder header = new StringBuilder();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        header.append("Content-Disposition: form-data; name=\"");
        header.append(name);
        header.append("\"; filename=\"");
        header.append(name);
        header.append("\"");
        
        if (headers != null) {
            Iterator iterator = headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                header.append("; ");
                header.append((String) entry.getKey());
                header.append("=\"");
                header.append((String) entry.getValue());
                header.append("\"");
            }
        }
        
        header.append("\r\n");
        header.append("Content-Transfer-Encoding: binary");
        header.append("\r\n");
        header.append("\r\n");
        
        if (useChunkStream) {
            chunkStream.write(header.toString().getBytes());
        } else {
            bodyStream.write(header.toString().getBytes());
        }
        
        MultipartUtil.writeFiles(useChunkStream ? chunkStream : bodyStream, files);
        
        if (useChunkStream) {
            chunkStream.write("\r\n".getBytes());
        } else {
            bodyStream.write("\r\n".getBytes());
            bodyStream.flush();
        }
    }


}
