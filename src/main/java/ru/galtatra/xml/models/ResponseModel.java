/*
 * Binds the response root for JAXB. Repeated field elements become the list, and the errorcode
 * element becomes the string, which stays null when the element is absent.
 */
package ru.galtatra.xml.models;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.galtatra.xml.XMLCommon;

/**
 * The &lt;response&gt; document: its fields and, for an error, the errorcode.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseModel {
    @XmlElement(name = XMLCommon.FIELD_NAME)
    private List<Field> fields = new ArrayList<>();

    @XmlElement(name = XMLCommon.ERROR_CODE)
    private String errorCode;

    /**
     * Never null: an empty list when the response has no fields.
     */
    public List<Field> getFields() {
        // Restores an empty list if the field was set to null, so callers may iterate without
        // checking.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
