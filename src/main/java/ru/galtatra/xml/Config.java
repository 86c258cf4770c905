/*
 * Loads a configuration XML into a flat string map and writes that map back out as XML. dataToMap
 * walks the children of a ROOT element and sends each leaf to parseNode with a prefix that depends
 * on its section: LOG_, OUTPUT_, CONNECTION_, SA_ or DEVICES_, and none for other top-level nodes.
 * mapToData writes each entry as a child of ROOT, named by its upper-cased key, so nested sections
 * come back flattened. A key such as LOG_LEVEL written this way reads back under the same name.
 * The constructors, readStream, setParams, getParam and getParams all share the one map.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Управление конфигурацией приложения
 */
public class Config {

    private static Log logger = Log.getInstance();

    private static final String OUTPUT_NODE_NAME = "OUTPUT";
    private static final String LOG_NODE_NAME = "LOG";
    private static final String DEVICES_NODE_NAME = "DEVICES";
    private static final String CONNECTION_NODE_NAME = "CONNECTION";
    private static final String SA_NODE_NAME = "SA";
    private static final String ROOT_NODE_NAME = "ROOT";

    /**
     * Insertion order is kept so that mapToData writes entries in the order they were read or
     * added.
     */
    private Map<String, String> map = null;

    public Config() {
        this.map = new LinkedHashMap<>(32);
    }

    public Config(InputStream in) {
        this.map = new LinkedHashMap<>(32);
        dataToMap(in);
    }

    /**
     * Adds to the current map rather than replacing it, and a key read again overwrites its old
     * value. A stream that fails to parse changes nothing; the error is only logged.
     */
    public void readStream(InputStream in) {
        dataToMap(in);
    }

    public void writeStream(OutputStream out) {
        mapToData(out);
    }

    /**
     * Returns an empty string for a null or empty key or an empty map. When a non-empty map lacks
     * the key, it returns null from the lookup, so callers must handle both. Keys are
     * case-sensitive, e.g. LOG_LEVEL.
     */
    public String getParam(String key) {
        if (key == null || key.isEmpty() || map.isEmpty())
            return new String();
        else
            return this.map.get(key);
    }

    /**
     * Returns the live map, so changes made by the caller show up in later getParam and
     * writeStream calls.
     */
    public Map<String, String> getParams() {
        return this.map;
    }

    /**
     * Keeps the given map by reference, and later reads write into it, so it must be mutable and
     * not null.
     */
    public void setParams(Map<String, String> params) {
        this.map = params;
    }

    /**
     * A null stream is ignored. Parsing finishes before any entry is added, so a parse or I/O
     * failure leaves the map untouched.
     */
    private void dataToMap(InputStream in) {
        if (in != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Запрет DOCTYPE защищает от внешних сущностей
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // If the parser rejects the feature, entity references are left unexpanded
                    // instead, and a DOCTYPE is still accepted.
                    factory.setExpandEntityReferences(false);
                }
                DocumentBuilder xmlBuilder = factory.newDocumentBuilder();

                Document parser = xmlBuilder.parse(in);
                Node rootNode = parser.getDocumentElement();

                // The root name check is case-sensitive, unlike the section names below. Any other
                // root adds no entries.
                if (rootNode.getNodeName().equals(ROOT_NODE_NAME)) {
                    NodeList rootList = rootNode.getChildNodes();
                    // Получение узла level_0
                    for (int i_l0 = 0; i_l0 < rootList.getLength(); i_l0++) {
                        Node nodeL0 = rootList.item(i_l0);
                        String nodeNameL0 = nodeL0.getNodeName();
                        if (nodeNameL0 != null && nodeNameL0.compareToIgnoreCase(LOG_NODE_NAME) == 0) {
                            NodeList nodeL0ListChild = nodeL0.getChildNodes();
                            // Получение элементов узла level_0
                            for (int i_l0_list = 0; i_l0_list < nodeL0ListChild.getLength(); i_l0_list++) {
                                Node nodeL0Child = nodeL0ListChild.item(i_l0_list);
                                parseNode(nodeL0Child, LOG_NODE_NAME);
                            }
                        }
                        // Устройства
                        else if (nodeNameL0 != null && nodeNameL0.compareToIgnoreCase(DEVICES_NODE_NAME) == 0) {
                            NodeList nodeL0ListChild = nodeL0.getChildNodes();
                            // Получение элементов узла level_0
                            for (int i_l0_list = 0; i_l0_list < nodeL0ListChild.getLength(); i_l0_list++) {
                                // Each DEVICES child is treated as a device, and its own children
                                // are sorted by name. The children of CONNECTION and SA blocks get
                                // those prefixes, and any other child is stored with DEVICES_.
                                // Whitespace text between devices has no children, so it adds
                                // nothing.
                                NodeList devices = nodeL0ListChild.item(i_l0_list).getChildNodes();
                                for (int i_d_list = 0; i_d_list < devices.getLength(); i_d_list++) {
                                    Node nodeD = devices.item(i_d_list);
                                    String nameND = nodeD.getNodeName();
                                    if (nameND != null && nameND.compareToIgnoreCase(CONNECTION_NODE_NAME) == 0) {
                                        NodeList connect = nodeD.getChildNodes();
                                        for (int i_c = 0; i_c < connect.getLength(); i_c++)
                                            parseNode(connect.item(i_c), CONNECTION_NODE_NAME);
                                    } else if (nameND != null && nameND.compareToIgnoreCase(SA_NODE_NAME) == 0) {
                                        NodeList saList = nodeD.getChildNodes();
                                        for (int i_c = 0; i_c < saList.getLength(); i_c++)
                                            parseNode(saList.item(i_c), SA_NODE_NAME);
                                    } else
                                        parseNode(nodeD, DEVICES_NODE_NAME);
                                }
                            }
                        }
                        // Узел OUTPUT
                        else if (nodeNameL0 != null && nodeNameL0.compareToIgnoreCase(OUTPUT_NODE_NAME) == 0) {
                            NodeList nodeL0ListChild = nodeL0.getChildNodes();
                            // Получение элементов узла level_0
                            for (int i_l0_list = 0; i_l0_list < nodeL0ListChild.getLength(); i_l0_list++) {
                                Node nodeL0Child = nodeL0ListChild.item(i_l0_list);
                                parseNode(nodeL0Child, OUTPUT_NODE_NAME);
                            }

                        } else
                            parseNode(nodeL0, null);
                    }
                }
            } catch (ParserConfigurationException e) {
                logger.e(getClass().getName(), e);
            } catch (SAXException e) {
                logger.e(getClass().getName(), e);
            } catch (IOException e) {
                logger.e(getClass().getName(), e);
            }
        }
    }

    /**
     * Turns one node into map entries. A non-blank text child stores the node's own name with the
     * trimmed text. A non-blank element child stores the child's name with its whole trimmed text
     * content. With type LOG, <LEVEL>3</LEVEL> gives LOG_LEVEL=3, and <FILE><PATH>x</PATH></FILE>
     * gives LOG_PATH=x. Text nodes and blank content add nothing.
     */
    private void parseNode(Node node, String type) {
        if (node.getNodeType() != Node.TEXT_NODE) {
            String key = null;
            String value = null;
            for (int i_l1 = 0; i_l1 < node.getChildNodes().getLength(); i_l1++) {
                Node n2 = node.getChildNodes().item(i_l1);
                if (n2.getNodeType() == Node.TEXT_NODE && !n2.getTextContent().trim().isEmpty()) {
                    key = node.getNodeName();
                    value = n2.getTextContent().trim();
                } else if (n2.getNodeType() == Node.ELEMENT_NODE && !n2.getTextContent().trim().isEmpty()) {
                    key = n2.getNodeName();
                    value = n2.getTextContent().trim();
                }
                // Clearing after each put lets one node yield several entries, one per qualifying
                // child.
                if (key != null && value != null) {
                    map.put(type != null ? type + "_" + key : key, value);
                    key = null;
                    value = null;
                }
            }
        } else {
            if (node.getTextContent() != null && !node.getTextContent().trim().isEmpty()) {
                node.getParentNode();
            }
        }
    }

    /**
     * Builds a fresh document on each call and skips entries with null or empty values. Keys must
     * be legal XML names, because createElement otherwise throws a DOMException, which is not
     * caught here.
     */
    private void mapToData(OutputStream out) {

        try {
            DocumentBuilder xmlBuilder = DocumentBuilderFactory
                    .newInstance()
                    .newDocumentBuilder();
            Document parser = xmlBuilder.newDocument();
            Element rootNode = parser.createElement(ROOT_NODE_NAME);

            if (out != null) {
                if (!map.isEmpty()) {
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        String valueStruct = map.get(key);
                        if (valueStruct != null && !valueStruct.isEmpty()) {
                            // A key such as LOG_level is written as LOG_LEVEL and reads back under
                            // that upper-case name.
                            Element node = parser.createElement(key.toUpperCase());
                            node.setTextContent(valueStruct);
                            rootNode.appendChild(node);
                        }
                    }
                }
            }
            parser.appendChild(rootNode);

            Xml.writeDocument(parser, out, false, true);

        } catch (ParserConfigurationException e) {
            logger.e(getClass().getName(), e);
        }
    }

}
