/*
 * Converts between an SAParam field set and a flat XML document, and also offers generic JAXB file
 * and stream helpers. getXML writes every non-empty SAParam field as a "field" element with a
 * numeric id, choosing plain or hex text, and then appends the connection settings held in the
 * instance. XMLToSA works the other way: it fills the same SAParam from a document whose root name
 * matches rootName, updates the settings fields and returns an error code. Both directions share
 * saParam and the settings fields, so a parse followed by getXML re-emits what was read.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

public class XMLCommon {
	public static final String FIELD_NAME = "field";
	public static final String ATTRIBUTE_ID = "id";

	public static final String ERROR_CODE = "errorcode";
	public static final String ERROR_DESCRIPTION = "errordescription";

	public static final String PARAM_IP = "ipaddr";
	public static final String PARAM_COM = "ncom";
	public static final String PARAM_COMB = "baudrate";
	public static final String PARAM_TIMEOUT = "timeout";
	public static final String PARAM_SESSION_ID = "sessionID";
	public static final String ATTRIBUTE_HEX = "hex";

	public enum Format {
		TEXT,
		XML
	}

	protected static Log logger = Log.getInstance();

	/**
	 * Written by SAToXML and filled by XMLToSA; setSaParam ignores null so this keeps a non-null
	 * instance unless a subclass replaces it.
	 */
	protected SAParam saParam = null;
	private String port = null;
	private String baudrate = null;
	private String ipAddr = null; // хранится строка типа <ip_адрес>:<порт>
	private String timeout = null;
	/**
	 * Fallback for values that are not plain XML text: true writes them as hex with a hex
	 * attribute, false writes the normalized string.
	 */
	private boolean hexFields = true;
	/**
	 * Ids listed here are always written as hex, checked before any text test; null or empty turns
	 * the check off.
	 */
	private List<Integer> hexFieldsList = null;
	private String sessionID = null;
	/**
	 * Used only when writing; XMLToSA's fallback parse decodes with Utils.defaultCharset instead.
	 */
	private Charset charset = Utils.defaultCharset();
	/**
	 * XMLToSA reads fields only when the incoming root element has exactly this name, so writer
	 * and reader must be built with the same name.
	 */
	private String rootName;
	protected ByteArrayOutputStream output;

	public XMLCommon(String rootName) {
		if (rootName == null) {
			rootName = "root";
		}
		this.rootName = rootName;
		output = new ByteArrayOutputStream();
		saParam = new SAParam();
	}

	/**
	 * The id attribute is used as an index into ID.values(), so a non-numeric value throws
	 * NumberFormatException and an out-of-range one throws ArrayIndexOutOfBoundsException; the
	 * presence of a hex attribute alone selects hex decoding, whatever its value.
	 */
	protected static void parseSAField(SAParam param, Node node) throws NumberFormatException, DOMException {
		SAParam.ID id = null;
		String data = null;
		boolean isHex = false;
		byte[] data_hex = null;
		for (int attrCount = 0; attrCount < node.getAttributes().getLength(); attrCount++) {
			Node n = node.getAttributes().item(attrCount);
			if (n.getNodeName().equals(ATTRIBUTE_ID)) {
				id = SAParam.ID.values()[Integer.parseInt(n.getTextContent())];
			}
			if (n.getNodeName().equals(ATTRIBUTE_HEX)) {
				isHex = true;
			}
		}
		// If there are several non-empty text children, the last one wins; hex text is trimmed
		// before decoding while plain text is kept with its whitespace.
		for (int tCount = 0; tCount < node.getChildNodes().getLength(); tCount++) {
			Node n = node.getChildNodes().item(tCount);
			if (n.getNodeType() != Node.TEXT_NODE) {
				continue;
			}
			if (!n.getTextContent().isEmpty()) {
				if (isHex) {
					data_hex = Utils.HexToBin(n.getTextContent().trim());
				} else {
					data = n.getTextContent();
				}
			}
		}
		// A field without an id attribute is dropped without logging; one with an id but no usable
		// text is only logged.
		if (id != null) {
			if (isHex && data_hex != null) {
				param.putBytes(id, data_hex);
			} else if (data != null) {
				param.putString(id, data);
			} else {
				logger.e("Error. Parse SA field " + id.getValue());
			}
		}
	}

	public static String normalize(String result) {
		result = result.replaceAll("", "");
		return result;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public SAParam getSaParam() {
		return saParam;
	}

	public void setSaParam(SAParam saParam) {
		if (saParam != null) {
			this.saParam = saParam;
		}
	}

	public void setCharset(Charset charset) {
		if (charset != null) {
			this.charset = charset;
		}
	}

	public boolean isHexFields() {
		return hexFields;
	}

	public void setHexFields(boolean hexFields) {
		this.hexFields = hexFields;
	}

	public void setHexFieldsList(List<Integer> hexFieldsList) {
		this.hexFieldsList = hexFieldsList;
	}

	/**
	 * Resets the shared buffer so repeated calls do not append to earlier output, and returns that
	 * same object, so a stream taken from an earlier call is overwritten by the next one; an empty
	 * SAParam leaves it empty.
	 */
	public ByteArrayOutputStream getXML() {
		if (output != null) {
			output.reset();
		} else {
			output = new ByteArrayOutputStream();
		}
		SAToXML();
		return output;
	}

	protected void SAToXML() {
		if (saParam == null || saParam.isEmpty()) {
			return;
		}
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Element root;
		try {
			// создаем объект Document, представляющий XML-документ
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.newDocument();
			root = doc.createElement(rootName);
			// Fields are emitted in enum order and the id attribute carries id.getValue().
			for (SAParam.ID id : SAParam.ID.values()) {
				if (!saParam.isEmpty(id)) {
					Element el = doc.createElement(FIELD_NAME);
					el.setAttribute(ATTRIBUTE_ID, Integer.toString(id.getValue()));
					if (hexFieldsList != null && !hexFieldsList.isEmpty() && hexFieldsList.contains(id.getValue())) {
						el.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
						el.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
					} else if (Utils.checkXMLText(saParam.getString(id)) && saParam.getBytes(id).length == new String(saParam.getBytes(id), Utils.defaultCharset()).length()) {
						el.setTextContent(saParam.getString(id));
					} else if (hexFields) {
						el.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
						el.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
					} else
						el.setTextContent(normalize(saParam.getString(id)));
					root.appendChild(el);
				}
			}
			// Settings elements follow all field elements inside the same root.
			setAdditionalParameters(doc, root);
			doc.appendChild(root);
			Xml.writeDocument(doc, output, charset);
		} catch (ParserConfigurationException e) {
			logger.e("Error create xml document: " + e.getMessage());
		}
	}

/**
 * Десериализировать XML поток в объект SAParam. Имя корневого элемента
 * входного потока должно совпадать с rootName.
 * @param input  открытый поток с данными.
 * @param  throwOnerror если при создании парсера возникнет исключение,
 *         то оно будет передано вызывающему
 * @return  код ошибки из тэга errorcode, 0 после разбора полей field, иначе 13
 * @throws Exception  при ошибке создания парсера
 */
	public int XMLToSA(InputStream input, boolean throwOnerror) throws Exception {
		// Stays 13 if nothing recognisable is found; each field element sets it to 0 and each
		// errorcode element overwrites it, so the last one in document order decides, e.g. field
		// then errorcode 5 gives 5, errorcode 5 then field gives 0.
		int resultCode = 13; // код ошибки по умолчанию
		Document doc = null;
		Node root = null;
		NodeList fields;

		if (input != null && saParam != null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				disableExternalEntities(dbf);
				DocumentBuilder builder = dbf.newDocumentBuilder();
				try {
					doc = builder.parse(input);
				} catch (SAXException | IOException e) {
					// The fallback re-reads the input from the start, which needs a stream whose
					// reset returns to the beginning, such as ByteArrayInputStream; otherwise
					// reset throws and the IOException leaves this method.
					input.reset();
					doc = builder.newDocument();
					// An identity transform copies the stream, decoded with Utils.defaultCharset
					// rather than the declared encoding, into the empty document.
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					disableExternalAccess(transformerFactory);
					Transformer transformer = transformerFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
					DOMResult result = new DOMResult(doc);
					InputStreamReader rd = new InputStreamReader(input, Utils.defaultCharset());
					StreamSource source = new StreamSource(rd);
					transformer.transform(source, result);
				}
				root = doc.getDocumentElement();
				// With any other root name nothing is read and the result stays 13.
				if (root.getNodeName().equals(rootName)) {
					fields = root.getChildNodes();
					for (int i = 0; i < fields.getLength(); i++) {
						Node node = fields.item(i);
						if (node.getNodeName().equals(FIELD_NAME) && node.getNodeType() != Node.TEXT_NODE) {
							parseSAField(saParam, node);
							resultCode = 0;
							continue;
						}
						if (node.getNodeName().equals(ERROR_CODE) && node.getNodeType() != Node.TEXT_NODE) {
							for (int tCount = 0; tCount < node.getChildNodes().getLength(); tCount++) {
								Node n = node.getChildNodes().item(tCount);
								if (n.getNodeType() != Node.TEXT_NODE) {
									continue;
								}
								if (!n.getTextContent().trim().isEmpty()) {
									resultCode = Utils.tryParseInt(n.getTextContent().trim());
									// A negative parse result is replaced by the default 13.
									if (resultCode < 0) {
										resultCode = 13;
									}
								}
							}
							continue;
						}
						if (node.getNodeName().equals(ERROR_DESCRIPTION) && node.getNodeType() != Node.TEXT_NODE) {
							for (int tCount = 0; tCount < node.getChildNodes().getLength(); tCount++) {
								Node n = node.getChildNodes().item(tCount);
								if (n.getNodeType() != Node.TEXT_NODE) {
									continue;
								}
								if (!n.getTextContent().trim().isEmpty()) {
									logger.i("errordescription: " + n.getTextContent().trim());
								}
							}
							continue;
						}
						// Any other element with exactly one child is treated as a settings field;
						// whitespace text nodes between elements fail all of these tests and are
						// skipped without a log line.
						if (!node.getNodeName().equals(FIELD_NAME) && node.getNodeType() != Node.TEXT_NODE && node.getChildNodes().getLength() == 1) {
							parseSettingsField(node);
							continue;
						}
						// Reached only by non-field elements with zero or several children, which
						// are logged and otherwise ignored.
						if ((node.getTextContent() != null) && node.getNodeType() != Node.TEXT_NODE) {
							StringBuilder data;
							if (node.getChildNodes().getLength() != 0) {
								data = new StringBuilder("Unknown field " + node.getNodeName() + " ");
							} else {
								data = new StringBuilder("Empty field " + node.getNodeName() + " ");
							}
							if (!node.getTextContent().trim().isEmpty()) {
								data.append(node.getTextContent().trim() + " ");
							}
							if (node.getAttributes().getLength() > 0) {
								data.append(node.getAttributes().item(0) + " ");
							}
							logger.i("Parser error: " + data.toString());
						}
					}
				}
			} catch (ParserConfigurationException e) {
				logger.e("XML Parser error: ", e);
				if (throwOnerror) {
					throw new Exception(e.getMessage(), e);
				}
			}
		}
		// Runs whether or not parsing succeeded, so an unreadable input still logs the empty-data
		// error.
		if (saParam.isEmpty()) {
			logger.e("XML error: SA data is empty ");
		} else {
			logger.d(saParam.toString());
		}
		return resultCode;
	}

	/**
	 * Запрещает загрузку внешних сущностей и DTD; неподдерживаемые
	 * парсером настройки пропускаются.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		// Failures are swallowed one by one so that an unsupported feature does not stop the
		// others from being applied.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				dbf.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// настройка не поддерживается парсером
			}
		}
		try {
			dbf.setXIncludeAware(false);
		} catch (UnsupportedOperationException e) {
			// настройка не поддерживается парсером
		}
	}

	/**
	 * Запрещает обращение к внешним DTD и таблицам стилей при преобразовании.
	 */
	private static void disableExternalAccess(TransformerFactory transformerFactory) {
		try {
			// An empty string allows no protocol, so external DTDs and stylesheets cannot be
			// fetched during the fallback transform.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			// атрибуты не поддерживаются реализацией
		}
	}

	/**
	 * Only non-null settings are written; a baudrate or timeout that parses negative, or an
	 * address failing the host:port check, still yields its element, but empty.
	 */
	private void setAdditionalParameters(Document doc, Node root) {
		if (getPort() != null) {
			Element port = doc.createElement(PARAM_COM);
			port.setTextContent(getPort());
			root.appendChild(port);
		}
		if (getBaudrate() != null) {
			Element comb = doc.createElement(PARAM_COMB);
			int portB = Utils.tryParseInt(getBaudrate());
			if (portB >= 0) {
				comb.setTextContent(Integer.toString(portB));
			}
			root.appendChild(comb);
		}
		if (getTimeout() != null) {
			Element tout = doc.createElement(PARAM_TIMEOUT);
			int timeout = Utils.tryParseInt(getTimeout());
			if (timeout >= 0) {
				tout.setTextContent(Integer.toString(timeout));
			}
			root.appendChild(tout);
		}
		if (getIpAddr() != null) {
			Element ipAddr = doc.createElement(PARAM_IP);
			if (Utils.isInetAddress(getIpAddr(), ":")) {
				ipAddr.setTextContent(getIpAddr());
			}
			root.appendChild(ipAddr);
		}
	}

	/**
	 * Парсинг специальных (служебных) полей, таких как PARAM_COM...
	 * обновляет соответсвующие значения объекта.
	 * Определяет имя поля, если оно известно, то обрабатывает его.
	 * @param node
	 */
	protected void parseSettingsField(Node node) {
		if(null != node) {
			// Only the first child is read; data stays null when it is not text or is blank.
			Node field = node.getChildNodes().item(0);
			String data = null;
			if (field.getNodeType() == Node.TEXT_NODE && !field.getTextContent().trim().isEmpty()) {
				data = field.getTextContent().trim();
			}
			// Port and session id are stored as received, even null, while baudrate must parse
			// above 0 and timeout at 0 or more, otherwise the old value is kept.
			if (node.getNodeName().equals(PARAM_COM)) {
				port = data;
			} else if (node.getNodeName().equals(PARAM_COMB)) {
				if (Utils.tryParseInt(data) > 0) {
					baudrate = data;
				}
			} else if (node.getNodeName().equals(PARAM_TIMEOUT)) {
				if (Utils.tryParseInt(data) >= 0) {
					timeout = data;
				}
			} else if (node.getNodeName().equals(PARAM_IP)) {
				String[] t = data.split(":");
				if (t.length == 2) {
				// The socket address is built only to validate: Integer.valueOf throws
				// NumberFormatException for a non-numeric port and the constructor throws
				// IllegalArgumentException for a port outside 0 to 65535, so ipAddr is set only
				// when both pass.
				new InetSocketAddress(t[0],Integer.valueOf(t[1]));
				ipAddr = data;
				} else {
					throw new IllegalArgumentException("Incorrect address format");
				}
			} else if (node.getNodeName().equals(PARAM_SESSION_ID)) {
				sessionID = data;
			} else {
				StringBuilder d = new StringBuilder("Unknown field " + node.getNodeName() + " ");
				if (node.getAttributes().getLength() > 0) {
					d.append(node.getAttributes().item(0) + " ");
				}
				if (null != data) {
					d.append(data);
				}
				logger.e(d.toString());
			}
		}
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}


	/**
	 * The input stream is closed on return or on failure; a root object of another class causes a
	 * ClassCastException.
	 */
	public static <T> T deserializeXml(InputStream input, Class<T> type) throws JAXBException, IOException {
		try (InputStream in = input) {
			JAXBContext jaxbContext = JAXBContext.newInstance(type);
			Unmarshaller ums = jaxbContext.createUnmarshaller();
			Object object = ums.unmarshal(new InputSource(in));
			if (type.isInstance(object)) {
				return type.cast(object);
			} else {
				throw new ClassCastException("Unable to cast result to " + type.getName());
			}
		}
	}

	/**
	 * Writes an indented windows-1251 file, creating or truncating it at outputPath; file errors
	 * are rethrown wrapped in JAXBException so callers handle one exception type.
	 */
	public static <T> void serializeToXml(T object, String outputPath, Class<T> type)
			throws JAXBException{
		try(FileOutputStream fout = new FileOutputStream(outputPath))
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(type);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
			marshaller.marshal(object, fout);
			logger.i("XML файл успешно создан по пути: " + outputPath);
		}
		catch (JAXBException | IOException e) {
			throw new JAXBException(e);
		}
	}
}
