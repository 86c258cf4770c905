/*
 * Binds one response field element for JAXB, which fills the private members directly because
 * access is by field; the getters only read them. An absent hex attribute leaves hex false, and an
 * absent id attribute leaves id null.
 */
package ru.galtatra.xml.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import ru.galtatra.xml.XMLCommon;

/**
 * A &lt;field id="N" [hex="true"]&gt;value&lt;/field&gt; of a response. The id is the position in
 * SAParam.ID.values().
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {
    @XmlAttribute(name = XMLCommon.ATTRIBUTE_ID)
    private Integer id;

    @XmlAttribute(name = XMLCommon.ATTRIBUTE_HEX)
    private boolean hex;

    @XmlValue
    private String value;

    public Integer getId() {
        return id;
    }

    public boolean isHex() {
        return hex;
    }

    public String getValue() {
        return value;
    }
}
