package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

/**
 * Простое взаимодействие с кассовым ПО (запрос от ПО и ответ касс.ПО)
 */
public class CashierRequest {
    /**
     * Время ожидания подключения к кассовому ПО по умолчанию (мсек)
     */
    public static final int DEFAULT_CONN_TIMEOUT = 1000;
    /**
     * Время ожидания ответа от кассового ПО по умолчанию (мсек)
     */
    public static final int DEFAULT_READ_TIMEOUT = 1000 * 30;
    private static Log logger = Log.getInstance();
    SAParam   request;
    SAParam   response;
    Integer   connectionTimeOut = DEFAULT_CONN_TIMEOUT;
    /**
     * Each flag is a single bit with values 0, 1, 2, 4, 8, 16, 32 and 64. The switch below
     * compares whole values, so a combined code such as 3 matches no case.
     */
    final int dataUnknown       = 0b000_0000;
    final int dataOK            = 0b000_0001;
    final int dataYes           = 0b000_0010;
    final int dataCancel        = 0b000_0100;
    final int dataNo            = 0b000_1000;
    final int dataTimeout       = 0b001_0000;
    final int dataEscape        = 0b010_0000;
    final int dataError         = 0b100_0000;
    /**
     * Признак того, что нужно продолжать ожидать ответ от сового ПО
     */
    AtomicBoolean conditionThread = new AtomicBoolean(false);
    SocketAddress address;

    /**
     * A null address leaves start filling only the echoed response fields without any network
     * exchange. connTimeout is in seconds and 0 keeps the 1000 ms default; for example, 3 gives
     * 3000 ms.
     */
    public CashierRequest (SocketAddress address, Integer connTimeout) {
        if (address != null) {
            this.address = address;
        }
        if (connTimeout != 0) {
            connectionTimeOut = connTimeout * 1000;
        }
    }

    private void setRequest (SAParam request) {
        if ((request == null) || request.isEmpty()) {
            throw new IllegalArgumentException("Incorrect argument");
        }
        this.request = request;
    }

    private void setResponse (SAParam response) {
        if (response == null) {
            throw new IllegalArgumentException("Incorrect argument");
        }
        if (!response.isEmpty()) {
            response.clear();
        }
        this.response = response;
    }

    /**
     * Synchronized, so one instance runs one exchange at a time. setCondition is not synchronized,
     * so it can still stop a running wait.
     */
    public synchronized void start (SAParam request, SAParam response) {
        // Выход если параметры плохи, признак проверки путы, отправлять ли в
        // терминал запрос
        if ((request == null) || request.isEmpty() || (response == null)) {
            throw new NullPointerException("Incorrect request or response");
        }
        setSAParams(request, response);

        // Буфер для передачи запросов терминалу
        ByteArrayOutputStream bufferFromSA = new ByteArrayOutputStream();
        if (!response.isEmpty()) {
            response.clear();
        }

        Socket cashierTerminal = null;
        Integer timeOut = DEFAULT_READ_TIMEOUT;
        // A missing mode or a mode below 1 is forced to 1 before it is sent and echoed.
        if ((request.isEmpty(ID.SAF_CMD_MODE1))
                || (request.getInteger(ID.SAF_CMD_MODE1) < 1)) {
            request.putInteger(ID.SAF_CMD_MODE1, 1);
        }
        // These echo fields and result "0" are set before any network step, so the caller gets
        // them even when the cashier software is unreachable.
        response.putString(ID.SAF_OPER_ID, request.getString(ID.SAF_OPER_ID));
        response.putString(ID.SAF_STAN, request.getString(ID.SAF_STAN));
        response.putString(ID.SAF_TERMINAL_ID, request.getString(ID.SAF_TERMINAL_ID));
        response.putInteger(ID.SAF_CMD_MODE1, request.getInteger(ID.SAF_CMD_MODE1));
        response.putString(ID.SAF_RESULT, "0");
        if (address != null) {
            // Таймаут получения данных от кассового ПО
            if (!request.isEmpty(ID.SAF_CARD_TIMEOUT)) {
                try {
                    // Читаем время ожидания пользователя из сообщения
                    timeOut = 1000 * Integer.valueOf(request.getString(ID.SAF_CARD_TIMEOUT));
                } catch (NumberFormatException e) {
                    logger.e("Field " + ID.SAF_CARD_TIMEOUT + "has wrong format");
                }
            }

            try {
                // отправляем запрос на сервер

                // Переносим данные в выходной буфер и отправляем серверу
                GUIXmlDialog.saToXmlDialog(bufferFromSA, request);
                cashierTerminal = new Socket();
                // Таймаут выполнения + 5 сек
                cashierTerminal.setSoTimeout(timeOut + 5000);
                cashierTerminal.connect(address, connectionTimeOut);
                cashierTerminal.getOutputStream().write(bufferFromSA.toByteArray());

                // Получаем данные

                // Если пользователь долго ничего не отвечает на экране
                // счетчик, что процессе и ... ----- Время выполнения операции
                // + время на пользователя 5 сек.
                long processTimeoutCounter = System.currentTimeMillis() + timeOut + 5000;
                conditionThread.set(true);

                // Цикл ожидания ответа от касс. ПО
                while ((cashierTerminal.isConnected())
                        && (!cashierTerminal.isClosed())
                        && (processTimeoutCounter > System.currentTimeMillis())
                        && (conditionThread.get())) {
                    if (cashierTerminal.getInputStream().available() > 0) {
                        GUIXmlDialog.xmlToSA(cashierTerminal.getInputStream(), response);
                        break;
                    }
                    // Ждем 100 мсек между попытками чтения из потока
                    Thread.sleep(100);
                }
                // An absent field leaves response untouched. An unparsable one is treated as 0
                // (dataUnknown) and also changes nothing.
                if (!(response.isEmpty(ID.SAF_FORCED_REQUEST))) {
                    int responseCode = 0;
                    try {
                        responseCode = Integer.parseInt(response.getString(ID.SAF_FORCED_REQUEST));
                    } catch (NumberFormatException e) {
                        logger.e("Field " + ID.SAF_FORCED_REQUEST + "has wrong format");
                    }
                    // TODO: другие значения ответа
                    switch (responseCode) {
                        case dataUnknown:
                            break;
                        case dataOK:
                            break;
                        case dataNo:
                            break;
                        case dataYes:
                            break;
                        case dataCancel:
                            break;
                        case dataTimeout:
                            response.putString(ID.SAF_RESULT, "2");
                            response.putString(ID.SAF_FORCED_REQUEST, "0");
                            break;
                        case dataEscape:
                            response.putString(ID.SAF_RESULT, "1");
                            response.putString(ID.SAF_FORCED_REQUEST, "0");
                            break;
                        case dataError:
                            response.putString(ID.SAF_RESULT, "3");
                            response.putString(ID.SAF_FORCED_REQUEST, "0");
                            break;
                    }
                }
            } catch (Exception e) {
                // Every failure is only logged, so the caller receives whatever response holds at
                // that point.
                logger.e(getClass().getName(), e);
            } finally {
                // Runs on every path, so the socket is closed even after a timeout or a parse
                // error.
                try {
                    bufferFromSA.close();
                    if (cashierTerminal != null) {
                        cashierTerminal.close();
                    }
                } catch (IOException e) {
                    logger.e(getClass().getName(), e);
                }
            }
        }
    }

    private void setSAParams (SAParam request, SAParam response) {
        setRequest(request);
        setResponse(response);
    }

    /**
     * Установить признак того, что нужно продолжать ожидать ответ от сового ПО
     */
    public void setCondition (boolean condition) {
        // Setting false ends the wait loop of a start call running on another thread.
        conditionThread.set(condition);
    }

}
