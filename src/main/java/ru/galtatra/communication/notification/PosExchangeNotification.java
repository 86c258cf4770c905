package ru.galtatra.communication.notification;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import ru.galtatra.connector.core.PosExchange;

/**
 * Нотифика инка для pos exchange.
 */
public class PosExchangeNotification extends BaseNotification {
    private PosExchange object = null;

    @Override
    public boolean condition() {
        return object.getInputStream() != null;
    }

    @Override
    public boolean check() {
        try {
            // A read timeout counts as still connected; end of stream (the client closed) and any
            // other I/O error end monitoring.
            if (inputStream.read() < 0)
                throw new EOFException();
        } catch (SocketTimeoutException ignore) {
        } catch (IOException e) {
            // A failure after unsubscribe() raises no notification.
            if(!cancel.get())
                object.notification();

            return false;
        }
        return true;
    }

    private InputStream inputStream;
    @Override
    public boolean setObject(Object obj) {
        boolean condition = false;

        if (obj instanceof PosExchange) {
            object = (PosExchange) obj;
            // The stream is captured once here; check() keeps reading this one.
            inputStream = object.getInputStream();
            condition = true;
        }

        return condition;
    }
}
