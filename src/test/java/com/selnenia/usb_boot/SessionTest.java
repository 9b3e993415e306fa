/*
 * Runs one session of the client in this JVM against one ControllerStub process, with a disk image
 * as the mapped drive. The tests must run in @Order, because each depends on the connection and
 * mapping left by the one before. The drive array mirrors the image file and is updated for every
 * write the controller sends. sha256 hashes a slice of that array so it can be compared with the
 * hash the stub prints of what the client sent.
 */
package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.selnenia.POJO.DeviceInfo;

/* One session of the client with the stand-in controller, job after job; the drive is a disk image. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest {

    static Child controller;
    static VmediaService service;
    static JframeWindow window;
    static Path dir;
    static Path image;
    /**
     * 1024 blocks of 512 bytes; the array always holds what the image file is expected to contain.
     */
    static byte[] drive = new byte[1024 * 512];

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("vmedia");
        image = dir.resolve("drive.img");
        new Random(1).nextBytes(drive);
        drive[446 + 1] = 33;          // first partition: start head 33,
        // 0xC5 gives sector 5 and cylinder high bits 3, so the cylinder is 7 + 768 = 775, the
        // value mapsTheDrive expects in the inquiry.
        drive[446 + 2] = (byte) 0xC5; // sector 5,
        drive[446 + 3] = 7;           // cylinder 7 + 256 + 512
        Files.write(image, drive);
        int port = Child.freePort();
        controller = Child.controller(port);
        // Device id "7" and vmk "K1" match the vmk the controller was started with, so the
        // handshake is accepted.
        service = new VmediaService(Child.clientArgs(port, "7", "K1"));
        service.Initialize();
        window = Ui.mainWindow();
    }

    @AfterAll
    static void stop() throws Exception {
        controller.process.destroy();
        Child.deleteAll(dir);
    }

    static String sha256(int startBlock, int blocks) throws Exception {
        byte[] part = Arrays.copyOfRange(drive, startBlock * 512, (startBlock + blocks) * 512);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(part));
    }

    static void insertDrive() {
        // Feeds the service a device list that holds the image path, as drive detection would.
        service.updateUSBDropdown(List.of(new DeviceInfo(image.toString(), dir.toString())));
    }

    static void map() {
        Ui.click("Map Device", window);
        // The stub sends status 70 right after it gets the first blocks, so this line marks a
        // finished mapping.
        controller.await("-> status 70");
        Ui.await(() -> Ui.button(window, "Unmap"), "Unmap button");
    }

    @Test
    @Order(1)
    void connectsAndStartsTheSession() {
        controller.await("connection /vnc/vmedia?vmk=K1&device_id=7 origin https://127.0.0.1");
        controller.await("key reply: vmediaKey2 matches");
        assertEquals("Server 7", window.getTitle());
        assertNull(Ui.window(JFrame.class, f -> "iDRAC Virtual Media".equals(f.getTitle())), "connecting window hidden");
    }

    @Test
    @Order(2)
    void mapWithoutDriveAsksForOne() {
        Ui.click("Map Device", window);
        assertEquals("Please insert the Removable Device", Ui.answer(JOptionPane.OK_OPTION));
    }

    @Test
    @Order(3)
    void mapsTheDrive() throws Exception {
        insertDrive();
        Ui.click("Map Device", window);
        // The expected block count comes from the free-plus-used size of the directory's file
        // system, not from the 512 KB image.
        int blocks = (int) (dir.toFile().getTotalSpace() / 512);
        controller.await("inquiry: blocks " + blocks + " blockSize 512 cylinder 775 head 33 sector 5 readOnly 0");
        // 128 blocks of 512 bytes make 65536 bytes, the max in the header, so the next message is
        // hashed as the first blocks.
        controller.await("read header: start 0 blocks 128 blockSize 512 max 65536");
        controller.await("first blocks, 65536 bytes, sha256 " + sha256(0, 128));
        controller.await("-> status 70");
        Ui.await(() -> Ui.button(window, "Unmap"), "Unmap button");
        Ui.awaitCell(window, 1, image.toString());
        Ui.awaitCell(window, 2, "No");
        // The duration column must read from 00:00:01 to 00:00:09, which shows the timer has
        // started.
        Ui.await(() -> String.valueOf(window.getModel().getValueAt(0, 3)).matches("00:00:0[1-9]") ? "" : null, "duration ticking");
    }

    @Test
    @Order(4)
    void servesReads() throws Exception {
        // Asks the client for blocks 2 to 5; the reply's hash must match those four blocks of the
        // array.
        controller.send("read 2 4");
        controller.await("read reply: start 2 blocks 4 sha256 " + sha256(2, 4));
    }

    @Test
    @Order(5)
    void servesWrites() throws Exception {
        // The data are 66536 bytes. The stub pads them to 130 blocks and sends 128 blocks at 16,
        // then 2 at 144, so blocks 16 to 145 change.
        byte[] data = new byte[128 * 512 + 1000]; // two write data messages: 128 blocks, then 2
        new Random(2).nextBytes(data);
        Path file = dir.resolve("write.bin");
        Files.write(file, data);
        controller.send("write 16 " + file);
        controller.await("-> write data: start 144 blocks 2");
        controller.await("<- write complete");
        System.arraycopy(data, 0, drive, 16 * 512, data.length);
        // The padding of the last block is written as zeros, from the end of the data up to byte
        // 146 × 512.
        Arrays.fill(drive, 16 * 512 + data.length, 146 * 512, (byte) 0);
        assertArrayEquals(drive, Files.readAllBytes(image), "blocks 16 to 145 written, nothing else");
    }

    @Test
    @Order(6)
    void resetsUsb() {
        Ui.click("Reset USB", window);
        assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("reset the USB connection?"));
        controller.await("<- USB reset");
        controller.await("-> status 27");
    }

    @Test
    @Order(7)
    void showsStatusMessages() throws Exception {
        controller.send("status 39");
        // Statuses 39 and 24 only show a message; the drive must stay mapped afterwards.
        assertEquals("Invalid License", Ui.answer(JOptionPane.OK_OPTION));
        controller.send("status 24");
        assertEquals("Drive unmap failed", Ui.answer(JOptionPane.OK_OPTION));
        assertNotNull(Ui.button(window, "Unmap"), "still mapped");
    }

    @Test
    @Order(8)
    void reconnectsAndMapsTheDriveAgain() throws Exception {
        // drop closes with code 1006 and no close message, so the client reconnects on its own and
        // maps the drive again, sending a new inquiry.
        controller.send("drop");
        controller.await("connection /vnc/vmedia?vmk=K1&device_id=7");
        controller.await("inquiry: ");
        controller.await("-> status 70");
        Ui.await(() -> Ui.button(window, "Unmap"), "main window with the drive mapped");
    }

    @Test
    @Order(9)
    void failedWriteWarnsAndUnmaps() throws Exception {
        // With the image moved away, the client's write fails and it reports error code 13. The
        // file is moved back at the end so the next test can map it.
        Path away = Files.move(image, dir.resolve("pulled.img"));
        controller.send("write 16 " + away);
        controller.await("<- write failure: error code 13");
        assertEquals(service.strWriteDrvFail, Ui.answer(JOptionPane.OK_OPTION));
        controller.await("<- unmap");
        controller.await("-> status 25");
        Ui.await(() -> Ui.button(window, "Map Device"), "drive unmapped");
        Files.move(away, image);
    }

    @Test
    @Order(10)
    void unmapsOnButtonAndOnServerRequest() throws Exception {
        insertDrive();
        map();
        Ui.click("Unmap", window);
        // The confirmation ends with the mapped path.
        assertTrue(Ui.answer(JOptionPane.YES_OPTION).endsWith("Do you want to unmap " + image));
        controller.await("<- unmap");
        controller.await("-> status 25");
        controller.await("<- USB reset");
        Ui.await(() -> Ui.button(window, "Map Device"), "Map Device button");
        // Column 1 is cleared once the drive is unmapped.
        Ui.awaitCell(window, 1, "");

        map();
        // An unmap requested by the server is answered with the client's own unmap, and no USB
        // reset is awaited here.
        controller.send("unmap");
        controller.await("<- unmap");
        controller.await("-> status 25");
        Ui.await(() -> Ui.button(window, "Map Device"), "Map Device button");
    }

    @Test
    @Order(11)
    void sendsHeartbeats() {
        // Placed last so the session has run long enough; await gives the heartbeat up to 30
        // seconds.
        controller.await("<- heartbeat");
    }
}
