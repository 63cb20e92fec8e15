/*
 * Builds one multipart body in memory: a part header naming the file, the raw file bytes, then the
 * closing delimiter. getBodyContentType announces the same BOUNDARY that getBody writes, so the
 * two must stay in step. The reply is decoded with the charset from its headers and passed to
 * listener.
 */
package com.zeus.messengervk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

/**
 * POSTs one file as multipart/form-data in the field "photo" and hands the reply body on as a
 * String.
 */
public class MultipartRequest extends Request<String> {

    /**
     * Static, so it is computed once when the class loads and every request shares it. The content
     * type and the body delimiters both read this one value.
     */
    private static final String BOUNDARY = "----FormBoundary" + System.currentTimeMillis();
    private static final String LINE_END = "\r\n";

    private final File file;
    private final Response.Listener<String> listener;

    public MultipartRequest(String url, File file, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.file = file;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        // The MIME type is guessed from the file extension, for example "a.jpg" gives image/jpeg.
        // An unknown extension falls back to a generic binary type.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null)
            type = "application/octet-stream";
        // The whole file is copied into memory before sending, so the body's size equals the
        // file's size plus the header and delimiter bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The part header is followed by a blank line, which ends the headers. The file bytes
            // start right after it.
            bos.write(("--" + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"photo\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + type + LINE_END + LINE_END).getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                bos.write(buffer, 0, read);
            in.close();
            // The CRLF closes the file data. The boundary with a trailing "--" marks the end of
            // the multipart body.
            bos.write((LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
        } catch (IOException e) {
            // Volley reports an exception from here to the error listener.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset named in the reply's Content-Type, or UTF-8 when it names none.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
