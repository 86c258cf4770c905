/*
 * Stand-in for the nanohttpd 3.x interface org.nanohttpd.protocols.http.response.IStatus (not
 * served); it is the served nanohttpd 2.3.1 fi.iki.elonen.NanoHTTPD.Response.IStatus, so a
 * status goes to the 2.3.1 response as it is.
 */
package org.nanohttpd.protocols.http.response;

public interface IStatus extends fi.iki.elonen.NanoHTTPD.Response.IStatus {
}
