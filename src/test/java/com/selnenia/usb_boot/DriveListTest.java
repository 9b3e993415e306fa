/*
 * Runs the client in this JVM against one ControllerStub process and makes a real USB drive with
 * stubs/usb-drive.sh. The test inserts the drive and waits for it in the drive list. It then maps
 * the drive read-only, removes it, and expects a warning, an unmap with status 25 and an empty
 * list.
 */
package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* The drive list from usbdrivedetector, with the stand-in USB drive of stubs/ (a loop device: run as root). */
class DriveListTest {

    static Child controller;
    static JframeWindow window;
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("vmedia-usb");
        int port = Child.freePort();
        controller = Child.controller(port);
        JavaMainClass.main(Child.clientArgs(port, "usb", "K1"));
        window = Ui.mainWindow();
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the drive again in case the test ended before its own removal; only the exit is
        // awaited, not its code.
        drive("remove").process.waitFor();
        controller.process.destroy();
        Child.deleteAll(dir);
    }

    static Child drive(String action) throws Exception {
        return new Child("stubs/usb-drive.sh", action, dir.resolve("usb.img").toString(), dir.resolve("mnt").toString());
    }

    @Test
    void listsTheDriveAndUnmapsItWhenItGoesAway() throws Exception {
        // The script's line that holds "/dev/loop" is taken whole as the device path, and the
        // combo box must hold exactly that string.
        String device = drive("insert").await("/dev/loop");
        Ui.await(() -> window.getComboModel().getIndexOf(device) >= 0 ? device : null, device + " listed");

        // The leading space is part of the check box's text, and find matches text exactly.
        Ui.click(" Read-Only", window);
        Ui.click("Map Device", window);
        controller.await("readOnly 1");
        controller.await("-> status 70");
        Ui.await(() -> Ui.button(window, "Unmap"), "Unmap button");
        Ui.awaitCell(window, 2, "Yes");

        // The warning dialog is answered only after the script has finished, so the drive is
        // really gone when the client reports it.
        drive("remove").assertEnds();
        assertEquals("The selected device could not be mapped.", Ui.answer(JOptionPane.OK_OPTION));
        controller.await("<- unmap");
        controller.await("-> status 25");
        Ui.await(() -> window.getComboModel().getSize() == 0 ? "" : null, "empty drive list");
    }
}
