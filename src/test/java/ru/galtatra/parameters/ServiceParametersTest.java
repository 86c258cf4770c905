/*
 * Checks how ServiceParameters.fill turns config keys into typed settings, whether the keys are
 * read through Config from XML or given as a map. It also checks that absent or bad values keep
 * the defaults.
 */
package ru.galtatra.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceParametersTest {

    static ServiceParameters read(String xml) {
        ServiceParameters p = new ServiceParameters();
        p.fill(new Config(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getParams());
        return p;
    }

    @Test
    public void sectionedKeysAndValueForms() {
        // Nested sections such as LOG, DEVICES/DEVICE/CONNECTION and SA supply the log, connection
        // and timing keys. Flags accept Yes, ON and yes as true, and No as false.
        ServiceParameters p = read("<ROOT><SERVERPORT>19120</SERVERPORT><IPADDRESS>10.0.0.5:2000</IPADDRESS>"
                + "<AUTO_SEARCH>Yes</AUTO_SEARCH><TRIPLEACK>ON</TRIPLEACK><HEX_STRING_FORMAT>No</HEX_STRING_FORMAT>"
                + "<confirm_operation>yes</confirm_operation>"
                + "<LOG><TYPE>debug</TYPE><PATH>/tmp/x</PATH><CLEAR_TIME>7</CLEAR_TIME></LOG>"
                + "<DEVICES><DEVICE><CONNECTION><TYPE>IP</TYPE><COM_PORT>/dev/ttyUSB9</COM_PORT></CONNECTION>"
                + "<SA><TIMEOUT>40</TIMEOUT><WAIT_ACK>3</WAIT_ACK></SA></DEVICE></DEVICES>"
                + "<OUTPUT><HEX_FIELDS>1,25</HEX_FIELDS></OUTPUT></ROOT>");
        assertEquals(19120, p.getServerPort());
        // The address string is split at the colon into host and port.
        assertEquals(new InetSocketAddress("10.0.0.5", 2000), p.getIpAddress());
        assertTrue(p.isAutoSearch());
        assertTrue(p.isTripleACK());
        assertFalse(p.isHexFormat());
        assertTrue(p.isConfirm());
        assertEquals(Log.LogLevel.DEBUG, p.getLogType());
        assertEquals("/tmp/x", p.getLogPath());
        assertEquals(Integer.valueOf(7), p.getLogClearTime());
        assertEquals(DeviceParameters.Connection.IP, p.getConnection());
        assertEquals("/dev/ttyUSB9", p.getComPort());
        assertEquals(Integer.valueOf(40), p.getTimeout());
        assertEquals(3, p.getWaitACK());
        // HEX_FIELDS is a comma-separated list parsed into integers.
        assertEquals(Arrays.asList(1, 25), p.getResponseHexFields());
    }

    @Test
    public void absentKeysAndBadValuesKeepDefaults() {
        // Defaults are compared through toString, so every setting it prints must match.
        String defaults = new ServiceParameters().toString();
        assertEquals(defaults, read("<ROOT><OTHER>1</OTHER></ROOT>").toString());
        Map<String, String> bad = new HashMap<>();
        // Each bad value is ignored without an exception: a non-numeric port, an unknown
        // connection type, a non-boolean flag, an address without a port and an unknown key.
        bad.put("SERVERPORT", "port");
        bad.put("CONNECTION_TYPE", "USB");
        bad.put("TRIPLEACK", "maybe");
        bad.put("IPADDRESS", "10.0.0.5");
        bad.put("UNKNOWN", "1");
        ServiceParameters p = new ServiceParameters();
        p.fill(bad);
        assertEquals(defaults, p.toString());
    }
}
