/*
 * Stand-in for the nanohttpd 3.x class org.nanohttpd.protocols.http.NanoHTTPD (that package
 * layout is not served). The HTTP work is handed on to the served nanohttpd 2.3.1 server
 * (fi.iki.elonen.NanoHTTPD): its sessions are passed to serve(IHTTPSession) as HTTPSession and its
 * client handlers are run by the IAsyncRunner set here.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.threading.ClientHandler;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

/**
 * serve is public and abstract here, where the library's is protected and by default answers Not
 * Found; there is also no hostname constructor.
 */
public abstract class NanoHTTPD {

    public static final String MIME_PLAINTEXT = fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;

    public static final String MIME_HTML = fi.iki.elonen.NanoHTTPD.MIME_HTML;

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new Server(port, this);
    }

    /**
     * Answers one request; runs on the thread of the request's client handler.
     */
    public abstract Response serve(IHTTPSession session);

    /**
     * Client handlers of the server are run by runner from now on.
     */
    public void setAsyncRunner(IAsyncRunner runner) {
        server.setAsyncRunner(new RunnerAdapter(runner));
    }

    /**
     * Binds the port and starts the listener thread; a busy port throws BindException.
     *
     * @param timeout socket read timeout, ms
     */
    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    /**
     * Closes the listening socket and all client connections (IAsyncRunner.closeAll).
     */
    public void stop() {
        server.stop();
    }

    public static String getMimeTypeForFile(String uri) {
        return fi.iki.elonen.NanoHTTPD.getMimeTypeForFile(uri);
    }

    public static class ResponseException extends Exception {

        private final Status status;

        public ResponseException(Status status, String message) {
            super(message);
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * The 2.3.1 server; each request it reads is answered by serve(IHTTPSession) of the owner.
     */
    private static class Server extends fi.iki.elonen.NanoHTTPD {

        private final NanoHTTPD owner;

        Server(int port, NanoHTTPD owner) {
            super(port);
            this.owner = owner;
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            // The 2.3.1 session class, with the body size, can be named only in a subclass.
            long bodySize = ((fi.iki.elonen.NanoHTTPD.HTTPSession) session).getBodySize();
            return owner.serve(new org.nanohttpd.protocols.http.HTTPSession(session, bodySize));
        }
    }

    /**
     * Passes the 2.3.1 server's client handlers to an IAsyncRunner, each as one ClientHandler
     * from exec until closed.
     */
    private static class RunnerAdapter implements fi.iki.elonen.NanoHTTPD.AsyncRunner {

        private final IAsyncRunner runner;

        private final Map<fi.iki.elonen.NanoHTTPD.ClientHandler, ClientHandler> handlers = new ConcurrentHashMap<>();

        RunnerAdapter(IAsyncRunner runner) {
            this.runner = runner;
        }

        @Override
        public void closeAll() {
            runner.closeAll();
        }

        @Override
        public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
            ClientHandler handler = handlers.remove(clientHandler);
            if (handler != null) {
                runner.closed(handler);
            }
        }

        @Override
        public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler clientHandler) {
            ClientHandler handler = new ClientHandler(clientHandler);
            handlers.put(clientHandler, handler);
            runner.exec(handler);
        }
    }
}
