package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

/**
 * A byte channel with an explicit lifecycle: init with parameters, open, read and write, close.
 * Failures are reported through getError and getErrorDescription.
 */
public interface IDevice {
    enum ErrorNetwork {
        OK, // все хорошо()
        NO_INIT,
        ERR_INIT_PARAMS, // заданные параметры недостоверны
        NO_OPEN,
        ERR_OPEN, // ошибка открытия канала передачи
        ERR_READ, // ошибка чтения информации из канала
        ERR_WRITE, // ошибка отправки информации в канал
        ERR_CLOSE, // ошибка закрытия канала передачи
        TIMEOUT, // тайм аут во время ожидания ответа
        CANCEL, // дейсвие прервано пользователем
        DEVICE_ERR // ошибка устройства
    }

    enum DeviceType {
        NONETYPE,  // каналы связи не созданы
        USBTYPE,    // канал связи serial
        TCPIPTYPE,   // канал связи tcpip
        BLUETOOTH
    }

    /**
     * Shared default receive timeout; implementations choose how to use it.
     */
    int DEFAULT_RECV_TIMEOUT = 100;

    boolean init(IParameters params);

    boolean open();

    /**
     * Fills 'in' and returns the count of bytes read.
     */
    int read(byte[] in);

    int write(byte[] out);

    boolean close();

    boolean checkDevice();

    ErrorNetwork getError();

    String getErrorDescription();

    String getName();

    boolean isOpen();

    boolean isInit();

    boolean isClosed();
}
