/*
 * Keeps one map for the whole process from session ID to START, WAIT or END, which PosExchange
 * uses to track sessions awaiting confirmation. Every access goes through synchronized static
 * methods; null or empty IDs are never stored and read back as no state.
 */
package ru.galtatra.connector.core;

import java.util.Hashtable;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Sessions {
    private static final Sessions ourInstance = new Sessions();
    /**
     * Static, so every caller shares it, whether or not it went through getInstance(). Entries are
     * never removed, so a session keeps its last state.
     */
    private static Hashtable<String,State> map = new Hashtable<>();
    private static Log logger = Log.getInstance();

    public enum  State {START, WAIT, END};

    public static Sessions getInstance() {
        return ourInstance;
    }

    private Sessions() {
    }

    private synchronized static State getState(String sessionID) {
        if (Utils.isNullOrEmpty(sessionID)) return null;
        return map.get(sessionID);
    }

    private synchronized static void setState(String sessionID, State state) {
        if (!Utils.isNullOrEmpty(sessionID)) {
            logger.v("setState " + sessionID + " - " + state);
            map.put(sessionID, state);
        }
    }

    public static void add(String sessionID){
        setState(sessionID, State.START);
    }

    public static void setWait(String sessionID){
        setState(sessionID, State.WAIT);
    }

    public static void setEnd(String sessionID){
        setState(sessionID, State.END);
    }

    /**
     * True for any recorded state, END included.
     */
    public static boolean isUsing(String sessionID){
        return getState(sessionID) != null;
    }

    public static boolean isWait(String sessionID){
        return State.WAIT.equals(getState(sessionID));
    }

    public static boolean isEnd(String sessionID){
        return State.END.equals(getState(sessionID));
    }

}
