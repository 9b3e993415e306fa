/*
 * Runs each client in a JVM of its own through ChildClient, because these paths end with
 * System.exit, and all of them share one ControllerStub process. A different device_id per test
 * lets controller.await find that client's connection line in the shared output. Every client
 * started by a test is killed forcibly after it, whether or not it ended.
 */
package com.selnenia.usb_boot;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* The jobs and status rules that end the client, each in a JVM of its own (ChildClient). */
class ExitTest {

    static int port;
    static Child controller;
    /**
     * An instance field: JUnit by default makes a new instance for each test, so the list holds
     * only the current test's clients.
     */
    final List<Child> clients = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        port = Child.freePort();
        controller = Child.controller(port);
    }

    @AfterAll
    static void stop() {
        controller.process.destroy();
    }

    @AfterEach
    void endClients() {
        clients.forEach(client -> client.process.destroyForcibly());
    }

    Child client(String action, int port, String deviceId, String vmk) throws Exception {
        String[] args = Child.clientArgs(port, deviceId, vmk);
        // ChildClient takes the action as its first argument and hands the rest to
        // JavaMainClass.main.
        String[] command = new String[args.length + 2];
        command[0] = ChildClient.class.getName();
        command[1] = action;
        System.arraycopy(args, 0, command, 2, args.length);
        Child client = Child.java(command);
        clients.add(client);
        return client;
    }

    @Test
    void cancelOnConnectingWindowEnds() throws Exception {
        // A fresh free port has no server listening, so the client stays on its connecting window
        // until Cancel is clicked.
        Child client = client("cancel", Child.freePort(), "cancel", "K1");
        client.await("connecting window shown");
        client.assertEnds();
    }

    @Test
    void closingMainWindowSendsCloseAndEnds() throws Exception {
        Child client = client("close", port, "close", "K1");
        controller.await("device_id=close");
        controller.await("<- close");
        client.assertEnds();
    }

    @Test
    void loginDeniedEndsInsteadOfReconnecting() throws Exception {
        // "WRONG" is not the controller's vmk K1, so the stub answers with status 89 and closes;
        // the client must exit rather than retry.
        Child client = client("none", port, "denied", "WRONG");
        client.await("dialog: Login denied");
        client.assertEnds();
    }

    @Test
    void detachedMediaClosesTheSession() throws Exception {
        Child client = client("none", port, "detached", "K1");
        controller.await("device_id=detached");
        controller.await("key reply");
        // Status 40 is sent only after the key reply, once the session is running.
        controller.send("status 40");
        client.await("dialog: Error Virtual Media is detached.");
        controller.await("<- close");
        client.assertEnds();
    }

    @Test
    void sessionInUseEndsInsteadOfReconnecting() throws Exception {
        Child client = client("none", port, "inuse", "K1");
        controller.await("device_id=inuse");
        controller.await("key reply");
        controller.send("status 42");
        client.await("dialog: Virtual Media is currently unavailable");
        // drop closes with code 1006 and no close message; after status 42 the client must exit
        // instead of reconnecting.
        controller.send("drop");
        client.assertEnds();
    }
}
