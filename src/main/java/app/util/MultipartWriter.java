/*
 * Streams a multipart/form-data request body over an HttpURLConnection. The constructor sets up
 * the connection and opens its output stream, so it must run before the connection is connected.
 * After that, text fields and files can be added in any order, and finish must be called once, at
 * the end. Part headers go through a character writer while file bytes go straight to the raw
 * stream, so the writer is flushed before raw bytes are written to keep the two in order.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class MultipartWriter {

    //region Fields
    private final String boundary;
    private final String charset;
    private final OutputStream outputStream;
    private final PrintWriter writer;
    //endregion

    public MultipartWriter(HttpURLConnection connection, String charset) throws IOException {
        this.charset = charset;
        // Built from the current time in milliseconds. It is written before every part and, with
        // trailing dashes, once at the end.
        this.boundary = "===" + System.currentTimeMillis() + "===";


        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("content-type", "multipart/form-data; charset=" + charset + "; boundary=" + boundary);

        this.outputStream = connection.getOutputStream();
        // Auto-flush applies only to println-style calls, not to append, which is why flush is
        // called explicitly below.
        this.writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    //region Public
    public void addFile(String fieldName, File uploadFile) throws IOException {
        addFilePart(fieldName, uploadFile, null);
    }

    /**
     * A blank filename falls back to the file's own name. The name also drives the content-type
     * guess, with application/octet-stream when nothing matches.
     */
    public void addFilePart(String fieldName, File uploadFile, String filename) throws IOException {

        if (StringUtils.isBlank(filename)) {
            filename = uploadFile.getName();
        }

        writer.append("--" + boundary).append("\r\n");
        writer.append("content-disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"")
                .append("\r\n");
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append("content-type: " + contentType).append("\r\n");
        writer.append("content-transfer-encoding: binary").append("\r\n");

        writer.append("\r\n");
        writer.flush();

        // The file is copied in 4 KB chunks, and the input stream is closed even if a read or
        // write fails.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }

        outputStream.flush();

        writer.append("\r\n");
        writer.flush();
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("content-disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("content-type: text/plain; charset=" + charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public void finish() {
        writer.flush();

        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer also closes the connection's output stream, so no part can be added
        // afterwards.
        writer.close();
    }
    //endregion
}
