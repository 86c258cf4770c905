package ru.galtatra.connector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import standin.Cashier;

/**
 * The cashier's answer code sets the result sent back to the terminal.
 */
public class CashierRequestTest {

    /**
     * Builds a request with operation 52, STAN 7 and forced request "Q?", and fills a fresh
     * response from the cashier at that port.
     */
    private static SAParam ask(Cashier cashier, int port) {
        SAParam request = new SAParam();
        request.putString(ID.SAF_OPER_ID, "52");
        request.putString(ID.SAF_STAN, "7");
        request.putString(ID.SAF_FORCED_REQUEST, "Q?");
        SAParam response = new SAParam();
        new CashierRequest(new InetSocketAddress("127.0.0.1", port), 1).start(request, response);
        return response;
    }

    @Test
    public void answerCodesSetTheResult() throws Exception {
        Cashier cashier = new Cashier(0).start();
        try {
            // code, result, forced request field sent to the terminal
            String[][] cases = {{"1", "0", "1"}, {"16", "2", "0"}, {"32", "1", "0"}, {"64", "3", "0"}};
            for (String[] c : cases) {
                cashier.code = c[0];
                SAParam response = ask(cashier, cashier.getPort());
                assertEquals(c[0], c[1], response.getString(ID.SAF_RESULT));
                assertEquals(c[0], c[2], response.getString(ID.SAF_FORCED_REQUEST));
                assertEquals("Q? - OK", response.getString(ID.SAF_FORCED_RESPONSE));
            }
            // a missing mode is sent as 1
            assertTrue(cashier.received.poll().contains("<timeout>30</timeout><type>1</type><data>Q?</data>"));
        } finally {
            cashier.close();
        }
    }

    @Test
    public void cashierRequestSentByTheCashierSoftwareEndsWithoutError() throws Exception {
        Cashier cashier = new Cashier(0).start();
        try {
            SAParam request = new SAParam();
            request.putString(ID.SAF_OPER_ID, "52");
            request.putString(ID.SAF_FORCED_REQUEST, "Q?");
            DeviceParameters parameters = new DeviceParameters();
            parameters.fill(Map.of("CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:9"));
            IDevice device = FactoryCommunication.getInstance().getCommunication(parameters);
            PosExchange exchange = new PosExchange(request, new SADecoder(device, parameters, "test"));
            exchange.setCashierRequest(new CashierRequest(new InetSocketAddress("127.0.0.1", cashier.getPort()), 1));
            assertEquals("Q? - OK", exchange.call().getString(ID.SAF_FORCED_RESPONSE));
            assertEquals(DecodeStates.OK, exchange.getError());
        } finally {
            cashier.close();
        }
    }

    @Test
    public void unreachableCashierLeavesTheEchoAndResultZero() throws Exception {
        Cashier closed = new Cashier(0);
        int port = closed.getPort();
        closed.close();
        SAParam response = ask(closed, port);
        // The response keeps the operation and STAN, sets result 0 and CMD_MODE1 1, and has no
        // forced-request or forced-response field; toString lists the fields in id order.
        assertEquals(" [0] SAF_OPER_ID = '52' [3] SAF_RESULT = '0' [4] SAF_STAN = '7' [9] SAF_CMD_MODE1 = '1'", response.toString());
    }
}
