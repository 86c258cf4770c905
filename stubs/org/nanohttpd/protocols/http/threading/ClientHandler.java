/*
 * Stand-in for the nanohttpd 3.x class org.nanohttpd.protocols.http.threading.ClientHandler (not
 * served); runs and closes a client handler of the served nanohttpd 2.3.1
 * (fi.iki.elonen.NanoHTTPD.ClientHandler), which serves one connection.
 */
package org.nanohttpd.protocols.http.threading;

public class ClientHandler implements Runnable {

    private final fi.iki.elonen.NanoHTTPD.ClientHandler handler;

    /**
     * The library's constructor takes the server, an input stream and the accepted socket instead.
     */
    public ClientHandler(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        this.handler = handler;
    }

    /**
     * Serves the requests of the connection until it ends, then reports closed to the runner.
     */
    @Override
    public void run() {
        handler.run();
    }

    /**
     * Closes the connection's socket.
     */
    public void close() {
        handler.close();
    }
}
