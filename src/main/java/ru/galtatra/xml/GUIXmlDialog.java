/*
 * Converts SA parameter sets to and from the small XML documents of a dialog exchange.
 * saToXmlDialog writes a request root holding timeout, type, data and adata elements taken from
 * four SAParam IDs. xmlToSA reads a response root and passes each single-child element to
 * parseField, which maps type, data and adata back to the same IDs; timeout is written but never
 * read back. The methods share no state. Configuration, parsing and I/O errors are logged and then
 * rethrown as a plain Exception that carries the original as its cause.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Класс для преобразования с использованием DOM-дерева/парсера данных БПК из/в XML
 */
public class GUIXmlDialog {
    /**
     * Наименования полей в XML файле
     */
    private static final String FIELD_TIMEOUT = "timeout";
    /**
     * These tag names serve both writing and reading, and matching is case-sensitive, so renaming
     * one changes both directions.
     */
    private static final String FIELD_TYPE    = "type";
    private static final String FIELD_DATA    = "data";
    private static final String FIELD_ADATA   = "adata";

    private static final String ROOT_NODE_REQUEST  = "request";
    private static final String ROOT_NODE_RESPONSE = "response";

    private static Log logger = Log.getInstance();

    private ByteArrayOutputStream out;

    /**
     * Приватный конструктор, т.к. все методы класса статические
     */
    private GUIXmlDialog() {
    }

    /**
     * Метод преобразования дынных БПК в XML
     *
     * @param out    выходной поток куда сохраняем данные
     * @param params данные для сохранения
     */
    public static void saToXmlDialog(OutputStream out, SAParam params) throws Exception {
        // Nothing is written when the stream or params are null, or when params holds no values.
        if (out != null && params != null && !params.isEmpty()) {
            try {
                DocumentBuilder xmlBuilder = DocumentBuilderFactory
                        .newInstance()
                        .newDocumentBuilder();

                Document parser = xmlBuilder.newDocument();
                Node rootNode = parser.createElement(ROOT_NODE_REQUEST);

                // The fixed array sets the element order in the output: timeout, type, data,
                // adata.
                for (SAParam.ID valueID : new SAParam.ID[]{SAParam.ID.SAF_CARD_TIMEOUT, SAParam.ID.SAF_CMD_MODE1, SAParam.ID.SAF_FORCED_REQUEST, SAParam.ID.SAF_FORCED_RESPONSE}) {
                    if (!params.isEmpty(valueID)) {
                        switch (valueID) {
                            case SAF_CARD_TIMEOUT:
                                Element timeout = parser.createElement(FIELD_TIMEOUT);
                                timeout.setTextContent(params.getString(valueID));
                                rootNode.appendChild(timeout);
                                break;
                            case SAF_CMD_MODE1:
                                Element type = parser.createElement(FIELD_TYPE);
                                type.setTextContent(params.getString(valueID));
                                rootNode.appendChild(type);
                                break;
                            case SAF_FORCED_REQUEST:
                                Element data = parser.createElement(FIELD_DATA);
                                data.setTextContent(params.getString(valueID));
                                rootNode.appendChild(data);
                                break;
                            case SAF_FORCED_RESPONSE:
                                Element adata = parser.createElement(FIELD_ADATA);
                                adata.setTextContent(params.getString(valueID));
                                rootNode.appendChild(adata);
                                break;
                            default:
                                logger.e("Error field ID");
                                break;
                        }
                    } else {
                        // A missing timeout is still written as 30, while other missing IDs are
                        // only logged at verbose level. For example, params holding only
                        // SAF_CMD_MODE1 = 5 give
                        // <request><timeout>30</timeout><type>5</type></request>.
                        switch (valueID) {
                            case SAF_CARD_TIMEOUT:
                                Element timeout = parser.createElement(FIELD_TIMEOUT);
                                timeout.setTextContent("30");
                                rootNode.appendChild(timeout);
                                break;
                            default:
                                logger.v("Error field ID " + valueID.getValue());
                                break;
                        }
                    }
                }
                parser.appendChild(rootNode);

                Xml.writeDocument(parser, out);

            } catch (ParserConfigurationException e) {
                logger.e(GUIXmlDialog.class.getName(), e);
                // Wrapping gives callers a single checked type to catch, with the parser error
                // kept as the cause.
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    /**
     * Метод преобразования XML файла с данными в параметры SAParam
     *
     * @param in     XML файл с данными
     * @param params структура куда сохраняем распарсенные даные
     */
    public static void xmlToSA(InputStream in, SAParam params) throws Exception {
        // A null stream or null params makes the call do nothing. If the root is not response,
        // compared case-sensitively, it is skipped without error and params stays unchanged.
        if (in != null && params != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Запрет DOCTYPE защищает от внешних сущностей
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // When the DOCTYPE feature is not supported, entity expansion is turned off
                    // instead.
                    factory.setExpandEntityReferences(false);
                }
                DocumentBuilder xmlBuilder = factory.newDocumentBuilder();
                Document parser = xmlBuilder.parse(in);
                Node rootNode = parser.getDocumentElement();
                if (rootNode.getNodeName().equals(ROOT_NODE_RESPONSE)) {
                    NodeList rootNodeList = rootNode.getChildNodes();
                    for (int i_l0 = 0; i_l0 < rootNodeList.getLength(); i_l0++) {
                        Node nodeL = rootNodeList.item(i_l0);
                        // Only an element with exactly one child node is read as a field. Elements
                        // that are empty, nested or mixed are logged as unknown. The whitespace
                        // text, comments and processing instructions between elements are skipped.
                        if (nodeL.getNodeType() != Node.TEXT_NODE && nodeL.getChildNodes().getLength() == 1) {
                            parseField(params, nodeL);
                        } else if (nodeL.getTextContent() != null && nodeL.getNodeType() == Node.ELEMENT_NODE) {
                            StringBuilder sb = new StringBuilder("Unknown field " + nodeL.getNodeName() + " ");
                            if (!nodeL.getTextContent().trim().isEmpty())
                                sb.append(nodeL.getTextContent().trim() + " ");
                            if (nodeL.getAttributes().getLength() > 0)
                                sb.append(nodeL.getAttributes().item(0) + " ");
                            logger.e(sb.toString());
                        }
                    }
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                logger.e(GUIXmlDialog.class.getName(), e);
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    /**
     * Парсинг полей в зависимости от их тега
     *
     * @param params - заполняемая структура
     * @param node   - парсер поля XML
     */
    private static void parseField(SAParam params, Node node) {
        // The caller makes sure the node has exactly one child. Its value is that child's trimmed
        // text only if the child is a non-blank text node. A CDATA section, a nested element or
        // blank text leaves the value null, and that null is still passed to putString for type,
        // data and adata.
        if (params != null) {
            String value = null;
            Node nodeValue = node.getChildNodes().item(0);
            if (nodeValue.getNodeType() == Node.TEXT_NODE && !nodeValue.getTextContent().trim().isEmpty())
                value = nodeValue.getTextContent().trim();

            // Tag names are matched exactly, so Type or TYPE go to the unknown branch. A timeout
            // element is also logged there and not stored.
            if (node.getNodeName().equals(FIELD_TYPE)) {
                params.putString(SAParam.ID.SAF_CMD_MODE1, value);
            } else if (node.getNodeName().equals(FIELD_DATA)) {
                params.putString(SAParam.ID.SAF_FORCED_REQUEST, value);
            } else if (node.getNodeName().equals(FIELD_ADATA)) {
                params.putString(SAParam.ID.SAF_FORCED_RESPONSE, value);
            } else {
                StringBuilder sb = new StringBuilder("Unknown field " + node.getNodeName() + " ");
                if (node.getAttributes().getLength() > 0)
                    sb.append(node.getAttributes().item(0) + " ");
                if (value != null)
                    sb.append(value);
                logger.e(sb.toString());
            }
        }
    }
}
