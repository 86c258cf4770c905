package ru.galtatra.communication.notification;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.util.Utils;

/**
 * Нотификатор
 */
abstract class BaseNotification implements ISubscriber {
    protected static Utils.OSType os;
    protected Thread notificationThread = null;
    protected volatile AtomicBoolean cancel = new AtomicBoolean(false);

    /**
     * Подпсишеться.
     *
     * @param object Принимаемый объект
     * @return true-успех
     */
    @Override
    public boolean subscribe(Object object) {
        // setObject() must run before condition(), which reads what it stored. A second subscribe
        // fails while a thread is still referenced.
        if (this.notificationThread == null && setObject(object) && condition()) {
            // Each thread gets its own flag, so a thread still inside check() after unsubscribe()
            // stays cancelled when subscribe() starts the next one.
            final AtomicBoolean cancelled = cancel = new AtomicBoolean(false);

            this.notificationThread = new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setName("notification-" + Thread.currentThread().getId());
                    while (!cancelled.get() && check()) ;
                    // notificationThread stays set after the loop ends, so subscribe() returns
                    // false until unsubscribe().
                    cancelled.set(true);
                }
            };

            notificationThread.setDaemon(true);
            notificationThread.start();
        } else
            return false;

        return true;
    }

    /**
     * Отсписаться.
     *
     * @return true-успех
     */
    @Override
    public boolean unsubscribe() {
        if (notificationThread != null) {
            // Only raises the flag; the thread exits after its current check() returns.
            cancel.set(true);
            notificationThread = null;
        } else
            return false;

        return true;
    }
}
