/*
 * Runs a NanoHTTPD server and a background device loop. Both hand their work to ExchangeThreadNano
 * and share one thread pool, one CashierRequest and one list of ConfirmOperationData. start
 * installs the parameters, creates the pool if there is none, loads saved confirms when confirm
 * mode is on, then starts the HTTP server and the device loop. stop, which acts only while not yet
 * cancelled, raises the cancel flag, saves the confirms, frees opened communications, waits for
 * the pool to finish, then stops and drops the server. Most state is static; the single instance
 * holds only the cancel and stopped flags.
 */
package ru.galtatra.protocol.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.threads.UncaughtExceptionHandler;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Главный класс сервера
 */
public class ServiceHttpNanoServer {
    private static final String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();
    /**
     * Replaced on each start from the GUI address and timeout. If the constructor throws
     * IllegalArgumentException, the previous value (or null) stays and is still passed to every
     * exchange.
     */
    private static CashierRequest cashierRequest;
    /**
     * These are sleep times in milliseconds for the device loop: 10000 after a failed open or a
     * busy device, 1000 after an ordinary exchange.
     */
    private static final int DELAY_DEVICE_NULL = 10000;
    private static final int DELAY_DEVICE_EXCHANGE = 1000;
    private static final int DELAY_DEVICE_CANCEL = 1000;
    private static final int DELAY_SHUTDOWN = 5;
    private static ServiceHttpNanoServer instance;
    /**
     * Both flags start as true, so a fresh instance counts as cancelled and stopped until
     * startHttpServer clears them. stop acts only while mCancelled is false, so a second stop does
     * nothing.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(true);
    private final AtomicBoolean mStopped = new AtomicBoolean(true);
    private static Thread deviceThread;
    /**
     * Handed to every exchange, from both the HTTP side and the device side. It is filled from a
     * file in the user home folder on start and written back on stop, only when isConfirm() is
     * true.
     */
    private static LinkedList<ConfirmOperationData> confirmOperationsData = new LinkedList<>();
    private static NanoHTTPDImpl server = null;

    private static final Log logger = Log.getInstance();
    /**
     * Created lazily in start and set to null in stop, so a start after a stop gets a new cached
     * pool.
     */
    private static ExecutorService executorService = null;
    /**
     * volatile so that the device loop and the HTTP threads see a parameters object replaced by
     * setConfig.
     */
    private static volatile ServiceParameters parameters;

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean isStopped() {
        return mStopped.get();
    }

    public final void setStopped(boolean stopped) {
        mStopped.set(stopped);
    }

    /**
     * Only raises the flag. The device loop sees it at its next check, and a running exchange is
     * told through close().
     */
    private void cancel() {
        logger.e(LOG_TAG + " cancel");
        mCancelled.set(true);
    }

    /**
     * Sets a process-wide default handler for uncaught exceptions. getInstance creates just one
     * instance, so this runs once.
     */
    private ServiceHttpNanoServer() {
        //Локальные потоки и потоки пула
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    private void openDevice() {
        try {
            // The Thread subclass is passed to executorService.execute as a Runnable, so run
            // executes on a pool worker, and that worker renames itself local.
            deviceThread = new Thread(){
            public void run(){
                // установка имени потока
                // todo может вызвать проблему в когда имена совпадут с http-/ экзекьютора для localserver
                Thread.currentThread().setName("local");
                logger.i(parameters.toString());
                // In IP mode the loop is skipped, and only HTTP sessions drive exchanges.
                if (getParameters().getConnection() != DeviceParameters.Connection.IP) {
                    //Слушать устройство если не в режиме IP
                    DecodeStates responseDecoderState = null;
                    // Holds the last error text written to the error log. The same error on the
                    // next pass goes to the verbose log instead, so a device that keeps failing
                    // with one message logs it once at error level.
                    String errorDescription = "";
                    IDevice communication = null;
                    while (!isCancelled()) {
                        // состояние обмена действует только в пределах одной итерации
                        responseDecoderState = null;
                        try {
                            // A connection is requested on every pass. If it is null or not
                            // initialised, communication ends up null, and the finally block waits
                            // 10 s before the next try.
                            communication = FactoryCommunication.getInstance().getCommunication(getParameters());
                            if ((communication == null) || !communication.isInit()) {
                                if (communication != null) {
                                    String currentError = communication.getErrorDescription();
                                    if (currentError == null) {
                                        currentError = communication.getError().toString();
                                    }
                                    // повторяющуюся ошибку пишем только в подробный лог
                                    if (currentError.equals(errorDescription)) {
                                        logger.v("Device error" + currentError);
                                    } else {
                                        logger.e("Device error" + currentError);
                                        errorDescription = currentError;
                                    }
                                    communication = null;
                                } else {
                                    logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
                                }
                            } else {
                                // The exchange runs on the pool while this thread only polls its
                                // future.
                                final ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getParameters(), cashierRequest, communication, confirmOperationsData);
                                final Future future = executorService.submit(exchangeThread);

                                // Polls once a second so that a cancel raised mid-exchange is
                                // passed on through close(). The exchangeThread.isCancelled check
                                // makes this happen at most once, and the exchange still gets to
                                // finish handling its response.
                                while (true) {
                                    if (isCancelled() && !exchangeThread.isCancelled()) {
                                        logger.d("future exchangeThread close");
                                        exchangeThread.close();
                                    }
                                    try {
                                        // здесь ожидаем завершения треда, если кэнсел дернули, то отправляем в тред соответствующий статус - ему еще надо обработать ответ
                                        responseDecoderState = (DecodeStates) future.get(1, TimeUnit.SECONDS);
                                        break;
                                    } catch (TimeoutException e) {
                                        // обмен еще не завершен, ждем дальше
                                    }
                                }
                                logger.v("openDevice " + responseDecoderState);
                            }
                        } catch (InterruptedException e) {
                            if (!isCancelled()) {
                                logger.e(LOG_TAG, e);
                                cancel();
                            }
                        } catch (Exception e) {
                            logger.e(LOG_TAG, e);
                        } finally {
                            try {
                                // Picks the delay: a null communication or DEVICE_BUSY waits 10 s,
                                // CANCEL does not wait, and any other state, null included, waits
                                // 1 s.
                                if (communication == null) {
                                    sleep(DELAY_DEVICE_NULL);
                                } else if (responseDecoderState == DecodeStates.CANCEL) {
                                    // ничего не делаем
                                } else if (responseDecoderState == DecodeStates.DEVICE_BUSY) {
                                    sleep(DELAY_DEVICE_NULL);
                                } else {
                                    sleep(DELAY_DEVICE_EXCHANGE);
                                }
                                // After a failed COM open with auto-search on, the ports are
                                // scanned once the 10 s wait is over. The search gets the shared
                                // parameters object, not a copy.
                                if (communication == null
                                        && getParameters().getConnection() == DeviceParameters.Connection.COM
                                        && parameters.isAutoSearch()) {
                                    Serial.searchCOMPort(getParameters());
                                }
                            } catch (InterruptedException e) {
                                if (!isCancelled()) {
                                    logger.e(LOG_TAG, e);
                                    cancel();
                                }
                            } catch (FileNotFoundException e) {
                                logger.e(LOG_TAG, e);
                            }
                        }
                    }
                    logger.i("openDevice while is isCancelled() = " + isCancelled());
                } else {
                    logger.i("Start without listener");
                }
                }
            };
            deviceThread.setDaemon(true);
            executorService.execute(deviceThread);
            logger.v("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
        } catch (Exception e) {
            logger.e(LOG_TAG, e);
        }
    }

    /**
     * Each HTTP session gets a new ServiceParameters built from the current one, while the device
     * loop reads the shared object directly.
     */
    private static ServiceParameters getCopyParameters() {
        return new ServiceParameters(parameters);
    }

    /**
     * Creates the single instance lazily, under the class lock.
     */
    public static synchronized ServiceHttpNanoServer getInstance() {
        if (instance == null) {
            instance = new ServiceHttpNanoServer();
        }
        return instance;
    }

    private static ServiceParameters getParameters() {
        return parameters;
    }

    /**
     * Returns true when this same object is already installed, or when a ServiceParameters is
     * given, which replaces the current one. Any other IParameters type returns false and changes
     * nothing.
     */
    public static boolean setConfig(IParameters parameters) {
        if (ServiceHttpNanoServer.parameters == parameters) {
            return true;
        }
        if (parameters instanceof ServiceParameters) {
            ServiceHttpNanoServer.parameters = (ServiceParameters) parameters;
            return true;
        }
        return false;
    }

    /**
     * A null config reuses the parameters installed earlier. It throws IllegalArgumentException
     * when there are none, or when config is not a ServiceParameters.
     */
    public static synchronized void start(IParameters config) throws IllegalArgumentException {
        ServiceHttpNanoServer holder = getInstance();
        if (config != null) {
            if (!setConfig(config)) {
                throw new IllegalArgumentException("bad instance of parameters");
            }
        } else if (getParameters() == null) {
            throw new IllegalArgumentException("parameters cannot be initialized");
        }
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        if (parameters.isConfirm()) {
            ConfirmOperationData.loadConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME), confirmOperationsData);
        }
        logger.i("Version 2.0.12.3");
        holder.startHttpServer();
    }

    /**
     * Clears both flags first so the device loop started last will run. The GUI request is built
     * before the server starts, so the first exchanges already have it. NanoHTTPD.start is given a
     * 5000 ms socket timeout and non-daemon threads.
     */
    private void startHttpServer() {
        try {
            mCancelled.set(false);
            mStopped.set(false);
            // Built on each start (stop drops it), so its port comes from the current parameters.
            if (server == null) {
                server = new NanoHTTPDImpl(getParameters().getServerPort());
            }
            logger.i("Start server " + getParameters().getServerPort());
            try {
                cashierRequest = new CashierRequest(getParameters().getIpAddressGUI(), getParameters().getConnectTimeOutGui());
            } catch (IllegalArgumentException e) {
                logger.e("GUI " + e.getMessage());
            }
            // Request handling is given a BoundRunner over the same pool that stop later shuts
            // down.
            server.setAsyncRunner(new BoundRunner(executorService));
            server.start(5000, false);
            openDevice();
        } catch (NullPointerException e) {
            logger.e(LOG_TAG, e);
        } catch (BindException e) {
            logger.e(LOG_TAG, e);
            stop();
            logger.e("HTTP server cannot bind to port! Service stopped.");
        } catch (IOException e) {
            logger.e(LOG_TAG, e);
        }
    }

    /**
     * Does nothing when there is no server or when already cancelled. Otherwise it waits, in
     * one-second steps and with no limit, until the device loop and any running exchanges return.
     * The loop may still be in a sleep of up to 10 s when the flag is raised.
     */
    public static synchronized void stop() {
        ServiceHttpNanoServer holder = getInstance();
        if (holder != null && server != null && !holder.mCancelled.get()) {
            holder.cancel();
            logger.e(holder.toString() + " stop");
            if (deviceThread != null) {
                logger.e("deviceThread " + deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());
            }
            if (parameters.isConfirm()) {
                ConfirmOperationData.saveConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME), confirmOperationsData);
            }
            FactoryCommunication factoryCommunication = FactoryCommunication.getInstance();
            if (factoryCommunication != null) {
                factoryCommunication.freeOpenedCommunications();
                logger.v("FactoryCommunications free'd");
            }
            if (executorService != null) {
                executorService.shutdown();
                try {
                    while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                        logger.d("Service shutdown wait...");
                    }
                } catch (InterruptedException e) {
                    logger.e("executorService", e);
                }
                executorService = null;
                logger.v("executorService shutdown");
            }
            server.stop();
            server = null;
            logger.e("server " + holder + " stop OK");
            holder.setStopped(true);
        }
    }


    /**
     * serve renames the request thread to http-<id> and runs the whole exchange there through
     * call(), without submitting it to the pool. It then returns the Response the exchange built.
     */
    static class NanoHTTPDImpl extends NanoHTTPD {

        NanoHTTPDImpl(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // установка имени потока
            Thread.currentThread().setName("http-" + Thread.currentThread().getId());
            final ExchangeThreadNano callable = new ExchangeThreadNano(executorService, getCopyParameters(), cashierRequest, session, confirmOperationsData);
            // The returned state is only logged; the reply comes from getResponse.
            DecodeStates state = callable.call();
            logger.i("ExchangeHttpHandler " + state);
            return callable.getResponse();
        }
    }
}
