/*
 * Builds the answer to a terminal's custom command. It copies the operation, command mode, STAN
 * and terminal id from the command and adds result "0". Each instance is bound to one PosExchange
 * from construction. execute and release synchronize on the same object, so once release has
 * cleared the exchange, no later execute builds an answer.
 */
package ru.galtatra.connector.core;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.logging.Log;

/**
 * Answers the terminal's custom commands (operation 63, command modes 16, 17, 18 and 50) that the
 * decoder executes during one exchange. The answer carries the command's operation, mode, STAN
 * and terminal id back with result "0", as CashierRequest does for the cashier's request. After
 * release() the command answers nothing.
 */
public class CustomCommand {
    private static Log logger = Log.getInstance();
    private PosExchange posExchange;
    /**
     * The device's reconnection delay and connect timeout (ms), handed over by the decoder; no
     * command mode uses them.
     */
    private int reconnectionDelay;
    private int connectTimeOut;

    public CustomCommand(PosExchange posExchange) {
        this.posExchange = posExchange;
    }

    /**
     * Returns the answer to send to the terminal, or null when the command is released, its
     * exchange cancelled or there is no command.
     */
    public synchronized SAParam execute(SAParam command) {
        // Four cases return null: the command was released, its exchange was cancelled, there is
        // no command, or the command mode is empty. The mode's value is never compared, so every
        // non-empty mode gets the same answer.
        if (posExchange == null || posExchange.isCancelled() || command == null || command.isEmpty(ID.SAF_CMD_MODE2)) {
            return null;
        }
        // Logs the mode before the answer is built.
        logger.d("CustomCommand mode " + command.getString(ID.SAF_CMD_MODE2));
        SAParam answer = new SAParam();
        answer.putString(ID.SAF_OPER_ID, command.getString(ID.SAF_OPER_ID));
        answer.putString(ID.SAF_CMD_MODE2, command.getString(ID.SAF_CMD_MODE2));
        answer.putString(ID.SAF_STAN, command.getString(ID.SAF_STAN));
        answer.putString(ID.SAF_TERMINAL_ID, command.getString(ID.SAF_TERMINAL_ID));
        // The result is always "0"; no branch sets any other value.
        answer.putString(ID.SAF_RESULT, "0");
        return answer;
    }

    /**
     * The setters only store the values; execute reads neither field.
     */
    public void setReconnectionDelay(int reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * Ends the command's use with its exchange.
     */
    public synchronized void release() {
        // Clearing the exchange under the lock means an execute already running finishes first,
        // and every later execute returns null.
        posExchange = null;
    }
}
