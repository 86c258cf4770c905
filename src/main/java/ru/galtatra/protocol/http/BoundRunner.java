/*
 * nanohttpd runner that records each client handler in a list from exec until closed reports it,
 * and runs the handler on the given ExecutorService. closeAll closes a snapshot of that list, so
 * handlers that call closed while being closed do not change the list being walked. All list
 * access synchronizes on the list itself.
 */
package ru.galtatra.protocol.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.nanohttpd.protocols.http.threading.ClientHandler;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

import ru.galtatra.util.logging.Log;

/**
 * Runs the HTTP client handlers on the service's pool, so that stopping the pool also waits for
 * the requests being served.
 */
public class BoundRunner implements IAsyncRunner {

    private static final Log logger = Log.getInstance();

    private final ExecutorService executorService;

    /**
     * Handlers from exec until closed.
     */
    private final List<ClientHandler> running = new ArrayList<>();

    public BoundRunner(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void closeAll() {
        List<ClientHandler> handlers;
        synchronized (running) {
            // The copy is taken under the lock, and the handlers are closed outside it, so closed
            // can take the lock without waiting on this loop.
            handlers = new ArrayList<>(running);
        }
        for (ClientHandler handler : handlers) {
            handler.close();
        }
    }

    @Override
    public void closed(ClientHandler clientHandler) {
        synchronized (running) {
            running.remove(clientHandler);
        }
    }

    /**
     * A pool that is already shut down takes no handler; its connection is closed unanswered.
     */
    @Override
    public void exec(ClientHandler clientHandler) {
        synchronized (running) {
            // The handler is added before execute, so a handler that finishes at once and calls
            // closed finds itself in the list.
            running.add(clientHandler);
        }
        try {
            executorService.execute(clientHandler);
        } catch (RejectedExecutionException e) {
            logger.e("HTTP request rejected: " + e.getMessage());
            // The handler is removed from the list before its connection is closed, so a later
            // closeAll does not close it a second time.
            closed(clientHandler);
            clientHandler.close();
        }
    }
}
