/*
 * STAND-IN for the iDRAC's virtual-media server. The real controller commands other machines and is
 * not rebuilt; this small server lets every job of the client run on this machine.
 *
 * It listens with wss (a self-signed certificate made at start with keytool) on 127.0.0.1:PORT,
 * path /vnc/vmedia, and speaks the client's protocol: little-endian 32-bit integers, the first four
 * type, imageType, length, token. It prints one line for each message it gets and sends.
 *
 *   java -cp target/usb-boot-1.0-jar-with-dependencies.jar stubs/ControllerStub.java PORT VMK VMEDIAKEY2
 *
 * Commands on standard input, as the managed server acts on the mapped drive:
 *   read START COUNT   write START FILE   unmap   status CODE   drop
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class ControllerStub extends WebSocketServer {

    static final int BLOCK_SIZE = 512;
    static final int IMAGE_TYPE = 2;

    private final String vmk;
    private final String vmediaKey2;
    private volatile WebSocket client;
    private volatile int token = 0x1000;
    private boolean firstBlocksNext = false;
    private byte[] pendingWrite;
    private int pendingWriteStart;

    ControllerStub(int port, String vmk, String vmediaKey2) {
        super(new InetSocketAddress("127.0.0.1", port),
                List.of(new Draft_6455(Collections.emptyList(), List.<IProtocol>of(new Protocol("binary")))));
        this.vmk = vmk;
        this.vmediaKey2 = vmediaKey2;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || args[2].length() != 24) {
            System.err.println("usage: ControllerStub PORT VMK VMEDIAKEY2 (24 characters)");
            System.exit(2);
        }
        ControllerStub server = new ControllerStub(Integer.parseInt(args[0]), args[1], args[2]);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(selfSignedContext()));
        server.start();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            if (!line.isEmpty()) {
                try {
                    server.command(line.split("\\s+"));
                } catch (RuntimeException | IOException e) {
                    System.out.println("!! " + line + ": " + e);
                }
            }
        }
        server.stop();
    }

    static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("vmedia-stub", ".p12");
        store.delete();
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "vmedia", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream is = Files.newInputStream(store.toPath())) {
            keys.load(is, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    void command(String[] words) throws IOException {
        switch (words[0]) {
            case "read":
                send("read request", 1, 28, Integer.parseInt(words[1]), Integer.parseInt(words[2]), BLOCK_SIZE);
                break;
            case "write": {
                byte[] file = Files.readAllBytes(Paths.get(words[2]));
                synchronized (this) {
                    pendingWriteStart = Integer.parseInt(words[1]);
                    pendingWrite = Arrays.copyOf(file, (file.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE);
                }
                send("write request", 0x8000, 28, pendingWriteStart, pendingWrite.length / BLOCK_SIZE, BLOCK_SIZE);
                break;
            }
            case "unmap":
                send("unmap", 0x8, 0);
                break;
            case "status":
                sendStatus(Integer.parseInt(words[1]));
                break;
            case "drop":
                System.out.println("-- dropping the connection without a close message");
                client.closeConnection(1006, "dropped");
                break;
            default:
                System.out.println("!! commands: read START COUNT, write START FILE, unmap, status CODE, drop");
        }
    }

    @Override
    public void onStart() {
        System.out.println("-- listening on wss://127.0.0.1:" + getPort() + "/vnc/vmedia");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        System.out.println("<- connection " + uri + " origin " + handshake.getFieldValue("Origin"));
        client = conn;
        token++;
        if (!"/vnc/vmedia".equals(uri.getPath()) || !("vmk=" + vmk).equals(String.valueOf(uri.getQuery()).split("&")[0])) {
            sendStatus(89);
            conn.close();
            return;
        }
        byte[] key = vmediaKey2.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer start = header(0x10, IMAGE_TYPE, key.length, 16 + key.length).put(key);
        conn.send(start.flip());
        System.out.println("-> session start, token " + token);
        send("key request", 0x2000, 0);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        ByteBuffer msg = message.slice().order(ByteOrder.LITTLE_ENDIAN);
        int length = msg.remaining();
        if (firstBlocksNext) {
            firstBlocksNext = false;
            System.out.println("<- first blocks, " + length + " bytes, sha256 " + sha256(msg));
            sendStatus(70);
            return;
        }
        int type = msg.getInt(0);
        switch (type) {
            case 0x20:
                System.out.println("<- inquiry: blocks " + msg.getInt(16) + " blockSize " + msg.getInt(20)
                        + " cylinder " + msg.getInt(24) + " head " + msg.getInt(28) + " sector " + msg.getInt(32)
                        + " readOnly " + msg.getInt(36));
                break;
            case 1:
                if (length == 36) {
                    System.out.println("<- read header: start " + msg.getInt(16) + " blocks " + msg.getInt(20)
                            + " blockSize " + msg.getInt(28) + " max " + msg.getInt(32));
                    firstBlocksNext = true;
                } else {
                    System.out.println("<- read reply: start " + msg.getInt(16) + " blocks " + msg.getInt(20)
                            + " sha256 " + sha256(msg.position(36)));
                }
                break;
            case 0x2000: {
                byte[] key = new byte[24];
                msg.get(16, key);
                boolean matches = vmediaKey2.equals(new String(key, StandardCharsets.US_ASCII));
                System.out.println("<- key reply: " + (matches ? "vmediaKey2 matches" : "vmediaKey2 DIFFERS"));
                if (!matches) {
                    sendStatus(89);
                    conn.close();
                }
                break;
            }
            case 0x10000: {
                System.out.println("<- write ready: start " + msg.getInt(16) + " end " + msg.getInt(28));
                if (pendingWrite != null) {
                    // the data go in messages of at most 128 blocks, the 0x10000 bytes of the client's read header
                    for (int done = 0; done < pendingWrite.length; done += 0x10000) {
                        int bytes = Math.min(0x10000, pendingWrite.length - done);
                        int start = pendingWriteStart + done / BLOCK_SIZE, blocks = bytes / BLOCK_SIZE;
                        ByteBuffer data = header(0x1000, IMAGE_TYPE, 20 + bytes, 36 + bytes)
                                .putInt(start).putInt(blocks).putInt(start + blocks)
                                .putInt(BLOCK_SIZE).putInt(bytes).put(pendingWrite, done, bytes);
                        conn.send(data.flip());
                        System.out.println("-> write data: start " + start + " blocks " + blocks);
                    }
                    pendingWrite = null;
                }
                break;
            }
            case 0x4:
                System.out.println("<- write complete");
                break;
            case 0x100:
                System.out.println("<- write failure: error code " + msg.getInt(16));
                break;
            case 0x8:
                System.out.println("<- unmap");
                sendStatus(25);
                break;
            case 0x200:
                System.out.println("<- USB reset");
                sendStatus(27);
                break;
            case 0x800:
                System.out.println("<- heartbeat");
                break;
            case 0x400:
                System.out.println("<- close");
                break;
            default:
                System.out.println("<- unknown message type " + type + ", " + length + " bytes");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("<- text message " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("-- connection closed, code " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("!! " + ex);
    }

    private ByteBuffer header(int type, int imageType, int length, int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(imageType).putInt(length).putInt(token);
    }

    private void send(String what, int type, int length, int... fields) {
        ByteBuffer msg = header(type, type == 0x2000 ? 0 : IMAGE_TYPE, length, 16 + 4 * fields.length);
        for (int field : fields) {
            msg.putInt(field);
        }
        client.send(msg.flip());
        System.out.println("-> " + what + (fields.length > 0 ? " " + Arrays.toString(fields) : ""));
    }

    private void sendStatus(int code) {
        send("status " + code, 0x100, 4, code);
    }

    private static String sha256(ByteBuffer data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
