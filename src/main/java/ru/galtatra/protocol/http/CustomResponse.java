/*
 * nanohttpd Response whose send wraps the client stream in DeliveryStream and lets the superclass
 * write the answer. It then ends the bound PosExchange with the delivery result. When a
 * confirmation timeout is set and the session is in use, it first acknowledges, then polls
 * Sessions until the cashier's repeat ends the session, the exchange stops or the time runs out.
 * posExchange is volatile so that a value set before sending is seen by the thread that sends.
 */
package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.response.IStatus;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.util.logging.Log;

/**
 * HTTP answer that, once written to the client, ends the exchange with the terminal bound to it:
 * ACK(s) and EOT when the answer was delivered, EOT alone when it was not.
 */
public class CustomResponse extends Response {

    private static final Log logger = Log.getInstance();

    /**
     * Poll step while waiting for the cashier's confirmation, ms.
     */
    private static final int CONFIRM_POLL = 100;

    private volatile PosExchange posExchange;

    /**
     * Protected, so instances are built through the static factories.
     */
    protected CustomResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new CustomResponse(status, mimeType, data, totalBytes);
    }

    /**
     * The message is encoded with the charset of mimeType (ContentType's encoding when it names none).
     */
    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, String message) {
        // A null message gives an empty body. For mimeType "text/plain; charset=UTF-8" the text is
        // encoded as UTF-8, and totalBytes is the byte count, not the character count.
        byte[] bytes = message == null ? new byte[0] : message.getBytes(Charset.forName(new ContentType(mimeType).getEncoding()));
        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * The exchange this answer ends after it has been sent.
     */
    public void setPosExchange(PosExchange posExchange) {
        this.posExchange = posExchange;
    }

    @Override
    protected void send(OutputStream outputStream) {
        // The 2.3.1 server logs and swallows write errors, so they are caught on the way out.
        DeliveryStream out = new DeliveryStream(outputStream);
        // super.send writes the headers and body through out, so any failed write or flush has set
        // out.failed before endExchange runs.
        super.send(out);
        // Runs on the sending thread after the whole answer is written, and may block there for up
        // to the confirmation timeout.
        endExchange(!out.failed);
    }

    /**
     * An exchange already stopped (error, cancel, INIT) is left alone. With delivery control the
     * cashier's confirmation decides whether the answer counts as delivered.
     */
    private void endExchange(boolean delivered) {
        // Read once into a local, so a concurrent setPosExchange cannot change it between the
        // check and stop.
        PosExchange exchange = posExchange;
        if (exchange == null || exchange.isStop()) {
            return;
        }
        logger.d("HTTP answer " + (delivered ? "delivered" : "not delivered") + ", exchange ends");
        // Waits only when the answer got out, the timeout is positive and the session is in use;
        // in every other case delivered goes straight to stop.
        if (delivered && exchange.getConfirmTimeout() > 0 && Sessions.isUsing(exchange.getSessionID())) {
            delivered = waitConfirmation(exchange);
        }
        exchange.stop(true, delivered);
    }

    /**
     * Delivery control: the terminal's answer is acknowledged and the session marked WAIT. The
     * cashier confirms it has the answer by repeating the request with the same session id, which
     * is sent to the terminal through this exchange and ends the session. That is waited for at
     * most the confirmation timeout (s); without it the session is ended here, so a late repeat
     * is answered "Session ID ended." instead of being sent.
     *
     * @return whether the cashier confirmed
     */
    private boolean waitConfirmation(PosExchange exchange) {
        String sessionID = exchange.getSessionID();
        // Must come before the loop, because the loop only keeps waiting while the session is
        // WAIT.
        exchange.confirm();
        // The timeout is in seconds: 30 gives 30000 ms, and 1000L keeps the product in long
        // arithmetic.
        long end = System.currentTimeMillis() + exchange.getConfirmTimeout() * 1000L;
        try {
            // Leaves when the session is no longer WAIT, the exchange has stopped, or the deadline
            // has passed. Each pass sleeps 100 ms, so a 30 s timeout means at most about 300
            // checks.
            while (Sessions.isWait(sessionID) && !exchange.isStop() && System.currentTimeMillis() < end) {
                Thread.sleep(CONFIRM_POLL);
            }
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early; the session state checked below still decides
            // the outcome.
            logger.e("Confirmation wait interrupted, session " + sessionID);
        }
        // An ended session means the cashier's repeat came through, so the answer counts as
        // delivered.
        if (Sessions.isEnd(sessionID)) {
            return true;
        }
        logger.e("No confirmation, session " + sessionID);
        // Ending the session here means a later repeat gets "Session ID ended.", and
        // FactoryExchange then stops and replaces this session's exchange instead of continuing
        // it.
        Sessions.setEnd(sessionID);
        return false;
    }

    /**
     * Passes the answer to the client, noting whether any write failed.
     */
    private static class DeliveryStream extends FilterOutputStream {

        /**
         * Set by the first failing call and never cleared; send reads it once super.send returns.
         */
        private boolean failed;

        DeliveryStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            try {
                out.write(b);
            } catch (IOException e) {
                failed = true;
                // Rethrown so the server's own error handling still sees the failure.
                throw e;
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }

        @Override
        public void flush() throws IOException {
            // A failing flush also marks the answer as not delivered.
            try {
                out.flush();
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }
    }
}
