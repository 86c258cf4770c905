/*
 * Stand-in for the nanohttpd 3.x interface org.nanohttpd.protocols.http.threading.IAsyncRunner
 * (not served); NanoHTTPD.setAsyncRunner hands it the client handlers of the served nanohttpd
 * 2.3.1 server.
 */
package org.nanohttpd.protocols.http.threading;

public interface IAsyncRunner {

    /**
     * Closes the connections of all handlers still running (server stop).
     */
    void closeAll();

    /**
     * Called by the handler itself when its connection has ended.
     */
    void closed(ClientHandler clientHandler);

    /**
     * Runs the handler of a newly accepted connection.
     */
    void exec(ClientHandler clientHandler);
}
