/*
 * Writes and reads blocks of a zero-filled 512-byte-block image through VmediaService's sendData
 * and recieveData, then reads the file back with java.nio to see exactly which bytes changed. It
 * also builds a DriveInterface from a hand-made block 0 and checks the cylinder, head and sector
 * decoded from an MBR partition entry.
 */
package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The native library dellVMIO through VmediaService, and the drive geometry read from block 0. */
class DriveIoTest {

    /**
     * Built with no arguments and never initialized; only its block I/O methods are used.
     */
    private final VmediaService service = new VmediaService(new String[0]);

    @TempDir
    Path dir;

    private Path image(int blocks) throws Exception {
        Path img = dir.resolve("drive.img");
        Files.write(img, new byte[blocks * 512]);
        return img;
    }

    @Test
    void writtenBlocksAreReadBackAtTheirOffset() throws Exception {
        Path img = image(64);
        // One byte more than four blocks: a count of 4 must write exactly 2048 bytes and leave the
        // extra byte out.
        byte[] data = new byte[4 * 512 + 1];
        new Random(7).nextBytes(data);

        // Mode 0 opens for writing, and a nonzero result means the write succeeded; the start is
        // block 16, so the data land at bytes 8192 to 10239.
        assertNotEquals(0, service.sendData(img.toString(), 0, data, 16, 4));

        byte[] file = Files.readAllBytes(img);
        assertArrayEquals(Arrays.copyOf(data, 2048), Arrays.copyOfRange(file, 16 * 512, 20 * 512));
        assertEquals(0, file[20 * 512], "no byte past the last block is written");
        assertArrayEquals(Arrays.copyOf(data, 2048), service.recieveData(img.toString(), 1, 16, 4));
    }

    @Test
    void writeOnReadOnlyOpenFailsAndLeavesDriveAlone() throws Exception {
        Path img = image(8);
        // Mode 1 opens read-only, so the write returns 0 and the image stays all zeros.
        assertEquals(0, service.sendData(img.toString(), 1, new byte[512], 0, 1));
        assertArrayEquals(new byte[8 * 512], Files.readAllBytes(img));
    }

    @Test
    void unreadableDeviceGivesNull() throws Exception {
        assertNull(service.recieveData(dir.resolve("missing").toString(), 1, 0, 1));
        // Blocks 6 to 9 of an 8-block image reach past its end, so the read gives null rather than
        // a short array.
        assertNull(service.recieveData(image(8).toString(), 1, 6, 4), "blocks past the end");
    }

    @Test
    void partitionEntryGivesCylinderHeadSector() {
        byte[] block0 = new byte[512];
        // The MBR partition table starts at byte 446 with 16-byte entries. Bytes 1 to 3 of an
        // entry are the start head, then sector plus the cylinder's high bits, then the cylinder's
        // low byte.
        int entry = 446 + 16; // second partition entry
        block0[entry + 1] = (byte) 0x82; // start head 130, above a signed byte's range
        // 0xC5 is 11000101: the low six bits give sector 5, and the top two bits become cylinder
        // bits 8 and 9, so the cylinder is 7 + 256 + 512 = 775.
        block0[entry + 2] = (byte) 0xC5; // sector 5, cylinder bits 8 and 9
        block0[entry + 3] = 0x07;        // cylinder bits 0 to 7

        // Only the second entry is filled, so the values checked below cannot come from any other
        // entry.
        DriveInterface drive = new DriveInterface(1, block0, null);

        assertTrue(drive.partInitialized);
        assertEquals(130, drive.getInitialHdVal());
        assertEquals(7 + 256 + 512, drive.getInitialCydVal());
        assertEquals(5, drive.getInitialSecVal());
        assertEquals(0, drive.getDriveTotalSize());
    }
}
