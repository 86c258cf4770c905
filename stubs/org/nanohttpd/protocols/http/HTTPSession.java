/*
 * Stand-in for the nanohttpd 3.x class org.nanohttpd.protocols.http.HTTPSession (not served);
 * hands each call on to the session of the served nanohttpd 2.3.1 (fi.iki.elonen) it wraps.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Only the IHTTPSession methods and getBodySize are carried over; the library's session also runs
 * requests, keeps cookies and parameters and manages temp files.
 */
public class HTTPSession implements IHTTPSession {

    private static final String CONTENT_TYPE = "content-type";

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    private final long bodySize;

    /**
     * Package-private and wrapping a 2.3.1 session, where the library's constructor takes the
     * server, a temp file manager and the connection's streams.
     */
    HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session, long bodySize) {
        this.session = session;
        this.bodySize = bodySize;
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    @Override
    public Method getMethod() {
        return Method.valueOf(session.getMethod().name());
    }

    @Override
    public String getQueryParameterString() {
        return session.getQueryParameterString();
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    /**
     * Content-Length, or the bytes that came after the headers when there is none.
     */
    public long getBodySize() {
        return bodySize;
    }

    @Override
    public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
        // 2.3.1 decodes a body with no charset as US-ASCII (or UTF-8 without the header), which
        // loses bytes; for the time of parsing it is given the charset ContentType reports, so
        // postData.getBytes(new ContentType(header).getEncoding()) gives the body bytes back.
        Map<String, String> headers = session.getHeaders();
        String header = headers.get(CONTENT_TYPE);
        headers.put(CONTENT_TYPE, (header == null ? "" : header) + "; charset=" + ContentType.BODY_CHARSET);
        try {
            session.parseBody(files);
        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
            Status status;
            try {
                status = Status.valueOf(e.getStatus().name());
            } catch (IllegalArgumentException unknown) {
                // The library passes its own status on unchanged; here any status without a
                // constant of the same name in this stub's Status becomes INTERNAL_ERROR.
                status = Status.INTERNAL_ERROR;
            }
            throw new NanoHTTPD.ResponseException(status, e.getMessage());
        } finally {
            if (header == null) {
                headers.remove(CONTENT_TYPE);
            } else {
                headers.put(CONTENT_TYPE, header);
            }
        }
    }
}
