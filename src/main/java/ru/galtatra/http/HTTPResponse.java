/*
 * Immutable holder of one HTTP answer: code, status message and body are set in the constructor
 * and only read after that.
 */
package ru.galtatra.http;

/**
 * Status code, status message and body of an answer received by Sender.
 */
public class HTTPResponse {
    private final int code;
    private final String message;
    private final String body;

    public HTTPResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
