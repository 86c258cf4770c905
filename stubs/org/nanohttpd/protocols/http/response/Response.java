/*
 * Stand-in for the nanohttpd 3.x class org.nanohttpd.protocols.http.response.Response (not
 * served); it is a response of the served nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD.Response),
 * which writes it to the client.
 */
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.nanohttpd.protocols.http.content.ContentType;

public class Response extends fi.iki.elonen.NanoHTTPD.Response {

    /**
     * @param data body, or null for none
     * @param totalBytes length of the body
     */
    protected Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    /**
     * A response with txt as its body, encoded with the charset of mimeType (ContentType's
     * encoding when mimeType names none).
     */
    public static Response newFixedLengthResponse(IStatus status, String mimeType, String txt) {
        // The library switches to UTF-8 when the charset cannot encode txt; here such characters
        // are replaced.
        byte[] bytes = txt == null ? new byte[0] : txt.getBytes(Charset.forName(new ContentType(mimeType).getEncoding()));
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }
}
