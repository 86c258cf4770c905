/*
 * JAXB root element bound by direct field access: each repeated functionality child becomes one
 * string in a single list.
 */
package ru.galtatra.common.models;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * terminalfunctionality.xml: the functionalities the terminal supports, e.g.
 * {@code <terminalfunctionality><functionality>A</functionality>...</terminalfunctionality>}.
 */
@XmlRootElement(name = "terminalfunctionality")
@XmlAccessorType(XmlAccessType.FIELD)
public class TerminalFunctionality {

    /**
     * A newly constructed object starts with an empty list rather than null. The getter hands out
     * this same list object, so changes made through it change this object.
     */
    @XmlElement(name = "functionality")
    private List<String> functionalities = new ArrayList<>();

    public List<String> getFunctionalities() {
        return functionalities;
    }
}
