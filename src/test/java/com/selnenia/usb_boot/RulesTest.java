/*
 * Checks the VmediaService static conversions that messages and statistics use: bytes to
 * little-endian ints, a 24-character key to six ints, and a byte count to a size string.
 */
package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/* The conversions that every message and the statistics rest on. */
class RulesTest {

    @Test
    void byteBufferToIntReadsLittleEndianIntsAndDropsATrailingPart() {
        // Fourteen bytes give three ints, and the last two bytes are dropped. Four 0xFF bytes read
        // as -1, and 78 56 34 12 reads as 0x12345678.
        byte[] bytes = {1, 0, 0, 0, -1, -1, -1, -1, 0x78, 0x56, 0x34, 0x12, 9, 9};
        assertArrayEquals(new int[] {1, -1, 0x12345678}, VmediaService.byteBufferToInt(ByteBuffer.wrap(bytes)));
    }

    @Test
    void stringtoUInt32PacksFourCharactersAnInt() throws Exception {
        int[] key = VmediaService.StringtoUInt32("ABCDEFGHIJKLMNOPQRSTUVWX");
        assertEquals(6, key.length);
        // The first character sits in the lowest byte: "ABCD" packs to 0x44434241, and "UVWX" in
        // the sixth int packs to 0x58575655.
        assertEquals(0x44434241, key[0]);
        assertEquals(0x58575655, key[5]);
    }

    @Test
    void bytesToSizeScalesToTheLargestUnitUpToGigabytes() {
        assertEquals("0", VmediaService.bytesToSize(0));
        // Below 1024 the unit is empty but the space stays, and 0 gives "0" with no decimals. The
        // scale stops at GB, so 3 TB reads as 3072.0 GB.
        assertEquals("0.5 ", VmediaService.bytesToSize(0.5));
        assertEquals("512.0 ", VmediaService.bytesToSize(512));
        assertEquals("1.5 KB", VmediaService.bytesToSize(1536));
        assertEquals("2.0 MB", VmediaService.bytesToSize(2 * 1024 * 1024));
        assertEquals("3072.0 GB", VmediaService.bytesToSize(3.0 * 1024 * 1024 * 1024 * 1024));
    }
}
