package ru.galtatra.communication.notification;

/**
 * Callback уведомления.
 */
public interface INotification {
    /**
     * Тикает при отключении устройства.
     */
    void notification();
}
