/*
 * Enumerates the outcomes an SA exchange step can end with. These are success, a partial
 * acknowledgement of a multi-packet send, and failures of fields, data, packet framing, checksum,
 * handshake, device, timing, session or response building.
 */
package ru.galtatra.protocol.sa.enums;

/**
 * Result of an SA exchange step. The codes reported to the cashier come from
 * ru.galtatra.xml.Response.getResult.
 */
public enum DecodeStates {
    OK,
    /**
     * A part of a multi-packet (SOH) send was acknowledged; more parts follow.
     */
    OK_PARTIAL,
    ERROR,
    /**
     * The request's fields are missing or wrong.
     */
    FIELD_ERROR,
    CANCEL,
    DATA_ERROR,
    DATA_LEN_ERROR,
    PACKET_ERROR,
    CRC_ERROR,
    NAK_ERROR,
    ACK_ERROR,
    DEVICE_ERROR,
    DEVICE_BUSY,
    /**
     * No packet from the terminal in time.
     */
    TIMEOUT,
    /**
     * The request's own time limit ran out.
     */
    EXCHANGE_TIMEOUT,
    /**
     * The session of a controlled delivery has already ended.
     */
    EXCHANGE_END_WITH_TERMINAL,
    /**
     * The terminal ended the exchange with EOT.
     */
    ERR_EOT,
    /**
     * No response could be built.
     */
    RESPONSE_ERROR
}
