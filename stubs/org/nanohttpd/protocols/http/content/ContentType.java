/*
 * Stand-in for the nanohttpd 3.x class org.nanohttpd.protocols.http.content.ContentType (not
 * served); the header is parsed by the served nanohttpd 2.3.1 (fi.iki.elonen.NanoHTTPD.ContentType).
 */
package org.nanohttpd.protocols.http.content;

/**
 * A header without charset gives ISO-8859-1 here, where the library's ContentType gives US-ASCII,
 * and UTF-8 for no header.
 */
public class ContentType {

    /**
     * Encoding of a header without charset, and of no header: one byte per char, so text decoded
     * with it turns back into the same bytes. HTTPSession.parseBody has the body read with it too.
     */
    public static final String BODY_CHARSET = "ISO-8859-1";

    private final String contentType;

    private final String encoding;

    /**
     * @param contentTypeHeader value of a Content-Type or Accept header; may be null
     */
    public ContentType(String contentTypeHeader) {
        // 2.3.1 takes the first charset of the header, so the one appended counts only when the
        // header has none.
        String[] parsed = Parser.parse((contentTypeHeader == null ? "" : contentTypeHeader) + "; charset=" + BODY_CHARSET);
        contentType = parsed[0];
        encoding = parsed[1];
    }

    /**
     * The media type, e.g. "text/xml"; empty when the header has none.
     */
    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * 2.3.1 keeps its header parser in a class that only its subclasses may name.
     */
    private abstract static class Parser extends fi.iki.elonen.NanoHTTPD {

        private Parser() {
            super(0);
        }

        static String[] parse(String header) {
            fi.iki.elonen.NanoHTTPD.ContentType parsed = new fi.iki.elonen.NanoHTTPD.ContentType(header);
            return new String[] {parsed.getContentType(), parsed.getEncoding()};
        }
    }
}
