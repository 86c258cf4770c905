/*
 * Stand-in for the nanohttpd 3.x enum org.nanohttpd.protocols.http.request.Method (not served);
 * the same constants as the served nanohttpd 2.3.1 fi.iki.elonen.NanoHTTPD.Method, which
 * HTTPSession maps by name.
 */
package org.nanohttpd.protocols.http.request;

/**
 * Unlike the library's Method, has no lookup(String).
 */
public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
