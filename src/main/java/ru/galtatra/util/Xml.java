package ru.galtatra.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

/*
 * Класс с методами для работы с XML
 */
public class Xml {

    private static Log logger = Log.getInstance();

    /**
     * Запись документа в виде XML-файла.
     * @param doc Документ для записи
     * @param stream out-поток для записи XML-файла
     */
    public static void writeDocument (Document doc, OutputStream stream) {
        // Defaults are an XML declaration, no indentation, and windows-1251.
        writeDocument(doc, stream, true, false);
    }

    public static void writeDocument (Document doc, OutputStream stream, Charset charset) {
        writeDocument(doc, stream, true, false, charset);
    }

    /**
     * Запись документа в виде XML-файла.
     * @param doc Документ для записи
     * @param stream out-поток для записи XML-файла
     * @param includeXMLDeclaration Флаг для записи XML-заголовка в файл документа
     * @param indent Флаг для делает ли XML красивее после трансформации в файле
     */
    public static void writeDocument (Document doc, OutputStream stream, boolean includeXMLDeclaration, boolean indent) {
        writeDocument(doc, stream, includeXMLDeclaration, indent, Utils.defaultCharset());
    }

    public static void writeDocument (Document doc, OutputStream stream, boolean includeXMLDeclaration, boolean indent, Charset charset) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            // ENCODING only sets the encoding named in the declaration. The writer below does the
            // actual encoding, so both take the same charset to keep the header accurate.
            trans.setOutputProperty(OutputKeys.ENCODING, charset.name());
            if (!includeXMLDeclaration) {
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            if (indent) {
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            Source source = new DOMSource(doc);
            OutputStreamWriter outputWriter = new OutputStreamWriter(stream, charset);
            trans.transform(source, new StreamResult(outputWriter));

        } catch (TransformerException | TransformerFactoryConfigurationError e) {
            // Errors are logged and swallowed, so callers get neither an exception nor a result
            // flag. The log tag is a class name taken from the current stack.
            logger.e(Thread.currentThread().getStackTrace()[1].getClassName(), e);
        }
    }

}
