package com.jalberen.Helpers;

public class OTAHelper {

    /**
     * Little-endian, low 16 bits only: 300 (0x012C) gives {0x2C, 0x01}.
     */
    public static byte[] bytesFromPacketCount(int packetCount) {

        byte byte1 = (byte)(packetCount & 0xFF);        // Lower byte of packet count.
        byte byte2 = (byte)(packetCount >> 8);  // Upper byte of packet count.

        return new byte[] {byte1, byte2};
    }
}
