/*
 * Builds and reads response documents using the output buffer and SAParam inherited from
 * XMLCommon. The three-argument constructor writes a response with a numeric errorcode and an
 * optional errordescription into that buffer. getData and getText render the current SAParam as
 * XML or as text lines, and saveToFile copies the buffer to a file. XMLToSA fills SAParam from a
 * response and returns its result code; off Android it goes through a JAXB model. getState and
 * getResult translate between those codes and DecodeStates.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.ResponseModel;

public class Response extends XMLCommon {

    private static final String ROOT_NODE_NAME = "response";

    public Response() {
        super(ROOT_NODE_NAME);
    }

    public Response(DecodeStates decodeState, StringBuilder error, Charset coding) {
        super(ROOT_NODE_NAME);
        stateToData(decodeState, error, coding);
    }

    public ByteArrayOutputStream getResponse() {
        return output;
    }

    /**
     * The buffer is reset and reused, or created on first use, so later calls overwrite the stream
     * returned here. Any format other than XML is rendered as text.
     */
    public ByteArrayOutputStream getData(Format type) {
        if (output != null)
            output.reset();
        else
            output = new ByteArrayOutputStream();

        switch (type) {
            case XML:
                SAToXML();
                break;
            default:
                saToText();
                break;
        }
        return output;
    }

    /**
     * Метод преобразования кода результата в XML
     *
     * @param state код результата
     */
    private void stateToData(DecodeStates state, StringBuilder error, Charset coding) {
        try {
            DocumentBuilder xmlBuilder = DocumentBuilderFactory
                    .newInstance()
                    .newDocumentBuilder();
            Document parser = xmlBuilder.newDocument();
            Element rootNode = parser.createElement(ROOT_NODE_NAME);

            Element errorcode = parser.createElement("errorcode");
            // The code comes from getResult, so DEVICE_BUSY, for example, is written as 16. A null
            // or empty error omits errordescription.
            errorcode.setTextContent(Integer.toString(getResult(state)));
            rootNode.appendChild(errorcode);

            if (error != null && error.length() > 0) {
                Element errdescription = parser.createElement("errordescription");
                errdescription.setTextContent(error.toString());
                rootNode.appendChild(errdescription);
            }

            parser.appendChild(rootNode);
            Xml.writeDocument(parser, output, coding);

        } catch (ParserConfigurationException e) {
            logger.e(Response.class.getName(), e);
        }
    }

    /**
     * Codes not listed, such as 2, map to ERROR. The two mappings are not inverses:
     * getResult(TIMEOUT) gives 13, which getState turns into DEVICE_ERROR.
     */
    public static DecodeStates getState(int result) {
        switch (result) {
            case 0:
                return DecodeStates.OK;
            case 1:
                return DecodeStates.EXCHANGE_TIMEOUT;
            case 3:
                return DecodeStates.ERROR;
            case 4:
                return DecodeStates.FIELD_ERROR;
            case 15:
                return DecodeStates.CANCEL;
            case 16:
                return DecodeStates.DEVICE_BUSY;
            case 13:
                return DecodeStates.DEVICE_ERROR;
            case 17:
                return DecodeStates.EXCHANGE_END_WITH_TERMINAL;
            default:
                return DecodeStates.ERROR;
        }
    }

    /**
     * Several transport failures collapse into 13, and two end-of-exchange states into 17. A null
     * decodeState makes the switch throw a NullPointerException.
     */
    public static int getResult(DecodeStates decodeState) {
        switch (decodeState) {
            case OK:
                return 0;
            case ERROR:
                return 3;
            case FIELD_ERROR:
                return 4;
            case CANCEL:
                return 15;
            case DATA_LEN_ERROR:
            case PACKET_ERROR:
            case CRC_ERROR:
            case NAK_ERROR:
            case ACK_ERROR:
            case DEVICE_ERROR:
            case TIMEOUT:
                return 13;
            case EXCHANGE_END_WITH_TERMINAL:
            case ERR_EOT:
                return 17;
            case DEVICE_BUSY:
                return 16;
            case EXCHANGE_TIMEOUT:
                return 1;
            default:
                return 3;
        }
    }

    public ByteArrayOutputStream getText(SAParam saParam) {
        if (output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }
        // A null argument keeps the SAParam already held and renders it again.
        if (saParam != null) {
            this.saParam = saParam;
        }

        saToText();
        return output;
    }

    /**
     * Requires a non-null buffer. Returns false when the buffer is empty or the write fails; a
     * failure is only logged. An existing file is overwritten.
     */
    public boolean saveToFile(String fileName, Charset coding) {
        boolean isSaved = false;
        if (output.size() > 0) {
            try (OutputStream out = new FileOutputStream(fileName)) {
                // With a charset that can encode, the buffer is decoded with Utils.defaultCharset
                // and re-encoded to coding. Otherwise its bytes are copied unchanged.
                if (coding != null && coding.canEncode()) {
                    String out_data = output.toString(Utils.defaultCharset().name());
                    out.write(out_data.getBytes(coding));
                } else {
                    output.writeTo(out);
                }
                isSaved = true;
            } catch (IOException e) {
                logger.e("Error write to file: " + e.getMessage());
            }
        }
        return isSaved;
    }

    /**
     * Метод преобразования данных БПК в текстовый ВИД
     */
    private void saToText() {
        // When SAParam is null or empty, nothing is written and the buffer is left as it is.
        if (this.saParam != null && !this.saParam.isEmpty() && output != null) {
            output.reset();
            for (SAParam.ID tag : SAParam.ID.values()) {
                // Если такой тег есть в полученном ответе, то ...
                if (!this.saParam.isEmpty(tag)) {
                    // Each present tag becomes one line, in enum declaration order. For example, a
                    // tag whose getValue is 1 and whose string is abc gives [1] = 'abc'.
                    String resultData = "[" + tag.getValue() + "] = '" + this.saParam.getString(tag) + "'" + System.lineSeparator();
                    try {
                        output.write(resultData.getBytes(Utils.defaultCharset()));
                    } catch (IOException e) {
                        logger.e("Error write to stream", e);
                    }
                }
            }
        }
    }

    @Override
    public int XMLToSA(InputStream in, boolean throwException) throws Exception {
        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            return super.XMLToSA(in, throwException);
        } else {
            // 13 is returned when deserialization fails without throwing, or when the response has
            // neither an errorcode nor any fields.
            int result = 13;
            // The try-with-resources closes the caller's stream on every path.
            try (in) {
                // Jaxb Deserialization
                ResponseModel pojo = deserializeXml(in, ResponseModel.class);
                // Parse from pojo to SA
                parseSAField(saParam, pojo);
                // Set result code
                if (pojo.getErrorCode() != null) {
                    // An errorcode takes priority, so errorcode 16 returns 16. It must be numeric,
                    // because a NumberFormatException is not caught here. Without an errorcode,
                    // any fields give 0.
                    result = Integer.parseInt(pojo.getErrorCode());
                } else {
                    if (pojo.getFields() != null && !pojo.getFields().isEmpty())
                        result = 0;
                }
            } catch (JAXBException | IOException e) {
                logger.e("Ошибка десериализации ответа", e);
                if (throwException)
                    throw e;
            }
            return result;
        }
    }

    /**
     * Парсинг полей в зависимости от их тега
     *
     * @param params - заполняемая структура
     */
    @SuppressWarnings("Duplicates")
    protected static void parseSAField(SAParam params, ResponseModel responseModel) {
        // Each field id is used as an ordinal into SAParam.ID.values(), so it must be at least
        // zero and below the number of IDs. Hex values are trimmed, converted with Utils.HexToBin
        // and stored as bytes. Other values are stored as strings without trimming. A null or
        // empty value, or a null HexToBin result, stores nothing and prints an error to standard
        // error.
        for (Field field : responseModel.getFields()) {
            String stringValue = null;
            byte[] byteValue = null;
            boolean isHex = field.isHex();
            SAParam.ID valueId = SAParam.ID.values()[field.getId()];

            if (field.getValue() != null && !field.getValue().isEmpty()) {
                if (isHex) {
                    byteValue = Utils.HexToBin(field.getValue().trim());
                    stringValue = null;
                } else {
                    stringValue = field.getValue();
                }
            }
            if (valueId != null) {
                if (isHex && byteValue != null)
                    params.putBytes(valueId, byteValue);
                else if (stringValue != null)
                    params.putString(valueId, stringValue);
                else
                    System.err.println("Error. Parse SA field " + valueId.getValue());
            }
        }
    }
}
