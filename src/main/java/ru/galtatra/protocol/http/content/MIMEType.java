/*
 * Names the two body formats the service can answer in: HTML or XML.
 */
package ru.galtatra.protocol.http.content;

/**
 * Body types of the service's answers.
 */
public class MIMEType {

    /**
     * HTML page, or XML when the client accepts "text/xml".
     */
    public enum ContentType {
        HTML,
        XML
    }
}
