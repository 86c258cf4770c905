/*
 * Singleton registry holding one entry per device, which pairs the device with the last
 * PosExchange handed out for it and records whether that exchange was a listening one. getExchange
 * decides under the instance lock whether to reuse, stop and replace, take over or refuse the
 * device's live exchange. delete forgets an entry and closes its device. Entries are replaced,
 * never updated in place. yieldDevice runs while the lock is held, so every other caller waits
 * while a device is being taken over.
 */
package ru.galtatra.connector.core;

import java.util.ArrayList;
import java.util.List;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.logging.Log;

/**
 * Hands out the exchanges with the terminals, at most one live (not stopped) exchange per device.
 * The device loop asks for a listening exchange, HTTP requests for a request exchange:
 * <ul>
 * <li>a device with no live exchange gets a new one;</li>
 * <li>a request of the session that is waiting for its confirmation (Sessions WAIT) gets that
 * session's exchange back;</li>
 * <li>an exchange whose session has ended (confirmed, or not confirmed in time: CustomResponse)
 * is stopped and replaced;</li>
 * <li>an idle listening exchange (the terminal has sent nothing yet, status not ACTIVE) yields
 * the device to an HTTP request: it is cancelled and the new one is handed out once it has
 * stopped;</li>
 * <li>otherwise the device is busy and null is returned.</li>
 * </ul>
 */
public class FactoryExchange {
    /**
     * How long (ms) an HTTP request waits for a cancelled listening exchange to stop.
     */
    private static final long YIELD_WAIT = 5000;
    /**
     * Interval (ms) between cancel attempts in yieldDevice; with the 5000 ms limit that is about
     * 50 attempts.
     */
    private static final long YIELD_POLL = 100;
    private static Log logger = Log.getInstance();
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static FactoryExchange instance;

    /**
     * Holds at most one entry per device, because getExchange removes the old entry before it adds
     * the new one.
     */
    private final List<Entry> entries = new ArrayList<>();

    private static class Entry {
        final IDevice device;
        final PosExchange exchange;
        /**
         * Marks the device loop's exchange, the only kind that getExchange lets a request take
         * over.
         */
        final boolean listening;

        Entry(IDevice device, PosExchange exchange, boolean listening) {
            this.device = device;
            this.exchange = exchange;
            this.listening = listening;
        }
    }

    private FactoryExchange() {
    }

    public static synchronized FactoryExchange getInstance() {
        if (instance == null) {
            instance = new FactoryExchange();
        }
        return instance;
    }

    /**
     * @param device the terminal's channel
     * @param listening true for the device loop's exchange, which waits for the terminal's own
     *                  packets and gives way to HTTP requests
     * @param cancelable whether the new exchange may be cancelled (PosExchange.setCancelable)
     * @param sessionID the request's session id (null or empty for none)
     * @return the exchange to run, or null when the device is busy
     */
    public synchronized PosExchange getExchange(IDevice device, boolean listening, boolean cancelable, String sessionID) {
        // With no entry, or an exchange that has already stopped, the method goes straight to
        // creating a new exchange.
        Entry entry = find(device);
        if (entry != null && !entry.exchange.isStop()) {
            PosExchange current = entry.exchange;
            String currentSession = current.getSessionID();
            // The exchange is reused only while its session waits and the request carries the same
            // id. A null sessionID never matches, because equals(null) is false.
            if (Sessions.isWait(currentSession) && currentSession.equals(sessionID)) {
                logger.d("FactoryExchange: session " + sessionID + " continues");
                return current;
            }
            // An ended session's exchange is stopped with delivered false, whoever asks, and is
            // then replaced below.
            if (Sessions.isEnd(currentSession)) {
                logger.d("FactoryExchange: session " + currentSession + " is over, stopping its exchange");
                current.stop(true, false);
            } else if (entry.listening && !listening && current.getStatus() != PosExchange.Status.ACTIVE) {
                // yieldDevice sleeps while this monitor is held, so all other factory calls wait
                // as well, for up to 5 seconds.
                if (!yieldDevice(current)) {
                    logger.d("FactoryExchange: listening exchange did not stop, device busy");
                    return null;
                }
            } else {
                logger.d("FactoryExchange: device busy " + device.getName());
                return null;
            }
        }
        // Reached when there is no entry, the exchange has stopped, its session has ended, or the
        // device has been yielded. The old entry is dropped so that find returns only the new one.
        if (entry != null) {
            entries.remove(entry);
        }
        PosExchange exchange = new PosExchange();
        // Cancelability is set before the exchange is registered and returned.
        exchange.setCancelable(cancelable);
        entries.add(new Entry(device, exchange, listening));
        return exchange;
    }

    /**
     * Returns the exchange last handed out for the device, or null.
     */
    public synchronized PosExchange PosExchangeByDevice(IDevice device) {
        Entry entry = find(device);
        return entry != null ? entry.exchange : null;
    }

    /**
     * True when any exchange handed out is in this status.
     */
    public synchronized boolean getStateExchange(PosExchange.Status status) {
        // Stopped exchanges are scanned too, so they count for as long as their entry remains.
        for (Entry entry : entries) {
            if (entry.exchange.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the exchange, stops it if it is still running and closes its device, so that the
     * next exchange opens the device afresh. An exchange already replaced leaves the device alone.
     */
    public synchronized void delete(PosExchange exchange) {
        // Matches by identity. An exchange that getExchange has already replaced matches nothing,
        // so nothing is stopped or closed.
        for (Entry entry : entries) {
            if (entry.exchange == exchange) {
                entries.remove(entry);
                if (!exchange.isStop()) {
                    exchange.stop(true, false);
                }
                entry.device.close();
                logger.d("FactoryExchange: exchange deleted, device closed " + entry.device.getName());
                // Returning right after the removal stops the for-each loop from going on over the
                // changed list, which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    private Entry find(IDevice device) {
        for (Entry entry : entries) {
            // Matches by IDevice.equals; with identity equals, only the same device object
            // matches.
            if (entry.device.equals(device)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Cancels the listening exchange and waits until it has stopped (and so released the device).
     * The cancel is repeated while waiting because the device loop may still be setting the
     * exchange up (its decoder not set yet, or replaced).
     */
    private static boolean yieldDevice(PosExchange listening) {
        // Gives up once more than 5000 ms have passed since the call. An exchange that has already
        // stopped returns true at once, with no cancel.
        long deadline = System.currentTimeMillis() + YIELD_WAIT;
        while (!listening.isStop()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // The exchange is made cancelable before each cancel, since it may have been
                // created with cancelable false.
                listening.setCancelable(true);
                listening.cancel();
            } catch (NullPointerException e) {
                // no decoder yet: cancelled on the next pass
            }
            try {
                Thread.sleep(YIELD_POLL);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports failure, so getExchange returns null.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
