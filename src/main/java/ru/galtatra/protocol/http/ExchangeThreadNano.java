/*
 * Runs one exchange with a payment terminal as a task on an executor, either to answer an HTTP
 * request received through NanoHTTPD or for a locally supplied device. call() checks whether an
 * HTTP session was given. HTTP requests are dispatched by method: PUT refreshes the scheduler, GET
 * reports status or serves the icon file, OPTIONS answers preflight, and POST decodes an SA
 * request body, configures the device and runs the exchange. The local path goes straight to
 * terminalSession. Both paths reach exchange(), which gets a PosExchange from FactoryExchange,
 * submits it to the shared executor and polls it until it finishes, is cancelled through close(),
 * or times out. Results become an HTML or XML CustomResponse through the generateResponse
 * overloads, CORS headers are added, and the response is then available from getResponse().
 */
package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.IStatus;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.connector.core.FactoryExchange;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.protocol.http.content.MIMEType;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;

/**
 * Being Callable lets the executor hand back the final DecodeStates, and being Closeable lets
 * another thread ask the running exchange to cancel through close().
 */
class ExchangeThreadNano implements Callable<DecodeStates>, Closeable {

    /**
     * Set only by close(), possibly from another thread, and read by the polling loop in
     * exchange(), which then cancels the PosExchange on its next pass.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();

    /**
     * Name of the system property that calculateAllowHeaders reads in place of
     * DEFAULT_ALLOWED_HEADERS when it is set.
     */
    public static final String ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME = "AccessControlAllowHeader";

    private IParameters parameters;

    private IHTTPSession httpSession;

    private CashierRequest cashierRequest;

    /**
     * List owned by the caller that holds the last confirmed operation per terminal. The POST path
     * reads, deletes and appends entries in it when confirm mode is on, and this class adds no
     * locking around those calls.
     */
    private LinkedList<ConfirmOperationData> confirmOperationsData;

    /**
     * Set only by the local-device constructor. It is used when httpSession is null, which sends
     * call() to terminalSession.
     */
    private IDevice iDevice;

    private static Log logger = Log.getInstance();

    private static Sessions sessions = Sessions.getInstance();

    /**
     * Written by exchange() and read by call(), terminalSession, getExchangeState and possibly
     * other threads, so all access goes through the syncObj-guarded accessors.
     */
    private PosExchange posExchange;

    /**
     * "local" for the device constructor and null for HTTP. When set, terminalSession renames the
     * executing thread with it.
     */
    private String name;
    private Object syncObj = new Object();

    //поток задач POS - обязательные поля должны быть установлены до старта задач
    private ExecutorService executorService;

    /**
     * Starts as Utils.defaultCharset() and may be replaced from the Accept-Charset header. It
     * encodes HTML and XML bodies and is written into their content type.
     */
    private Charset charset;
    /**
     * Built only on the HTTP path of call(), so it stays null for the local device constructor.
     */
    private CustomResponse response;

    private long startTime;

    private FactoryExchange factoryExchange;

    /**
     * Shared setup for both public constructors. Only executorService and parameters are required
     * here. accept starts as an empty ContentType so generateResponse can read it even before
     * request headers have been parsed.
     */
    private ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest, LinkedList<ConfirmOperationData> confirmOperationsData) {
        this.charset = Utils.defaultCharset();
        this.startTime = System.currentTimeMillis();
        this.factoryExchange = FactoryExchange.getInstance();
        if (executorService == null || parameters == null)
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName() + " constructor exception " + (executorService == null ? "ExecutorService is null " : "") + (parameters == null ? "IParameters is null" : ""));

        this.parameters = parameters;
        this.executorService = executorService;
        this.cashierRequest = cashierRequest;
        this.confirmOperationsData = confirmOperationsData;
        accept = new ContentType(null);
    }

    /**
     * Constructor for an HTTP request. A null session is rejected, because call() relies on
     * httpSession being non-null to choose the HTTP path.
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest, IHTTPSession httpSession, LinkedList<ConfirmOperationData> confirmOperationsData) {
        this(executorService, parameters, cashierRequest, confirmOperationsData);
        if (httpSession == null)
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName() + " constructor exception HttpSession is null");
        this.httpSession = httpSession;
    }

    /**
     * Constructor for a local device with no HTTP session. name is assigned before the null check,
     * so the NullPointerException is thrown after the common setup has run.
     */
    public ExchangeThreadNano(ExecutorService executorService, IParameters parameters, CashierRequest cashierRequest, IDevice iDevice, LinkedList<ConfirmOperationData> confirmOperationsData) {
        this(executorService, parameters, cashierRequest, confirmOperationsData);
        name = "local";
        if (iDevice == null)
            throw new NullPointerException(ExchangeThreadNano.class.getSimpleName() + " constructor exception IDevice is null");
        this.iDevice = iDevice;
    }

    /**
     * Null until call() has run on an HTTP session. It stays null for the local device
     * constructor.
     */
    public Response getResponse() {
        return response;
    }


    private static final String ALLOWED_METHODS = "OPTIONS, GET, POST, PUT";

// +-------------------------------------------------------------------+
// |                             CORS                                  |
// +-------------------------------------------------------------------+

    public static final String DEFAULT_ALLOWED_HEADERS = "Origin, X-Requested-With, Accept, X-PINGOTHER, Content-Type, Accept-Charset";

    private static final int MAX_AGE = 600;


    private ContentType accept;

    /**
     * Returns the final decode state. For HTTP it also leaves the reply in response, and every
     * branch either sets response or throws into the catch blocks, which set it.
     */
    @Override
    public DecodeStates call() {
        DecodeStates decodeState = DecodeStates.OK;
        try {
            // Only the HTTP constructor sets httpSession, so null here means a local device
            // exchange.
            if (httpSession != null) {
                Status st;
                StringBuilder sb = new StringBuilder();
                Map<String, String> map = httpSession.getHeaders();
                logger.d(httpSession.getUri());
                // Uses the first charset in Accept-Charset. For example "windows-1251,
                // utf-8;q=0.5" is split on ";" into "windows-1251, utf-8", then on "," into
                // "windows-1251". An unknown name throws inside Charset.forName, and the current
                // charset is kept.
                for (String key : map.keySet()) {
                    if (key.equalsIgnoreCase("Accept-Charset")) {
                        try {
                            charset = Charset.forName(map.get(key).split(";")[0].split(",")[0].trim());
                        } catch (Exception e) {
                            logger.e("Error Accept-Charset header? default value =" + charset);
                        }
                    }
                    logger.d(key + " = " + map.get(key));
                }

                // Looked up by lower-case keys because NanoHTTPD stores header names in lower
                // case. The content type supplies the encoding used to turn the POST body into
                // bytes.
                ContentType contentType = new ContentType(httpSession.getHeaders().get("content-type"));
                // Replaces the empty default, so the generateResponse overloads choose XML or HTML
                // from this request's Accept header.
                accept = new ContentType(httpSession.getHeaders().get("accept"));

                switch (httpSession.getMethod()) {
                    case PUT:
                        response = MethodPUT(sb);
                        break;
                    case GET:
                        // "/settings" just echoes the URI back as an HTML page with status 200.
                        if (httpSession.getUri().equalsIgnoreCase("/settings")) {
                            sb.append(httpSession.getUri());
                            st = Status.OK;
                            decodeState = DecodeStates.OK;
                            response = generateResponse(MIMEType.ContentType.HTML, null, st, decodeState, sb);
                        } else if (httpSession.getUri().contains("favicon.ico")) {
                            response = serveFile(httpSession.getUri(), httpSession.getHeaders(), NanoHTTPD.getMimeTypeForFile(httpSession.getUri()));
                        } else {
                            // All other GET URIs report whether some exchange is currently ACTIVE.
                            response = MethodGET(sb);
                        }
                        break;
                    case OPTIONS:

                        // Preflight requests get an empty 200 here. The Allow-Headers and
                        // Allow-Methods headers are added later by addCORSHeaders.
                        response = CustomResponse.newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_PLAINTEXT, null, 0L);
                        break;

                    case POST:
                        // Cancels the exchange running on the terminal named in the query string,
                        // for example "TerminalId=123". A missing id throws into the
                        // ResponseException handler, which answers 400.
                        if (httpSession.getUri().equals("/command/closeOpenConnection")) {
                            Map<String, String> query = getQueryParams(httpSession.getQueryParameterString());

                            String tid = query.get("TerminalId");

                            if (tid == null) {
                                throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: TerminalId is missing.");
                            }
                            IDevice device = FactoryCommunication.getInstance().getTerminalByID(tid);

                            if (device != null) {

                                PosExchange exchange = factoryExchange.PosExchangeByDevice(device);

                                if (exchange != null) {
                                    // The exchange is marked cancelable before cancel(), the same
                                    // pairing exchange() uses on timeout.
                                    exchange.setCancelable(true);
                                    exchange.cancel();
                                    // The outcome is read right after cancel(). A cancelled
                                    // exchange gives 200, and a refused one gives 304 with an
                                    // ERROR body.
                                    if (exchange.isCancelled()) {
                                        sb.append("Close exchange tid: " + tid);
                                        decodeState = DecodeStates.OK;
                                        response = generateResponse(null, Status.OK, decodeState, sb);
                                    } else {
                                        sb.append("Close exchange tid: " + tid + " error");
                                        decodeState = DecodeStates.ERROR;
                                        response = generateResponse(null, Status.NOT_MODIFIED, decodeState, sb);
                                    }
                                }
                            }
                            if (response == null) { // no such terminal, or no exchange on it
                                decodeState = DecodeStates.OK;
                                response = generateResponse(null, Status.NOT_FOUND, decodeState, sb);
                            }
                            break;
                        } else if (((HTTPSession) httpSession).getBodySize() <= 0) {
                            throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: Content is missing.");
                        }

                        Map<String, String> files = new HashMap<>();
                        // For a non-form body, NanoHTTPD's parseBody stores the raw text under
                        // "postData". If that key is absent the stream stays null and is still
                        // passed to getSAParam.
                        httpSession.parseBody(files);

                        ByteArrayInputStream postParsedByteStream = null;
                        if (files.size() > 0 && files.containsKey("postData")) {
                            logger.i("HTTP body: " + files.get("postData").trim());
                            postParsedByteStream = new ByteArrayInputStream(files.get("postData").getBytes(contentType.getEncoding()));
                        }

                        try {
                            Request request = new Request();
                            // Only DeviceParameters can drive a terminal exchange. Any other
                            // IParameters type gets an ERROR reply.
                            if (parameters instanceof DeviceParameters) {
                                DeviceParameters deviceParameters = (DeviceParameters) parameters;

                                request.setHexFields(deviceParameters.isHexFormat());

                                SAParam saParam = request.getSAParam(postParsedByteStream);
                                if (!saParam.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                                    // The configuration for the named terminal is loaded before
                                    // setParameters runs. Values taken from the request are
                                    // therefore written after, and on top of, whatever readConfig
                                    // sets.
                                    ServiceMain.readConfig(deviceParameters, saParam.getString(SAParam.ID.SAF_TERMINAL_ID));
                                }
                                SAParam responsesaParam = new SAParam();

                                if (!saParam.isEmpty()) {

                                    setParameters(request, deviceParameters);

                                    logger.v(deviceParameters.toString());
                                    FactoryCommunication factoryCommunication = FactoryCommunication.getInstance();

                                    // Registering the terminal id against this device is what lets
                                    // a later closeOpenConnection request find it through
                                    // getTerminalByID.
                                    IDevice device = factoryCommunication.getCommunication(deviceParameters);
                                    factoryCommunication.setTerminalID(saParam.getString(SAParam.ID.SAF_TERMINAL_ID), device);

                                    ConfirmOperationData lastOperationBeforeNew = null;

                                    // In confirm mode the previous operation's slip number and
                                    // status are sent in the two VOID_CNT fields, or "0" and "0"
                                    // when this terminal has no recorded operation.
                                    if (deviceParameters.isConfirm() && !saParam.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                                        lastOperationBeforeNew = ConfirmOperationData.getLast(confirmOperationsData, saParam.getString(SAParam.ID.SAF_TERMINAL_ID));
                                        if (lastOperationBeforeNew != null) {
                                            saParam.putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, lastOperationBeforeNew.slipNumber);
                                            saParam.putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, lastOperationBeforeNew.termResponseStatus);
                                        } else {
                                            saParam.putString(SAParam.ID.SAF_SETT_CRED_VOID_CNT, "0");
                                            saParam.putString(SAParam.ID.SAF_SETT_DEB_VOID_CNT, "0");
                                        }
                                    }

                                    // With no usable device, the reply is a DEVICE_ERROR naming
                                    // the IP address or COM port, for example "Can't open device
                                    // COM3" followed by the device's error text. The break leaves
                                    // the switch without starting an exchange, and DEVICE_ERROR
                                    // maps to HTTP 404.
                                    if (device == null || !device.isInit()) {
                                        StringBuilder msgbuilder = new StringBuilder("Can't open device ");
                                        switch (deviceParameters.getConnection()) {
                                            case IP:
                                                msgbuilder.append(deviceParameters.getIpAddress());
                                                break;
                                            case COM:
                                                msgbuilder.append(deviceParameters.getComPort());
                                                break;
                                        }
                                        if (device != null) {
                                            msgbuilder.append(device.getErrorDescription());
                                        }
                                        response = generateResponse(null, DecodeStates.DEVICE_ERROR, msgbuilder);
                                        break;
                                    }


                                    // The session's input stream is handed to the exchange so the
                                    // running PosExchange can read from the request connection.
                                    decodeState = exchange(device, deviceParameters, saParam, responsesaParam, httpSession.getInputStream());


                                    // The new result replaces the previous record for the
                                    // terminal: the old entry is removed and (terminal, slip, "1")
                                    // is appended. This happens only when the terminal returned
                                    // fields.
                                    if (deviceParameters.isConfirm() && !responsesaParam.isEmpty()) {
                                        ConfirmOperationData.deleteLast(confirmOperationsData, lastOperationBeforeNew);

                                        String ter = responsesaParam.getString(SAParam.ID.SAF_TERMINAL_ID);
                                        String slip = responsesaParam.getString(SAParam.ID.SAF_SETT_CRED_VOID_CNT);
                                        ConfirmOperationData confirmOperationData = new ConfirmOperationData(ter, slip, "1");
                                        ConfirmOperationData.addLast(confirmOperationsData, confirmOperationData);

                                    }
                                    // A non-empty responsesaParam always produces an XML body,
                                    // whatever the Accept header says.
                                    response = generateResponse(responsesaParam, decodeState, sb);

                                } else {

                                    sb.append("ERROR. SA data is empty.");
                                    logger.e(sb.toString());
                                    response = generateResponse(null, DecodeStates.FIELD_ERROR, sb);

                                }
                            } else {
                                sb.append("ERROR ").append(" prarameters.");
                                logger.e(sb.toString());
                                response = generateResponse(null, DecodeStates.ERROR, sb);
                            }
                        } catch (CommunicationException e) {

                            StringBuilder msg = new StringBuilder();
                            msg.append("ERROR. ");
                            msg.append(e);
                            logger.e(msg.toString());
                            response = generateResponse(null, DecodeStates.DEVICE_ERROR, msg);
                            break;
                        } catch (Exception e) {

                            StringBuilder msg = new StringBuilder();
                            msg.append("ERROR. ");
                            msg.append("Request Error");
                            logger.e(msg.toString(), e);
                            response = generateResponse(null, DecodeStates.FIELD_ERROR, msg);
                            break;
                        }
                        break;
                    // Methods other than PUT, GET, OPTIONS and POST get an ERROR reply, which maps
                    // to HTTP 404.
                    default:
                        sb.append("ERROR. ");
                        sb.append("Request Error");
                        logger.e(sb.toString());
                        response = generateResponse(null, DecodeStates.ERROR, sb);
                        break;


                }
            } else {

                decodeState = terminalSession(decodeState);
            }
        } catch (IOException ioe) {
            logger.e("ERROR ", ioe);
            decodeState = getExchangeState();

            StringBuilder sb = new StringBuilder();
            sb.append("ERROR. ");
            sb.append("Unknown Error");
            response = generateResponse(null, DecodeStates.ERROR, sb);
        } catch (NanoHTTPD.ResponseException re) {
            logger.e("ERROR ", re);
            decodeState = getExchangeState();

            StringBuilder sb = new StringBuilder();
            sb.append("ERROR. ");
            sb.append(re.getMessage());
            // The exception's own HTTP status is kept, for example 400 with "BAD REQUEST:
            // TerminalId is missing.".
            response = generateResponse(null, re.getStatus(), DecodeStates.ERROR, sb);

        }

        if (response != null) {

            if (getPosExchange() != null) {
                String sessionID = getPosExchange().getSessionID();
                // The exchange is attached to the response unless its session is waiting or ended
                // while a positive confirm timeout is set.
                if (!(Sessions.isWait(sessionID) || Sessions.isEnd(sessionID)) || getPosExchange().getConfirmTimeout() <= 0) {

                    response.setPosExchange(getPosExchange());
                }
            }
            // Any Origin is allowed. The header is only added when the request actually sent
            // Origin.
            response = addCORSHeaders(httpSession, response, "*");

            // Asks for the connection to be closed after this response, so each request uses its
            // own connection.
            response.closeConnection(true);
        }
        return decodeState;
    }

    /**
     * Access-Control-Allow-Origin is added only for requests carrying an Origin header. The
     * Allow-Headers and Allow-Methods preflight headers are added only for OPTIONS.
     */
    protected CustomResponse addCORSHeaders(IHTTPSession session, CustomResponse response, String corsAllowOrigin) {
        if (session.getHeaders().containsKey("origin")) {
            response.addHeader("Access-Control-Allow-Origin", corsAllowOrigin);
        }

        if (Method.OPTIONS == session.getMethod()) {
            response.addHeader("Access-Control-Allow-Headers", this.calculateAllowHeaders(session.getHeaders()));
            response.addHeader("Access-Control-Allow-Methods", ALLOWED_METHODS);
        }

        return response;
    }

    /**
     * Returns the same list for every request: the system property when it is set, otherwise
     * DEFAULT_ALLOWED_HEADERS.
     */
    private String calculateAllowHeaders(Map<String, String> headers) {
        return System.getProperty(ExchangeThreadNano.ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME, ExchangeThreadNano.DEFAULT_ALLOWED_HEADERS);
    }

    /**
     * Same as CustomResponse's factory, plus Accept-Ranges: bytes so clients know byte ranges are
     * supported. serveFile uses it for its 304 and 416 replies.
     */
    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, String message) {
        CustomResponse response = CustomResponse.newFixedLengthResponse(status, mimeType, message);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    protected CustomResponse getForbiddenResponse(String message) {
        return CustomResponse.newFixedLengthResponse(Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: " + message);
    }

    /**
     * Streams the whole file with its current length. The opened FileInputStream is passed to the
     * response, and nothing in this class closes it.
     */
    private CustomResponse newFixedFileResponse(File file, String mime) throws FileNotFoundException {
        CustomResponse response;
        response = CustomResponse.newFixedLengthResponse(Status.OK, mime, new FileInputStream(file), file.length());
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Always reads favicon.ico from the working directory and handles a single "bytes=start-end"
     * Range plus the If-Range and If-None-Match checks. The ETag is the hex hash of path,
     * modification time and length, so it changes whenever the file does.
     */
    private CustomResponse serveFile(String uri, Map<String, String> header, String mime) {
        CustomResponse res;
        try {
            // Calculate etag

            File file = new File("favicon.ico");
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            // For "bytes=100-199", startFrom is 100 and endAt is 199. For "bytes=100-", startFrom
            // is set before parsing the empty end fails, so endAt stays -1. For "bytes=-500" the
            // dash is at index 0, so the defaults 0 and -1 are kept.
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();

            String ifRange = header.get("if-range");
            // A range is honoured only if If-Range is absent or equals the current ETag.
            // If-None-Match matches on "*" or on the exact ETag.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = header.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // Handles a range whose start lies inside the file. A matching If-None-Match still
            // wins and gives 304.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {

                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // An open end means the last byte. With fileLen 1000 and "bytes=100-", endAt
                    // becomes 999, newLen is 900 and Content-Range is "bytes 100-999/1000". An end
                    // below the start is clamped to length 0.
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(file);
                    // Positions the stream at the range start so the response sends exactly
                    // dataLen bytes from there.
                    fis.skip(startFrom);

                    res = CustomResponse.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {

                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    res = newFixedFileResponse(file, mime);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // A missing or unreadable file, including FileNotFoundException, is answered with 403
            // rather than 404.
            res = getForbiddenResponse("Reading file failed.");
        }

        return res;
    }


    /**
     * Local device path. It renames the thread, for example "local-42", and copies the parameters
     * so that setting the timeout to 0 leaves the shared object unchanged. A timeout of 0 makes
     * exchange() wait with no deadline, ending only on completion or close(). A null request SA is
     * passed, so the task builds its own data.
     */
    private DecodeStates terminalSession(DecodeStates decodeState) {
        SAParam requestsaParam = new SAParam();
        if (name != null) {
            Thread.currentThread().setName(name + "-" + Thread.currentThread().getId());
        }
        if (parameters instanceof DeviceParameters) {
            DeviceParameters deviceParameters = new DeviceParameters((DeviceParameters) parameters);
            try {
                logger.v("local connection ");
                deviceParameters.setTimeout(0);
                decodeState = exchange(iDevice, deviceParameters, null, requestsaParam);
                logger.i("local connection " + decodeState);
            } catch (Exception e) {
                logger.e(this.getClass().getName(), e);
                decodeState = getExchangeState();
            } finally {
                // no exchange when the device was busy
                if (getPosExchange() != null) {
                    // Always stops the exchange, passing true and whether it ended OK. No exchange
                    // exists when the device was busy, hence the null check.
                    getPosExchange().stop(true, getExchangeState() == DecodeStates.OK);
                }
            }
        }
        return decodeState;
    }

    /**
     * Copies connection settings from the request over the terminal configuration. A port sets COM
     * mode: on Windows a numeric port such as "3" is stored as a port number, otherwise the text
     * is kept as the port name. A valid "host:port" address then switches to IP mode, so an
     * address wins over a port when both are given.
     */
    private void setParameters(Request request, DeviceParameters deviceParameters) {
        String port = request.getPort();
        if (port != null) {
            if (Utils.getOSType() == Utils.OSType.WINDOWS && Utils.tryParseInt(port) >= 0) {
                deviceParameters.setComPortNumber(Utils.tryParseInt(port));
            } else {
                deviceParameters.setComPort(port);
            }
            deviceParameters.setConnection(DeviceParameters.Connection.COM);
        }

        String baudrate = request.getBaudrate();

        if (baudrate != null) {
            // Baud rate and timeout are applied only when they parse to a positive number.
            // Otherwise the configured values stay.
            if (Utils.tryParseInt(baudrate) > 0) {
                deviceParameters.setBaudrate(Utils.tryParseInt(baudrate));
            }
        }

        String timeout = request.getTimeout();
        if (timeout != null) {
            if (Utils.tryParseInt(timeout) > 0) {
                deviceParameters.setTimeout(Utils.tryParseInt(timeout));
            }
        }
        String ipaddress = request.getIpAddr();
        if (ipaddress != null && Utils.isInetAddress(ipaddress, ":")) {
            try {
                deviceParameters.setIpAddress(Utils.parseInetSocketAddress(ipaddress, ":"));
                deviceParameters.setConnection(DeviceParameters.Connection.IP);
            } catch (RuntimeException | ParseException e) {
                logger.e("Parsing error", e);
            }
        }
        String sessionID = request.getSessionID();
        if (sessionID != null) {
            logger.v("SessionID = " + sessionID);
            deviceParameters.setSessionID(sessionID);
            // A new session id is registered with Sessions so later requests and the exchange can
            // track its state.
            if (!Sessions.isUsing(sessionID)) {
                Sessions.add(sessionID);
            }
        }
    }

    /**
     * Answers 200 with "ACTIVE" when FactoryExchange reports an active exchange, otherwise 404
     * with "WORK". The decode state is OK either way.
     */
    private CustomResponse MethodGET(StringBuilder sb) {
        Status st = Status.NOT_FOUND;

        if (factoryExchange.getStateExchange(PosExchange.Status.ACTIVE)) {

            sb.append(PosExchange.Status.ACTIVE);
            st = Status.OK;
        } else {
            sb.append(PosExchange.Status.WORK);
        }
        return generateResponse(MIMEType.ContentType.HTML, null, st, DecodeStates.OK, sb);
    }

    private CustomResponse MethodOPTIONS(StringBuilder sb) {
        return generateResponse(MIMEType.ContentType.HTML, null, Status.OK, DecodeStates.OK, sb);
    }

    /**
     * Refreshes the service scheduler. A failure is logged and reported as 410 GONE, although the
     * body still says OK.
     */
    private CustomResponse MethodPUT(StringBuilder sb) {
        Status st = Status.OK;
        try {
            ServiceMain.updateScheduler();
        } catch (Exception e) {
            st = Status.GONE;
            logger.e(e.getMessage());
        }
        return generateResponse(MIMEType.ContentType.HTML, null, st, DecodeStates.OK, sb);
    }


    /**
     * Maps the decode state to an HTTP status: OK gives 200, FIELD_ERROR gives 400, and every
     * other state, such as DEVICE_BUSY or EXCHANGE_TIMEOUT, gives 404.
     */
    private CustomResponse generateResponse(SAParam responsesaParam, DecodeStates decodeState, StringBuilder sb) {
        Status st = Status.NOT_FOUND;

        switch (decodeState) {
            case OK:
                st = Status.OK;
                break;
            case FIELD_ERROR:
                st = Status.BAD_REQUEST;
                break;
            default:
                break;
        }

        return generateResponse(responsesaParam, st, decodeState, sb);
    }

    /**
     * XML is chosen only when the Accept type equals "text/xml", ignoring case. Any other type,
     * such as "application/xml", gets HTML.
     */
    private CustomResponse generateResponse(SAParam responsesaParam, Status st, DecodeStates decodeState, StringBuilder sb) {
        MIMEType.ContentType mType = MIMEType.ContentType.HTML;

        if (accept.getContentType().equalsIgnoreCase("text/xml"))
            mType = MIMEType.ContentType.XML;
        return generateResponse(mType, responsesaParam, st, decodeState, sb);
    }

    /**
     * EXCHANGE_END_WITH_TERMINAL adds a note to the text. Terminal response fields always go out
     * as XML, and a reply without fields follows the chosen MIME type.
     */
    private CustomResponse generateResponse(MIMEType.ContentType mType, SAParam responsesaParam, Status st, DecodeStates decodeState, StringBuilder sb) {

        CustomResponse response;
        if (decodeState == DecodeStates.EXCHANGE_END_WITH_TERMINAL) {
            sb.append(((sb.length() > 0) ? " " : "") + "Session ID ended.");
        }
        if (responsesaParam != null && !responsesaParam.isEmpty()) {

            response = generateResponseXML(responsesaParam, st, sb);

        } else {

            if (mType == MIMEType.ContentType.XML) {
                response = generateResponseXML(st, decodeState, sb);
            } else {
                response = generateResponseHtml(st, decodeState, sb);
            }
        }
        return response;
    }


    /**
     * Builds "<h1>STATE</h1><h>text</h>" by inserting at position 0 in reverse order, changing the
     * caller's builder in place. For example OK with "ACTIVE" gives "<h1>OK</h1><h>ACTIVE</h>".
     * Empty text gives just "<h1>OK</h1>".
     */
    private CustomResponse generateResponseHtml(IStatus st, DecodeStates decodeState, StringBuilder sb) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String type = "text/html; charset=" + charset;

        if (sb == null) {

            sb = new StringBuilder();
        } else {
            if (sb.length() > 0) {
                sb.insert(0, "<h>");
                sb.append("</h>");
            }
        }


        sb.insert(0, "</h1>");
        sb.insert(0, decodeState.toString());
        sb.insert(0, "<h1>");

        byte[] bytes = sb.toString().getBytes(charset);

        logger.i("HTTP response " + sb.toString());
        return CustomResponse.newFixedLengthResponse(st, type, new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * Serialises the terminal's response fields, in hex where the device parameters ask for it. It
     * casts parameters to DeviceParameters, which the POST path has already checked before any
     * response fields exist. An empty document falls back to a 404 HTML RESPONSE_ERROR page.
     */
    private CustomResponse generateResponseXML(SAParam responsesaParam, IStatus st, StringBuilder sb) {

        CustomResponse response;
        String type = "text/xml; charset=" + charset;


        ru.galtatra.xml.Response resp = new ru.galtatra.xml.Response();
        resp.setHexFields(((DeviceParameters) parameters).isHexFormat());
        resp.setHexFieldsList(((DeviceParameters) parameters).getResponseHexFields());
        resp.setSaParam(responsesaParam);
        resp.setCharset(charset);
        ByteArrayOutputStream bos = resp.getXML();

        if (bos.size() > 0) {
            byte[] bytes = bos.toByteArray();
            logger.i("XML response " + new String(bytes, charset));
            response = CustomResponse.newFixedLengthResponse(st, type, new ByteArrayInputStream(bytes), bytes.length);

        } else {
            response = generateResponseHtml(Status.NOT_FOUND, DecodeStates.RESPONSE_ERROR, sb);
        }

        return response;
    }
    /**
     * Status-only XML always goes out with HTTP 200, and the state travels in the body. A
     * BAD_REQUEST status is reported there as FIELD_ERROR, so a 400 ResponseException reaches an
     * XML client as 200 with FIELD_ERROR.
     */
    private CustomResponse generateResponseXML(IStatus st, DecodeStates decodeState, StringBuilder sb) {

        CustomResponse response;
        String type = "text/xml; charset=" + charset;

        DecodeStates respStatus = decodeState;
        if (st == Status.BAD_REQUEST) respStatus = DecodeStates.FIELD_ERROR;

        ru.galtatra.xml.Response resp = new ru.galtatra.xml.Response(respStatus, sb, charset);

        ByteArrayOutputStream bos = resp.getResponse();

        if (bos.size() > 0) {
            byte[] bytes = bos.toByteArray();
            logger.i("XML response " + new String(bytes, charset));
            response = CustomResponse.newFixedLengthResponse(Status.OK, type, new ByteArrayInputStream(bytes), bytes.length);

        } else {
            response = generateResponseHtml(Status.NOT_FOUND, DecodeStates.RESPONSE_ERROR, sb);
        }

        return response;
    }


    /**
     * Overload used by the local path, where there is no request stream to pass on.
     */
    private DecodeStates exchange(IDevice device, DeviceParameters parameters, SAParam requestsaParam, SAParam responsesaParam) throws Exception, IOException {
        return exchange(device, parameters, requestsaParam, responsesaParam, null);
    }

    /**
     * Wraps the message in <h1> inside the caller's builder and returns a plain 404 HTML Response.
     */
    @Deprecated
    private Response requestError(StringBuilder sb, String errMessage) throws IOException {
        sb.append("<h1>");
        sb.append(errMessage);
        sb.append("</h1>");
        return Response.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_HTML, sb.toString());
    }

    /**
     * Core exchange. A null device returns DEVICE_ERROR at once. No exchange is obtained when
     * send-data control is on and the session has already ended, which gives
     * EXCHANGE_END_WITH_TERMINAL. A null exchange from the factory means DEVICE_BUSY. Otherwise
     * the final state is whatever the PosExchange reports as its error.
     */
    private DecodeStates exchange(IDevice iDevice, DeviceParameters parameters, SAParam requestsaParam, SAParam responsesaParam, InputStream inputStream) throws Exception, IOException {
        if (iDevice == null) {
            return DecodeStates.DEVICE_ERROR;
        }
        SADecoder sa = new SADecoder(iDevice, parameters, Thread.currentThread().getName());

        PosExchange cc_exchange = (parameters.isControlSendData() && Sessions.isEnd(parameters.getSessionID())) ? null : factoryExchange.getExchange(iDevice, requestsaParam == null, requestsaParam == null, parameters.getSessionID());


        DecodeStates resultStatus;
        boolean timeout = false;

        if (cc_exchange != null) {
            cc_exchange.setSAData(requestsaParam);
            cc_exchange.setParameters(parameters);
            cc_exchange.setCashierRequest(cashierRequest);
            cc_exchange.setSADecoder(sa);
            cc_exchange.setInputStream(inputStream);
            cc_exchange.setNotification(new PosExchangeNotification());

            // Published before start() so close(), getExchangeState and other threads can see the
            // running exchange.
            setPosExchange(cc_exchange);
            try {
                getPosExchange().start();
                Future<SAParam> task = executorService.submit(getPosExchange());

                SAParam responseParams = null;

                // The timeout is in seconds: 60 gives a deadline 60000 ms from now, and 0 or less
                // gives Long.MAX_VALUE, meaning no deadline.
                long tOut = parameters.getTimeout() > 0 ? System.currentTimeMillis() + parameters.getTimeout() * 1000 : Long.MAX_VALUE;


                // poll the task until it completes, cancelling it on request or timeout
                while (true) {
                    // Each pass checks for close() and for the deadline, then waits up to 500 ms
                    // for the result. Cancelling does not leave the loop. Only a finished task, or
                    // an exception from get, ends it, so a cancel is noticed within about half a
                    // second.
                    if (!(getPosExchange().isStop())) {
                        if (isCancelled()) {
                            getPosExchange().cancel();
                        }
                        if(tOut < System.currentTimeMillis()){
                            getPosExchange().setCancelable(true);
                            getPosExchange().cancel();
                            timeout = true;
                        }
                    } else {
                        logger.v("exchange is stop");
                    }
                    try {

                        responseParams = task.get(500, TimeUnit.MILLISECONDS);
                        logger.v("future.isDone() = " + task.isDone());
                        break;
                    } catch (TimeoutException ignore) {

                    }
                }
                // Results are copied into the caller's object because call() renders
                // responsesaParam, not the task's own result.
                if (responseParams != null && !responseParams.isEmpty())
                    responseParams.copy(responsesaParam);
            } catch (CommunicationException | InterruptedException | ExecutionException e) {
                logger.e(this.getClass().getName(), e);
            } finally {
                logger.v("posExchange.stop() " + sa.name);
                // Always stopped, even after an exception. A busy or failed device also removes
                // the exchange from the factory, forcing its session closed.
                getPosExchange().stop(false, false);
                if (getPosExchange().getError() == DecodeStates.DEVICE_BUSY || getPosExchange().getError() == DecodeStates.DEVICE_ERROR) {
                    // принудительно удаляем сессию закрывая устройство
                    factoryExchange.delete(getPosExchange());
                }
                // Applied after the deletion check, so a timeout is reported as EXCHANGE_TIMEOUT
                // even if the exchange had recorded another error.
                if(timeout){
                    getPosExchange().setError(DecodeStates.EXCHANGE_TIMEOUT);
                }

            }
            resultStatus = getPosExchange().getError();
        } else {
            if (parameters.isControlSendData() && Sessions.isEnd(parameters.getSessionID())) {
                resultStatus = DecodeStates.EXCHANGE_END_WITH_TERMINAL;
            } else {
                resultStatus = DecodeStates.DEVICE_BUSY;
            }
        }
        return resultStatus;
    }

    /**
     * Public and synchronized so other threads see the exchange set by the executing thread.
     */
    public PosExchange getPosExchange() {
        synchronized (syncObj) {
            return posExchange;
        }
    }

    private void setPosExchange(PosExchange posExchange) {
        synchronized (syncObj) {
            this.posExchange = posExchange;
        }
    }

    /**
     * Falls back to ERROR when no exchange was started, for example when the device was never
     * obtained.
     */
    private DecodeStates getExchangeState() {
        PosExchange posExchange = getPosExchange();
        return posExchange != null ? posExchange.getError() : DecodeStates.ERROR;
    }

    @Override
    public void close() throws IOException {
        mCancelled.set(true);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Splits "TerminalId=123&x" into {TerminalId=123}. Pairs without "=" are dropped, values are
     * not URL-decoded, and a repeated key keeps its last value.
     */
    private static Map<String, String> getQueryParams(String qs) {
        Map<String, String> queryParams = new HashMap<>();
        if (qs == null || qs.isEmpty()) {
            return queryParams;
        }
        String[] pairs = qs.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx != -1) {
                queryParams.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        return queryParams;
    }

}
