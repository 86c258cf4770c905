/*
 * Deprecated static monitor that watches for a configured COM port disappearing. subscribe() takes
 * an SADecoder, reads the port name from its parameters, builds a matching regex and starts one
 * daemon thread from getThread(). The thread wakes every DELAY ms and checks the port through
 * jssc's port list on Windows or a /dev scan through checkPort() elsewhere. On the first miss it
 * calls the decoder's notification() once and exits. unsubscribe() raises the running thread's
 * cancel flag, and the thread stops at its next loop test.
 */
package ru.galtatra.communication.notification;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jssc.SerialPortList;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Класс нотифи для сом порта.
 */
@Deprecated
public class SerialNotification {
    /**
     * Pause in milliseconds between two checks, so the thread polls about once a second.
     */
    private static final int DELAY = 1000;

    /**
     * All state is static, so at most one monitor is tracked at a time; subscribe() writes these
     * fields and the thread reads them.
     */
    private static SADecoder saDecoder = null;
    private static Utils.OSType os;
    private static final Log logger = Log.getInstance();

    private static Pattern pattern = null;
    private static String ComPortName = null;

    private static volatile AtomicBoolean cancel = new AtomicBoolean(false);
    private static Thread notificationThread;

    /**
     * Подпсишеться.
     *
     * @param object Принимаемый объект
     * @return true если поток запущен
     */
    public static boolean subscribe(Object object) {
        os = Utils.getOSType();

        //если объект & поток не запущден
        if (object instanceof SADecoder && notificationThread == null) {
            saDecoder = (SADecoder) object;
            DeviceParameters parameters = saDecoder.getParameters();

            //если СОМ порт
            if (parameters.getConnection() == DeviceParameters.Connection.COM && os != Utils.OSType.ANDROID) {
                ComPortName = parameters.getComPort();
                pattern = Pattern.compile(Utils.createRegexByPortName(ComPortName));
                // A new flag for the new thread: one still pausing after unsubscribe() keeps its own
                // raised flag and stops.
                cancel = new AtomicBoolean(false);
                notificationThread = getThread();
                notificationThread.setDaemon(true);
                notificationThread.start();
            } else
                return false;

        } else
            return false;

        return true;
    }

    /**
     * получить новый поток нотификатора.
     *
     * @return новый поток нотификатора.
     */
    public static Thread getThread() {
        // The thread keeps the flag current when it is built, so subscribe() must replace cancel
        // before calling this, as it does.
        final AtomicBoolean cancelled = cancel;
        return new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("com_notification-" + Thread.currentThread().getId());
                while (!cancelled.get()) {
                    //пауза между проверками
                    try {
                        // An interrupted pause is ignored and the check runs at once.
                        Thread.sleep(DELAY);
                    } catch (InterruptedException ignore) {
                    }

                    if (os == Utils.OSType.WINDOWS) {
                        String[] portNames = SerialPortList.getPortNames(pattern);

                        logger.e("notification count = " + portNames.length);

                        // The port counts as gone when nothing matches the pattern or the first
                        // match differs from the configured name.
                        if (portNames.length == 0 || !portNames[0].equals(ComPortName)) {
                            saDecoder.notification();
                            break;
                        }
                    } else if (!checkPort(ComPortName)) {
                        saDecoder.notification();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Проверить порт.
     *
     * @param portName имя
     * @return true & success
     */
    private static boolean checkPort(String portName) {
        String portFile;
        File devFolder = new File("/dev/");
        if (!devFolder.exists()) {
            return false;
        }

        if (!devFolder.isDirectory()) {
            return false;
        }


        final File[] files = devFolder.listFiles();
        if (files.length > 0)
            for (File file : files) {
                portFile = file.getName();
                //only file (no folder) and only contains fragment portName
                if (!file.isDirectory() && !file.isFile() && pattern.matcher(portFile).find() && portName.endsWith(portFile))
                    return true;
            }

        return false;
    }

    /**
     * Отсписаться.
     *
     * @return true-успех
     */
    public static boolean unsubscribe() {
        if (notificationThread != null) {
            // The thread may still finish its current pause and check before it sees the flag.
            cancel.set(true);
            notificationThread = null;
        } else
            return false;

        return true;
    }
}
