/*
 * Supplies the service's timer, named "scheduler"; its daemon thread does not keep the JVM alive
 * at exit.
 */
package ru.galtatra.service;

import java.util.Timer;

/**
 * The service scheduler: a daemon timer that ServiceMain starts and restarts (updateScheduler).
 */
public class Scheduler extends Timer {

    private Scheduler() {
        super("scheduler", true);
    }

    public static Scheduler startScheduler() {
        return new Scheduler();
    }
}
