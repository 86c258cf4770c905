/*
 * Reads a request XML stream into the inherited SAParam, clearing old values first and calling
 * XMLToSA with throwException set to true.
 */
package ru.galtatra.xml;

import java.io.InputStream;

import ru.galtatra.protocol.sa.SAParam;

public class Request extends XMLCommon {

    private static final String ROOT_NODE_NAME = "request";

    public Request() {
        super(ROOT_NODE_NAME);
    }

    public SAParam getSAParam(InputStream in) throws Exception {
        this.saParam.clear();
        XMLToSA(in, true);
        return this.saParam;
    }
}
