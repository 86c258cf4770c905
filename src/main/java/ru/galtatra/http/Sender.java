package ru.galtatra.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Sender {
    static String ipAddress = "127.0.0.1";
    static int port = 9015;
    static String name = "Sender";
    private static Log logger = Log.getInstance();
    /**
     * Selects which connection stream getString reads.
     */
    private enum TYPE {
        INPUT,
        ERR_INPUT
    }

    /**
     * Cant be instantiated
     */
    private Sender() {
    }

    /**
     * @return name of this application (used in http-communication)
     */
    public static String getName() {
        return Sender.name;
    }

    /**
     * use to set application name (used in http-communication)
     *
     * @param name application name
     */
    public static void setName(String name) {
        Sender.name = name;
    }

    /**
     * set destination (ip-address and (optional) port) <br>
     * format: "ip-address" or "ip-address:port"
     *
     * @param addr
     */
    public static boolean setAddress(String addr) {
        // Nothing is changed unless this check passes; otherwise the stored address and port stay
        // as they were.
        boolean isCorrect = Utils.isInetAddress(addr, ":");
        if (isCorrect) {
            String[] _args = addr.split(":");
            String _addr = _args[0];
            int _port = 0;
            if (_args.length > 1) {
                _port = Utils.tryParseInt(_args[1]);
                if (_port > 0) {
                    Sender.port = _port;
                }
            }
            Sender.ipAddress = _addr;
        }
        return isCorrect;
    }

    /**
     * set port of destination device
     *
     * @param port port number form 1 to 65535 (other - will ignored)
     */
    public static boolean setPort(int port) {
        // Values outside 1..65535 are ignored, and the previous port is kept.
        if (port > 0 && port <= 65535) {
            Sender.port = port;
            return true;
        }
        return false;
    }

    public static HTTPResponse sendFile(byte[] data) {
        HttpURLConnection urlc;
        try {
            // The URL has no path, so the POST goes to the server root.
            URL url = new URL("http://" + Sender.ipAddress + ":" + Sender.port);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setRequestMethod("POST");
            // The same charset is used by getString to decode the reply.
            String contentType = "text/xml;" + "charset=" + Utils.defaultCharset();
            urlc.setRequestProperty("Content-Type", contentType);
            urlc.setRequestProperty("User-Agent", Sender.getName());
            urlc.setRequestProperty("Accept", "text/xml");
            try (DataOutputStream os = new DataOutputStream(urlc.getOutputStream())) {
                os.write(data);
                os.flush();
                // getString returns null when the normal stream cannot be read, as
                // HttpURLConnection throws for error status codes, so the body is then taken from
                // the error stream.
                String message = getString(urlc, TYPE.INPUT);
                if (message == null) {
                    logger.e("Response code: " + urlc.getResponseCode() + "(" + urlc.getResponseMessage() + ")");
                    message = getString(urlc, TYPE.ERR_INPUT);
                }
                return new HTTPResponse(urlc.getResponseCode(), urlc.getResponseMessage(), message);
            } catch (IOException e) {
                logger.e("Connection error. " + Sender.ipAddress + ":" + Sender.port, e);
                // The finally block still disconnects; on the success path, the HTTPResponse is
                // built before disconnect runs.
                return null;
            } finally {
                urlc.disconnect();
            }
        } catch (MalformedURLException e) {
            // The outer catches cover URL construction and opening the connection; both leave the
            // method returning null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HTTPResponse methodGet(String getString) {
        return method("GET", getString);
    }

    public static HTTPResponse methodPost(String getString) {
        return method("POST", getString);
    }

    public static HTTPResponse methodPut(String getString) {
        return method("PUT", getString);
    }

    public static HTTPResponse method(String methodName, String getString) {
        HttpURLConnection urlc;
        try {
            URL url = new URL("http://" + Sender.ipAddress + ":" + Sender.port + (getString == null ? "" : getString));
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setRequestMethod(methodName);
            urlc.setRequestProperty("User-Agent", Sender.getName());

            try {
                urlc.connect();
                String message = getString(urlc, TYPE.INPUT);
                if (message == null) {
                    logger.e("Response code: " + urlc.getResponseCode() + "(" + urlc.getResponseMessage() + ")");
                    message = getString(urlc, TYPE.ERR_INPUT);
                }
                return new HTTPResponse(urlc.getResponseCode(), urlc.getResponseMessage(), message);
            } catch (IOException e) {
                // Unlike sendFile, this branch does not return, so control falls through to the
                // null at the end.
                logger.e("Connection error. " + Sender.ipAddress + ":" + Sender.port, e);
            } finally {
                urlc.disconnect();
            }
        } catch (IOException e) {
            logger.e(e.getMessage());
        }
        return null;
    }
    /**
     * Joins the lines without separators, so "a\nb" comes back as "ab". An empty body gives "",
     * and any failure to read gives null.
     */
    private static String getString(HttpURLConnection urlc, TYPE type) {
        String message = null;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        type == TYPE.INPUT ? urlc.getInputStream() : type == TYPE.ERR_INPUT ? urlc.getErrorStream() : null,
                        Utils.defaultCharset()
                )
        )) {
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            message = content.toString();
        } catch (NullPointerException e) {
            // Reached when getErrorStream returns null because there is no error body, since
            // InputStreamReader rejects a null stream; the message stays null.
            logger.e(e.getMessage());
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        return message;
    }
}
