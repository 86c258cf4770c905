package ru.galtatra.communication.notification;

/**
 * Описание уведомлялки.
 */
public interface ISubscriber {
    /**
     * Подпсишеться.
     *
     * @param object Принимаемый объект
     * @return true-успех
     */
    boolean subscribe(Object object);

    /**
     * Отсписаться.
     *
     * @return true-успех
     */
    boolean unsubscribe();

    /**
     * Задает свой объект.
     *
     * @param object носитель
     * @return true-успех
     */
    boolean setObject(Object object);

    /**
     * Условие запуска потока.
     *
     * @return true-можно запускать поток
     */
    boolean condition();

    /**
     * Проверка на отсоединение объекта.
     *
     * @return true-объект на связи, продолжить проверку
     */
    boolean check();
}
