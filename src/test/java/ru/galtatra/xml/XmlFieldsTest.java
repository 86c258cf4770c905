/*
 * Checks how Request, Response and GUIXmlDialog map XML fields to SAParam ids, in both directions.
 * It covers plain text fields, hex-encoded bytes, the extra request elements, and a reply with
 * comments between its elements.
 */
package ru.galtatra.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.Utils;

/** The request and response XML of the HTTP service: fields by id, hex fields, the extra elements. */
public class XmlFieldsTest {

    @Test
    public void requestFieldsHexAndSettings() throws Exception {
        Request request = new Request();
        SAParam param = request.getSAParam(new ByteArrayInputStream(("<request><field id=\"4\"> 12 </field>"
                + "<field id=\"11\" hex=\"true\">0A 1f</field><ipaddr>127.0.0.1:9016</ipaddr><timeout>7</timeout>"
                + "<sessionID>s1</sessionID></request>").getBytes(Utils.defaultCharset())));
        // Field text is kept as is, surrounding spaces included.
        assertEquals(" 12 ", param.getString(ID.SAF_STAN));
        // hex=true decodes space-separated pairs in either case: 0A 1f becomes 0x0A 0x1F, stored
        // as bytes under id 11.
        assertArrayEquals(new byte[] {0x0A, 0x1F}, param.getBytes(ID.SAF_FORCED_REQUEST));
        assertEquals("127.0.0.1:9016", request.getIpAddr());
        assertEquals("7", request.getTimeout());
        assertEquals("s1", request.getSessionID());
    }

    @Test
    public void responseWritesHexAndReadsItBack() throws Exception {
        SAParam param = new SAParam();
        param.putString(ID.SAF_RESULT, "0");
        param.putString(ID.SAF_TERMINAL_ID, "T1");
        param.putBytes(ID.SAF_FORCED_REQUEST, new byte[] {1, 2});
        Response response = new Response();
        // Listing id 5 makes its string go out as hex: T1 becomes 5431, the ASCII codes of T and
        // 1. Id 11 holds bytes and is written as hex without being listed.
        response.setHexFieldsList(Arrays.asList(5));
        response.setSaParam(param);
        String xml = response.getXML().toString(Utils.defaultCharset().name());
        // endsWith skips whatever the writer emits before the root element. Fields appear in id
        // order 3, 5, 11.
        assertEquals(true, xml.endsWith("<response><field id=\"3\">0</field><field hex=\"true\" id=\"5\">5431</field>"
                + "<field hex=\"true\" id=\"11\">0102</field></response>"));

        Response back = new Response();
        // Reading back the XML just written returns 0 and turns the hex fields back into the
        // original string and bytes.
        assertEquals(0, back.XMLToSA(new ByteArrayInputStream(xml.getBytes(Utils.defaultCharset())), true));
        assertEquals("T1", back.getSaParam().getString(ID.SAF_TERMINAL_ID));
        assertArrayEquals(new byte[] {1, 2}, back.getSaParam().getBytes(ID.SAF_FORCED_REQUEST));
    }

    @Test
    public void cashierAnswerSkipsCommentsBetweenFields() throws Exception {
        SAParam param = new SAParam();
        // The comment and the processing instruction between elements must be skipped; type, data
        // and adata land under the ids asserted below.
        GUIXmlDialog.xmlToSA(new ByteArrayInputStream(("<response><type>1</type><!-- answer --><?pi x?>"
                + "<data>16</data><adata>Q? - OK</adata></response>").getBytes(Utils.defaultCharset())), param);
        assertEquals("1", param.getString(ID.SAF_CMD_MODE1));
        assertEquals("16", param.getString(ID.SAF_FORCED_REQUEST));
        assertEquals("Q? - OK", param.getString(ID.SAF_FORCED_RESPONSE));
    }
}
