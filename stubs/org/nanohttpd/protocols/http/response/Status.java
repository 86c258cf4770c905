/*
 * Stand-in for the nanohttpd 3.x enum org.nanohttpd.protocols.http.response.Status (not served);
 * the codes and status lines are those of the served nanohttpd 2.3.1
 * fi.iki.elonen.NanoHTTPD.Response.Status of the same name.
 */
package org.nanohttpd.protocols.http.response;

/**
 * Holds only a few of the library's status constants and none of its lookup by code, so other
 * codes cannot be sent through this enum.
 */
public enum Status implements IStatus {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    PARTIAL_CONTENT(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT),
    NOT_MODIFIED(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED),
    BAD_REQUEST(fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST),
    FORBIDDEN(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN),
    NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND),
    GONE(fi.iki.elonen.NanoHTTPD.Response.Status.GONE),
    RANGE_NOT_SATISFIABLE(fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE),
    /**
     * Stands for any other 2.3.1 status of a body that could not be parsed.
     */
    INTERNAL_ERROR(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR);

    private final fi.iki.elonen.NanoHTTPD.Response.Status status;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status status) {
        this.status = status;
    }

    @Override
    public String getDescription() {
        return status.getDescription();
    }

    @Override
    public int getRequestStatus() {
        return status.getRequestStatus();
    }
}
