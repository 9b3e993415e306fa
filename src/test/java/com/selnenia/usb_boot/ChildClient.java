package com.selnenia.usb_boot;

import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/*
* The client in a JVM of its own, for the jobs that end it with System.exit: started as JavaMainClass
* starts it, it answers every dialog (printing its message) and then does the first argument's action.
*/
public class ChildClient {

    public static void main(String[] args) throws Exception {
        // Ui.dialog ends in fail, which throws an Error, after 30 s with no dialog; catching
        // Throwable keeps this loop polling.
        Thread answering = new Thread(() -> {
            while (true) {
                try {
                    System.out.println("dialog: " + Ui.dialog().getMessage());
                    Ui.answer(JOptionPane.YES_OPTION);
                } catch (Throwable none) {
                    // no dialog yet
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
        // args[0] is the action, so the client gets only the arguments after it.
        JavaMainClass.main(Arrays.copyOfRange(args, 1, args.length));
        // Any other action, such as "none", leaves the client running until it ends itself.
        if ("cancel".equals(args[0])) {
            JFrame connecting = Ui.await(() -> Ui.window(JFrame.class, f -> "iDRAC Virtual Media".equals(f.getTitle())), "connecting window");
            System.out.println("connecting window shown");
            Ui.click("Cancel", connecting);
        } else if ("close".equals(args[0])) {
            JframeWindow main = Ui.mainWindow();
            main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
        }
    }
}
