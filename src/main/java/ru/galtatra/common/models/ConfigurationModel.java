/*
 * Holds the application settings read from an XML document whose root element is ROOT, with nested
 * device, log and output sections; unmarshalFile turns a stream into an instance through JAXB.
 * Fields that start with a value keep that value when their element is absent from the XML.
 */
package ru.galtatra.common.models;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import ru.galtatra.common.enums.SwitchState;
import ru.galtatra.util.Utils;

@XmlRootElement(name="ROOT")
public class ConfigurationModel
{
    @XmlElement(name = "SERVERPORT")
    public String serverPort = "9015";

    @XmlElement(name = "AUTO_SEARCH")
    public SwitchState autoSearch;

    @XmlElement(name = "HEX_STRING_FORMAT")
    public String hexStringFormat;

    @XmlElement(name = "FREERESOURCE_AUTO")
    public SwitchState freeResourceAuto;

    @XmlElement(name = "CONFIRM_OPERATION")
    public SwitchState confirmOperation;

    @XmlElement(name = "TRIPLEACK")
    public SwitchState tripleAck;

    @XmlElement(name = "DEVICE")
    @XmlElementWrapper(name = "DEVICES")
    public List<DeviceModel> devices = new ArrayList<DeviceModel>();

    @XmlElement(name = "LOG")
    public LogConfigModel logConfig = new LogConfigModel();

    @XmlElement(name = "OUTPUT")
    public OutputConfigModel output = new OutputConfigModel();

    /**
     * Hex formatting is on by default: it is off only when the text equals the string form of
     * SwitchState.OFF, so null, empty or any other text yields true.
     */
    boolean isHexStringFormat()
    {
        return Utils.isNullOrEmpty(hexStringFormat) ||
                    (hexStringFormat.compareTo(SwitchState.OFF.toString()) != 0);
    }


    /**
     * A new JAXBContext is built on every call, and malformed XML surfaces as JAXBException.
     */
    public static ConfigurationModel unmarshalFile(InputStream input) throws JAXBException
    {
        JAXBContext jc = JAXBContext.newInstance(ConfigurationModel.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        return (ConfigurationModel)unmarshaller.unmarshal(input);
    }
}
