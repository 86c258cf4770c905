/*
 * Stand-in for the nanohttpd 3.x interface org.nanohttpd.protocols.http.IHTTPSession (not
 * served); implemented by HTTPSession over a session of the served nanohttpd 2.3.1.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

/**
 * Lacks the library's execute, getCookies, getParameters and remote-address methods.
 */
public interface IHTTPSession {

    /**
     * Request headers, names in lower case.
     */
    Map<String, String> getHeaders();

    InputStream getInputStream();

    Method getMethod();

    String getQueryParameterString();

    String getUri();

    /**
     * Reads the body; a body that is not a form is put under the key "postData", decoded with
     * the encoding of ContentType made from the request's content-type header.
     */
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
