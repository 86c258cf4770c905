/*
 * Runs one request/response exchange with a payment terminal through an SADecoder, as a Callable
 * that returns the terminal's answer. A caller sets the decoder, request, session data and cashier
 * handler, calls start() to open the device, then call(), and finally stop(); cancel() or a
 * subscriber's notification() cancel the decoder from another thread. call() takes one of five
 * paths. It can resend a request whose session awaits confirmation, or wait for a command started
 * by the terminal. It can hand a cashier request to CashierRequest, or answer a functionality
 * refresh from a local XML file. Otherwise it sends the request and loops in exchange() until a
 * final packet arrives. The static Sessions registry is shared by every instance and holds the
 * confirmation state for each session ID.
 */
package ru.galtatra.connector.core;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import ru.galtatra.common.models.TerminalFunctionality;
import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.communication.notification.ISubscriber;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.XMLCommon;

public class PosExchange implements Callable<SAParam>, INotification {
    private static Log logger = Log.getInstance();
    private static Sessions sessions = Sessions.getInstance();
    private SADecoder saDecoder;
    private SAParam saParameters;
    private ISubscriber subscriber;
    /**
     * Set by check() when no request was given, so call() waits for the terminal to start the
     * exchange; setSAData() clears it again.
     */
    private boolean waitCommand = false;
    /**
     * Gates cancel() only; notification() cancels regardless, and stop() resets it to true.
     */
    private AtomicBoolean cancelable = new AtomicBoolean(true);
    private AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * True once a packet has gone either way, so stop() knows it must send EOT.
     */
    private AtomicBoolean exchange = new AtomicBoolean(false);
    private AtomicBoolean isStop = new AtomicBoolean(false);
    /**
     * Outcome of the last call(), read through getError(); start() also stores a typed device
     * error here when opening fails.
     */
    private DecodeStates error = DecodeStates.OK;
    private CashierRequest cashierRequest;
    private InputStream inputStream;
    private String sessionID = "";
    private int confirmTimeout;
    /**
     * Captured on the constructing thread; call() later renames its worker thread from it.
     */
    private String threadName = Thread.currentThread().getName();
    private Status workStatus;
    /**
     * Used only by addDCInfo(), and only for settlement operations when positive.
     */
    private long timeout;
    /**
     * Thread serving the current cashier dialog; exchange() and stop() join it before starting
     * another dialog or closing the decoder.
     */
    Thread processGuiThread;


    public PosExchange() {
        logger.d(this.getClass().getSimpleName() + " method: create PosExchange threadName = " + threadName);
        this.workStatus = Status.INIT;
    }

    public PosExchange(SADecoder saDecoder) {
        this();
        setSADecoder(saDecoder);
    }

    /**
     * Builds one message that names every null argument, and rejects an empty request, so check()
     * will later leave waitCommand false.
     */
    public PosExchange(SAParam saParam, SADecoder saDecoder) {
        this();
        if (saParam == null || saDecoder == null) {
            String str = (saParam == null) ? SAParam.class.getSimpleName() + " is null. " : "";
            str += (saDecoder == null) ? SADecoder.class.getSimpleName() + " is null. " : "";
            throw new NullPointerException(str);
        }
        if (saParam.isEmpty()) {
            throw new NullPointerException(SAParam.class.getSimpleName() + " is Empty. ");
        }
        this.saParameters = saParam;
        this.saDecoder = saDecoder;
    }

    /**
     * Run first by call(): a missing decoder is fatal, while a missing request switches call() to
     * waiting for a terminal-initiated command.
     */
    private void check() {
        if (this.saDecoder == null) {
            throw new NullPointerException(SADecoder.class.getSimpleName() + " is null. ");
        }
        if (this.saParameters == null) {
            this.waitCommand = true;
        }
    }

    @Override
    public SAParam call() {
        check();
        // For example, a constructing thread named "main" and a worker with id 17 give "main-17".
        Thread.currentThread().setName(threadName + "-" + Thread.currentThread().getId());
        logger.d(this.getClass().getSimpleName() + " method: call");
        // This local shadows the field and starts as ERROR, so any path that never sets it is
        // reported as a failure by setError() below.
        DecodeStates error = DecodeStates.ERROR;
        SAParam answer = new SAParam();
        try {
            // A session that confirm() marked WAIT only has its request resent, without reading a
            // reply, and is then marked END.
            if (sessions.isWait(getSessionID())) {
                logger.v("WAIT CONFIRMATION send SA");
                error = saDecoder.sendSA(saParameters);
                logger.i("sessions.setEnd");
                sessions.setEnd(getSessionID());
            } else {
                setStatus(Status.WORK);
                if (waitCommand)
                {
                    logger.d("wait command from terminal");
                    // With no request to send, OK is passed so exchange() begins receiving at
                    // once.
                    error = exchange(DecodeStates.OK, answer);
                } else if (saDecoder.isCashierRequest(saParameters)) {
                    SAParam answer2 = new SAParam();
                    try {
                        cashierRequest.start(saParameters, answer2);
                        error = DecodeStates.OK;
                    } catch (IllegalArgumentException iae) {
                        logger.e("Error GUI data", iae);
                    }
                    setError(error);
                    return answer2;
                } else {
                    // The functionality shortcut needs the decoder's flag and, on Android, API
                    // level O or later; other OS types skip the version test.
                    boolean isFlagFunc = (Utils.getOSType() != Utils.OSType.ANDROID
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            && saDecoder.getParameters().isFlagFunc(); //Признак добавления в запрос информации о поддерживаемых терминалом фенкциональностях
                    boolean isOper26 = Objects.equals(saParameters.getString(SAParam.ID.SAF_OPER_ID), "26");
                    boolean isRefreshFunc = Objects.equals(saParameters.getString(SAParam.ID.SAF_PROCESSING_FLAG), "2"); //спец. признак, чтобы обновить функциональности и вернуть ответ
                    // Only operation id "26" with processing flag "2" is answered from
                    // terminalfunctionality.xml in the install folder, without talking to the
                    // terminal.
                    if (isFlagFunc && isOper26 && isRefreshFunc) {
                        File xmlFile = Paths.get(Utils.getInstallFolder(),"terminalfunctionality.xml").toFile();
                        try (InputStream inputStream = new FileInputStream(xmlFile)){
                            TerminalFunctionality terminalFunctionality = XMLCommon.deserializeXml(inputStream, TerminalFunctionality.class);
                            // The answer is a copy of the request with MODELNO extended: MODELNO
                            // "X" and functionalities A and B give "X^FAN:A;B;".
                            saParameters.copy(answer);
                            if (terminalFunctionality != null && terminalFunctionality.getFunctionalities() != null && terminalFunctionality.getFunctionalities().size() > 0) {
                                String modalFuncStr = "FAN:" + String.join(";", terminalFunctionality.getFunctionalities()) + ";";
                                String modelNo = saParameters.getString(SAParam.ID.SAF_MODELNO);
                                modelNo = (modelNo != null ? modelNo + "^" : "") + modalFuncStr;
                                answer.putString(SAParam.ID.SAF_MODELNO, modelNo);
                                setError(DecodeStates.OK);
                            } else {
                                // An empty or missing list is handled like a read error: the catch
                                // below logs it and the request then goes to the terminal as
                                // usual.
                                throw new IOException("File is empty");
                            }
                            return answer;
                        } catch (JAXBException | IOException e) {
                            logger.e(" File: terminalfunctionality.xml" + ". Error: " + e.getMessage());
                        }
                    }
                    // Writes connector info into the caller's request object itself before it is
                    // sent.
                    addDCInfo(saParameters);
                    error = saDecoder.sendSA(saParameters);

                    if (error == DecodeStates.OK) {
                        // Marking the exchange lets stop() send EOT; the custom-command wait is
                        // cleared before replies are read.
                        setExchange(true);
                        setStatus(Status.ACTIVE);
                        saDecoder.setWaitCustomCommand(false);
                        error = exchange(error, answer);
                    } else logger.e("error send packet");
                }
            }
        } catch (Exception e) {
            logger.e("PosExchange call error ", e);
            error = DecodeStates.ERROR;
        }

        setError(error);
        return answer;
    }

    private boolean addDCInfo(SAParam saParam) {
        boolean isDCEnabled = false;
        try {
            // A missing or non-numeric operation id throws NumberFormatException, which is caught
            // below and leaves the request unchanged.
            int operationId = Integer.parseInt(saParam.getString(SAParam.ID.SAF_OPER_ID));
            SAOperation operation = SAOperation.valueOf(operationId);
            switch (operation) {
                case SAO_SALE:
                case SAO_CASH:
                case SAO_REFUND:
                case SAO_COMPLETE:
                case SAO_MAIL_ORDER:
                case SAO_RETURN:
                case SAO_SERVICES:
                case SAO_PAYMENT:
                case SAO_SETTLEMENT:
                    isDCEnabled = true;
                    break;
                case SAO_CUSTOMIZED:
                    String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
                    if(cmdMode != null && (cmdMode.equals("20") || cmdMode.equals("21"))){
                        isDCEnabled = true;
                    }
            }

            if (isDCEnabled) {
                String modelNo = saParam.getString(SAParam.ID.SAF_MODELNO);
                String dcVersion="2.0.12.3";
                String info = "CON:SW:DCS;" + dcVersion + ";SA:;" + "2" + ";";
                if(operation == SAOperation.SAO_SETTLEMENT && timeout>0){
                    info = info + this.timeout + ";";
                }
                if (modelNo != null && !modelNo.isEmpty()) {
                    info = modelNo + "^" + info;
                }
                saParam.putString(SAParam.ID.SAF_MODELNO, info);
            }
        } catch (NumberFormatException e) {
        }
        return isDCEnabled;
    }

    /**
     * Reads terminal packets until a final response, a cancel or an error. Wait packets, custom
     * commands marked for execution, and cashier requests are acknowledged and the loop goes on. A
     * custom command not marked for execution, or any other OK packet, ends the loop as the final
     * response. The CustomCommand is registered with the decoder only for the duration of the
     * loop.
     */
    private DecodeStates exchange(DecodeStates error, SAParam answer) {
        SAParam sa = new SAParam();
        CustomCommand customCommand = new CustomCommand(this);
        saDecoder.setCustomCommand(customCommand);
        // A state other than OK skips the loop entirely and is returned unchanged.
        while (!saDecoder.isCancelled() && error == DecodeStates.OK) {
            try {
                error = saDecoder.receiveSA(sa);
                logger.d("SADecoder receiveSA returns " + error + " " + saDecoder.name);

                if (error == DecodeStates.OK) {
                    if (logger.isLoggable(Log.LogLevel.DEBUG)) {
                        logger.d("Receive" + sa.toString());
                    }
                    // Every received packet marks the exchange active, which covers the
                    // waitCommand path where nothing was sent first.
                    setExchange(true);
                    setStatus(Status.ACTIVE);
                    if (saDecoder.isCommand(sa)) {
                        if (saDecoder.isWaitPacket(sa)) {
                            logger.d("Wait packet");
                            saDecoder.sendACK();
                            continue;
                        } else if (this.saDecoder.isCustomCommand(sa)) {
                            saDecoder.sendACK();
                            if (saDecoder.isCustomCommandExecute(sa)) {
                                error = saDecoder.executeCustomCommand(sa);
                                logger.d("execute CustomCommand");
                                continue;
                            }
                        } else if (saDecoder.isCashierRequest(sa)) {
                            saDecoder.sendACK();
                            SAParam answer1 = new SAParam();
                            SAParam request1 = new SAParam();
                            sa.copy(request1);
                            try {
                                // One cashier dialog at a time: the previous CashierRequest gets
                                // setCondition(false) and its thread is joined. An interrupted
                                // join reaches the outer catch and ends the loop with ERROR.
                                if (processGuiThread != null) {
                                    cashierRequest.setCondition(false);
                                    if (processGuiThread != null)
                                        processGuiThread.join();
                                }
                                // The cashier thread sends its own answer, so this loop keeps
                                // receiving terminal packets while the cashier is being asked. The
                                // thread works on its own copy of the request, as the next packet
                                // is received into sa.
                                processGuiThread = new Thread() {
                                    public void run() {
                                        Thread.currentThread().setName("cashier-" + Thread.currentThread().getId());
                                        cashierRequest.start(request1, answer1);
                                        if (saDecoder != null)
                                            saDecoder.sendSA(answer1, false);
                                    }
                                };
                                processGuiThread.start();
                            } catch (IllegalArgumentException iae) {
                                logger.e("Error GUI data", iae);
                            }
                            continue;
                        }
                    }
                    // any other packet is the final response
                    break;
                }

            } catch (Exception e) {
                // Any exception, including one from receiveSA(), sets ERROR and so ends the loop.
                error = DecodeStates.ERROR;
                logger.e(this.getClass().getName(), e);
            }
        }
        logger.d("saDecoder.isCancelled() = " + saDecoder.isCancelled());
        // A cancelled decoder turns a clean exit into CANCEL; only an uncancelled OK result copies
        // the last packet into answer.
        if (saDecoder.isCancelled() && error == DecodeStates.OK) {
            error = DecodeStates.CANCEL;
        } else if (error == DecodeStates.OK) {
            sa.copy(answer);
            logger.d("response");
        }

        // The decoder's hook is cleared before the command is released, on every exit from the
        // loop.
        saDecoder.setCustomCommand(null);
        customCommand.release();
        return error;
    }

    public DecodeStates getError() {
        synchronized (error) {
            return error;
        }
    }

    public boolean isCancelable() {
        return cancelable.get();
    }

    private boolean isExchange() {
        return exchange.get();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable.set(cancelable);
    }

    public void setError(DecodeStates error) {
        synchronized (error) {
            this.error = error;
        }
    }

    private void setExchange(boolean exchange) {
        this.exchange.set(exchange);
    }

    /**
     * A null argument is ignored and keeps any previous request; an empty one is rejected. Setting
     * a request makes call() send it instead of waiting for the terminal.
     */
    public void setSAData(SAParam saParameters) {
        if (saParameters != null) {
            if (saParameters.isEmpty()) {
                throw new NullPointerException(SAParam.class.getSimpleName() + " is Empty. ");
            }
            this.saParameters = saParameters;
            this.waitCommand = false;
        }
    }

    /**
     * Nothing is opened when a confirmation timeout is set and the session already awaits
     * confirmation. If init() fails, open() is not tried. Either failure stores a typed error
     * built from the decoder's device error and throws CommunicationException with its
     * description.
     */
    public void start() throws Exception {
        if (confirmTimeout > 0 && sessions.isWait(getSessionID())) {
            return;
        }
        if (!saDecoder.init() || !saDecoder.open()) {
            String error = saDecoder.getDeviceErrorDescription();
            this.error = CommunicationException.getTypeError(saDecoder.getDeviceError(), error);
            throw new CommunicationException(error);
        }
    }

    /**
     * Runs at most once: a second caller waits until the first has finished. It acts only when
     * forced, when the exchange never started (INIT) or after an error.
     */
    public synchronized void stop(boolean force, boolean isCancel) {
        if (isStop.get()) {
            return;
        }
        if (force || getStatus() == Status.INIT || error != DecodeStates.OK) {
            // EOT is sent only if a packet went either way; isCancel is passed through to it.
            if (isExchange()) {
                saDecoder.sendEOT(isCancel);
            }
            try {
                // The cashier dialog is stopped and its thread joined before the decoder is
                // closed, so that thread has finished its answer send.
                cashierRequest.setCondition(false);
                if (processGuiThread != null)
                    processGuiThread.join();
            } catch (InterruptedException ie) {
                logger.e("Error close Pos GUI connection");
            }
            saDecoder.close();
            isStop.set(true);
            setStatus(Status.END);
            setCancelable(true);
            // Expects setNotification() to have been called, since the subscriber is used here
            // without a check.
            subscriber.unsubscribe();
        }
    }

    public boolean isStop() {
        return isStop.get();
    }

    public void setSADecoder(SADecoder saDecoder) {
        if (saDecoder == null) {
            throw new NullPointerException(SADecoder.class.getSimpleName() + " is null. ");
        }
        this.saDecoder = saDecoder;
    }

    public void setCashierRequest(CashierRequest cashierRequest) {
        this.cashierRequest = cashierRequest;
    }

    public Status getStatus() {
        synchronized (workStatus) {
            return workStatus;
        }
    }

    private void setStatus(Status status) {
        synchronized (workStatus) {
            this.workStatus = status;
        }
    }

    /**
     * Ignored while cancelable is false. Otherwise it cancels the decoder, whose isCancelled()
     * exchange() checks on each loop pass, and records the cancel for isCancelled().
     */
    public void cancel() {
        if (isCancelable()) {
            saDecoder.cancel();
            logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
            cancel.set(true);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Does the same as cancel() but skips the cancelable check, so a subscriber's notification
     * always cancels.
     */
    @Override
    public void notification() {
        logger.d(this.getClass().getSimpleName() + " notification ");
        saDecoder.cancel();
        logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
        cancel.set(true);
    }

    /**
     * Marks the session WAIT in the shared registry and acknowledges the terminal. A later call()
     * for this session then only resends its request, and start() skips opening when a
     * confirmation timeout is set.
     */
    public void confirm() {
        sessions.setWait(sessionID);
        if (this.saDecoder != null) saDecoder.sendACK();
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Null or empty IDs are ignored, so an ID, once set, cannot be cleared here.
     */
    public void setSessionID(String sessionID) {
        if (!Utils.isNullOrEmpty(sessionID)) this.sessionID = sessionID;
    }

    public int getConfirmTimeout() {
        return this.confirmTimeout;
    }

    public void setConfirmTimeout(int confirmTimeout) {
        this.confirmTimeout = confirmTimeout;
    }

    public enum Status {
        INIT,
        WORK,
        ACTIVE,
        END
    }

    public void setTimeout(long value) {
        this.timeout = value;
    }

    /**
     * Takes the session ID and confirmation timeout only when send-data control is on and no
     * session ID is set yet. A timeout of zero or less keeps the current one.
     */
    public void setParameters(DeviceParameters params) {
        if (params.isControlSendData() && Utils.isNullOrEmpty(getSessionID())) {
            setSessionID(params.getSessionID());
            setConfirmTimeout(params.getControlSendDataTimeout());
        }
        if (params.getTimeout().intValue() > 0) {
            setTimeout(params.getTimeout().intValue());
        }
    }

    public boolean isCancelled() {
        return cancel.get();
    }

    /**
     * Unsubscribes any previous subscriber first, so only one subscriber at a time holds this
     * instance as its INotification target.
     */
    public void setNotification(ISubscriber subscriber) {
        if (this.subscriber != null) {
            this.subscriber.unsubscribe();
        }
        this.subscriber = subscriber;
        subscriber.subscribe(this);
    }
}
