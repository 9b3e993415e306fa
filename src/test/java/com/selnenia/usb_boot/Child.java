/*
 * Starts an external process with its error output merged into standard output, and keeps every
 * line it prints. A daemon thread appends each line to a shared list under that list's monitor and
 * wakes any waiter. await scans forward from a cursor, so each awaited line is consumed once and
 * in order. send writes to the process's standard input, and assertEnds checks that it exits with
 * 0. The static helpers start a JVM with this test's class path, start ControllerStub on a port,
 * pick a free port, delete a directory tree and build the client's arguments.
 */
package com.selnenia.usb_boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/* A process of the tests (the stand-in controller, or a client in a JVM of its own) and the lines it prints. */
final class Child {

    /**
     * Twenty-four characters, the length ControllerStub's main demands for its third argument;
     * clientArgs passes the same string as vmk2, so the client's key reply can match it.
     */
    static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWX";

    final Process process;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index just past the last line that await returned; it is read and moved only while holding
     * the lines monitor.
     */
    private int cursor = 0;

    Child(String... command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // notifyAll wakes a thread blocked in await's lines.wait, so it rescans the newly added
        // line at once instead of sleeping until its deadline.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // As a daemon, the reader never keeps the test JVM alive after the child's output stays
        // open.
        reader.setDaemon(true);
        reader.start();
    }

    static Child java(String... args) throws IOException {
        // The same java binary, class path and java.library.path as this JVM, so the child loads
        // the test classes and any native library the same way.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path")));
        command.addAll(List.of(args));
        return new Child(command.toArray(new String[0]));
    }

    /* The stand-in controller of stubs/, listening on 127.0.0.1:port. */
    static Child controller(int port) throws IOException {
        // A .java path is run in source-file mode. The call blocks until the "listening on" line,
        // so no client connects before the server is bound.
        Child controller = java("stubs/ControllerStub.java", String.valueOf(port), "K1", KEY);
        controller.await("listening on");
        return controller;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed on return so the child
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    static void deleteAll(Path dir) throws IOException {
        try (var paths = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so every directory is already
            // empty when it is deleted; a false result from delete is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    static String[] clientArgs(int port, String deviceId, String vmk) {
        return new String[] {"title=Server " + deviceId, "port=" + port, "ip=127.0.0.1", "device_id=" + deviceId,
            "vmk=" + vmk, "vmk2=" + KEY};
    }

    /* Waits for the next line, after those already awaited, that holds the fragment. */
    String await(String fragment) {
        // One 30-second deadline covers the whole wait, not each wake-up.
        long deadline = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (true) {
                for (int i = cursor; i < lines.size(); i++) {
                    if (lines.get(i).contains(fragment)) {
                        // A matching line moves the cursor past it, so any earlier lines that did
                        // not match are skipped by later awaits as well.
                        cursor = i + 1;
                        return lines.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, so the loop ends here with the unawaited tail of the output in
                    // the message.
                    fail("no line with \"" + fragment + "\" in " + lastLines());
                }
                try {
                    // wait releases the monitor so the reader can add lines; after a timeout, a
                    // notify or a spurious wake-up, the lines are simply scanned again from the
                    // cursor.
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private List<String> lastLines() {
        synchronized (lines) {
            // At most the last 20 lines, and none before the cursor.
            return new ArrayList<>(lines.subList(Math.max(cursor, lines.size() - 20), lines.size()));
        }
    }

    void send(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        // The newline ends the line that ControllerStub's Scanner waits for, and flush pushes it
        // through the buffered pipe.
        in.write((line + "\n").getBytes());
        in.flush();
    }

    void assertEnds() throws InterruptedException {
        // If the process is still running after 30 seconds, waitFor returns false and this
        // assertion fails before exitValue is reached.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), () -> "the process ends: " + lastLines());
        assertEquals(0, process.exitValue());
    }
}
