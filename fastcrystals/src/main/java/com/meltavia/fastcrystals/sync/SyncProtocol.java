/*
 * Defines the fixed-size binary message format for the "fastcrystals:sync" plugin channel:
 * one-byte message type codes, capability bit flags, and a ten-field Packet record. encode writes
 * the fields in a fixed big-endian order and decode reads them back in the same order, so the two
 * must always change together. What each field carries depends on the type; the handshake reuses
 * sequence and flags for version and capability values.
 */
package com.meltavia.fastcrystals.sync;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SyncProtocol {

    public static final String CHANNEL           = "fastcrystals:sync";
    public static final int    PROTOCOL          = 3;
    public static final int    PLUGIN_VERSION_CODE = 10500;
    /**
     * Matches the encoded layout: 1 type byte + 4 protocol + 8 token + 8 nonce + five 4-byte ints
     * + 8 timestamp = 49.
     */
    public static final int    WIRE_SIZE         = 49;

    /**
     * SyncSessionManager acts on 0x01, 0x03, 0x05 and 0x08 when they arrive, and sends the other
     * codes as replies.
     */
    public static final byte HELLO          = 0x01;
    public static final byte ACK            = 0x02;
    public static final byte HEARTBEAT      = 0x03;
    public static final byte HEARTBEAT_ACK  = 0x04;
    public static final byte PLACE_HINT     = 0x05;
    public static final byte PLACE_OK       = 0x06;
    public static final byte PLACE_FAIL     = 0x07;
    /** Client hint for a crystal base.  The server still chooses the target crystal
     *  and re-checks LOS and reach before hurting it. */
    public static final byte BREAK_INTENT   = 0x08;
    public static final byte BREAK_OK       = 0x09;
    public static final byte BREAK_FAIL     = 0x0A;

    /**
     * Distinct power-of-two bits, so they can be ORed into a packet's flags field and tested
     * separately.
     */
    public static final int CAP_PREVIEW_BREAK_INTENT = 1;
    public static final int CAP_PLACE_ACK            = 1 << 1;
    public static final int CAP_HEARTBEAT            = 1 << 2;

    /**
     * All three bits set, giving 7; the server sends this in the flags of its ACK.
     */
    public static final int SERVER_FEATURES =
            CAP_PREVIEW_BREAK_INTENT | CAP_PLACE_ACK | CAP_HEARTBEAT;

    private SyncProtocol() {}

    public record Packet(
            byte type,
            int protocol,
            long token,
            long nonce,
            int sequence,
            int x,
            int y,
            int z,
            int flags,
            long timestamp) {}

    /**
     * Writes the fields in declaration order, so each field's position in the 49 bytes is fixed by
     * that order.
     */
    public static byte[] encode(Packet packet) {
        ByteBuffer buffer = ByteBuffer.allocate(WIRE_SIZE).order(ByteOrder.BIG_ENDIAN);
        buffer.put(packet.type());
        buffer.putInt(packet.protocol());
        buffer.putLong(packet.token());
        buffer.putLong(packet.nonce());
        buffer.putInt(packet.sequence());
        buffer.putInt(packet.x());
        buffer.putInt(packet.y());
        buffer.putInt(packet.z());
        buffer.putInt(packet.flags());
        buffer.putLong(packet.timestamp());
        return buffer.array();
    }

    public static Packet decode(byte[] data) {
        // Any input that is not exactly 49 bytes yields null, so no partial or padded message is
        // parsed.
        if (data == null || data.length != WIRE_SIZE) return null;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            // Java evaluates the arguments left to right, so these reads consume bytes in the same
            // order encode wrote them.
            return new Packet(
                    buffer.get(), buffer.getInt(), buffer.getLong(), buffer.getLong(),
                    buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt(),
                    buffer.getInt(), buffer.getLong());
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
