/*
 * Runs a desktop client that shares a local removable drive with a remote server over a secure
 * WebSocket, answering the server's block reads and writes from the drive through native methods.
 * Startup parses the command-line arguments, shows a connecting dialog and opens the socket. The
 * server's 0x10 message then supplies the session token and reveals the main window, after which a
 * map request sends the drive geometry and its first 128 blocks. Incoming messages are split into
 * little-endian ints and dispatched on the first int, and replies are built as little-endian int
 * buffers. A 20-second heartbeat, a one-second transfer-rate display and a three-minute reconnect
 * limit run on timers, sharing mostly static fields with the socket callbacks and Swing handlers.
 */
package com.selnenia.usb_boot;

import com.selnenia.POJO.DeviceInfo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/*
* Basic structure of the code
* The Vmediaservice class starts and makes websocket connection with the IDRAC
* Creat a JForm page which shows the RD list and other options
* Uses USB detector for the monitoring the USB interface
* Send/Receive data from the Socket by making different ByteBuffer based on the request from IDRAC
* Implements timer based functions for Websocket heartbeat, reconnection to the websocket, and transfer rate calculation.
* Hanldes the error messages from IDRAC on different failure scenarios specific to Session created, map/unmap and Read/write failures on the RD devices mapped.
*/

public class VmediaService {
    /**
     * Connection parameters filled by retrieveVmediaInfo. title names the main window, and
     * device_id is appended to the socket query only when it is not empty.
     */
    private static String title = "";
    private static String port;
    private static String ipAddr;
    /**
     * Sent as the vmk query value when connecting; the URL printed to the log leaves it out.
     */
    private static String vkey1;
    private static String device_id = "";
    /**
     * Starts as the sixth argument and is replaced by the 24 bytes carried in each 0x10 message;
     * sendVMediaKey2 returns it as six ints when the server asks.
     */
    private static String vmediaKey2 = "";

    /**
     * Replaced on every connect or reconnect and set to null by closeApplication; sendToSocket
     * drops messages while it is null.
     */
    private WebsocketClient wss;
    /**
     * Chosen by setConnectionState and acted on by updateConnectionStatus; the heartbeat task
     * sends only while this is connected.
     */
    private ConnectionState connState;
    public USBDetectorInterface usbDetector = null;
    /**
     * Small connecting dialog shown until the first 0x10 message hides it; the main form in window
     * stays hidden until that same message.
     */
    private static JFrame basewindow;

    private static JframeWindow window;
    /**
     * Message layout constants. An inquiry is 11 ints, which is 44 bytes, and the first read
     * covers blocks 0 to 127 of 512 bytes each: 128 * 512 = 65536 bytes, the same as the 0x10000
     * maximum size sent with it.
     */
    private static final int INQUIRYDATASIZE = 44;
    private static final int INQUIRYMSGTYPE = 0x20;
    private static final int INQUIRYIMAGETYPE = 2;
    private static final int INQUIRYMESSAGELEN = 28;
    private static final int BLOCKSIZE = 512;
    private static final int INISTARTBLK = 0;
    private static final int ININUMOFBLK = 128;
    private static final int READMSGTYPE = 1;
    /**
     * 1 when read-only is checked and 0 otherwise. It goes to every native call and into the
     * inquiry, and 0 on Windows selects the handle-based native calls.
     */
    private static int readOnlyFlag = 0; // Read Only
    private static final int INQUIRYTOCDATALEN = 0;
    private static final int READIMAGETYPE = 0x10;

    /**
     * Session token from the fourth int of the 0x10 message, written as the fourth int of most
     * messages this class builds itself; set back to 0 when a reconnect begins.
     */
    private static int vmToken = 0;
    /**
     * Header of the last received message: its first three little-endian ints.
     */
    private static int messageType = 0;
    private static int imageType = 0;
    private static int msgLen = 0;
    /**
     * True while a writable mapping is active; updateUSBDropdown will not rebuild the drive list
     * while it is true.
     */
    private static boolean writeInProg = false;

    private static File fileImage = null;
    /**
     * Drive geometry built by setDrive. It is null after a failed read, and both map paths check
     * it and its partInitialized flag before sending anything.
     */
    private static DriveInterface drvInf;

    /**
     * Path handed to the path-based native calls: the device name on Unix, Solaris and Mac, and
     * only the drive letter on Windows.
     */
    private static String mountPoint;

    private static ByteBuffer msgBuffer;

    /**
     * Copy of the pending write request: [4] start block, [5] block count, [6] end block (start
     * plus count), [7] block size. onWriteDataMessage compares curBlock with [6] to know when all
     * data has arrived.
     */
    private static int[] writeMsgReqBuffer;
    private static ByteBuffer writeMsgDataBuffer;
    /**
     * Next block expected for the pending write. It starts at the request's start block and grows
     * by the block count of each data message.
     */
    private static int curBlock = 0;

    private static ByteBuffer msgBufferHdr; // two message are send together hdr and data
    private static ByteBuffer msgBufferData;
    private static byte[] bufToWrite; // Buffer to write the incoming endPoint and concationate the data by keeping track of curBlock
    private static ByteBuffer byteBufToWrite;


    /**
     * Lower-cased os.name set in Initialize. The isWindows family reads it, so none of them may
     * run before Initialize.
     */
    private static String osType;
    private static final String unmapDlgMsg1 = "Instead of un-mapping the drive it is recommended \nto eject the drive from the target device.";
    private static final String unmapDlgMsg2 = "If the drive is ejected, the target device can \ncomplete any pending transactions before the \ndrive is un-mapped.";
    private static final String unmapDlgMsg3 = "Do you want to unmap ";

    /**
     * The names of these states are passed to setConnectionState as strings; disconnecting has no
     * case in updateConnectionStatus and does nothing there.
     */
    public enum ConnectionState {
        connecting,
        connected,
        disconnecting,
        disconnected,
        reconnect
    }
    /**
     * Status codes read from the fifth int of a 0x100 message and handled in updateVMediaStatus,
     * where a code without a case is only logged. DATA_WRITE_ERROR is also sent to the server by
     * sendWriteFailureError.
     */
    final int MSD_SUCCESS = 0;
    final int MSD_FAILED = 1;
    final int INVALID_ERROR_CODE = 2;
    final int MSD_DIRVER_OPEN_FAILED = 3;
    final int UNSUPPORTED_IMAGE_TYPE = 4;
    final int UNSUPPORTED_FILE_SHARE = 5;
    final int MSD_DRIVER_CLOSED = 6;
    final int SET_LUN_TYPES_FAILED = 7;
    final int SET_INQUIRY_DATA_FAILED = 8;
    final int RD_DATA_WR_FAILED_UNMAP_PARTITION = 9;
    final int RD_DATA_WR_FAILED_IGNORE_TXR = 10;
    final int RD_DATA_WR_FAILED = 11;
    final int DATA_READ_ERROR = 12;
    final int DATA_WRITE_ERROR = 13;
    final int UNSUPPORTED_MESSAGE_TYPE = 14;
    final int LUN_NOT_FOUND = 15;
    final int INVALID_HEADER_MESSAGE = 16;
    final int HEADER_DATA_RD_FAILED = 17;
    final int VMEDIA_STATUS_RD_FAILED = 18;
    final int RD_DATA_HDR_MISMATCH_WR_FAILED = 19;
    final int INQUIRY_DATAT_RD_FAILED = 20;
    final int READ_DATA_RD_FAILED = 21;
    final int PRE_RD_HDR_IMAGE_TYPE_MISMATCH = 22;
    final int VMEDIA_DISABLED = 23;
    final int VMEDIA_EJECT_REQUEST_FAILED = 24;
    final int VMEDIA_EJECT_REQUEST_SUCCESS = 25;
    final int VMEDIA_USB_RESET_FAILED = 26;
    final int VMEDIA_USB_RESET_SUCCESS = 27;
    final int VMEDIA_NW_WR_FAILED = 28;
    final int RD_DATA_BUF_NULL = 29;
    final int RD_DATA_BUF_NOT_FOUND = 30;
    final int MSD_OPEN_FAILED = 31;
    final int CREATE_THREAD_FAILED = 32;
    final int VMEDIA_STATUS_UP_FAILED = 33;
    final int VMEDIA_WR_COMPLETE_FAILED = 34;
    final int HOST_DATA_WR_FAILED = 35;
    final int RD_COMPLETE_FAILED = 36;
    final int INQUIRY_DATA_WR_FAILED = 37;
    final int VMEDIA_MAPPED = 38;
    final int LICENSE_ERR = 39;
    final int VMEDIA_MODE_DETACHED = 40;
    final int VMEDIA_MAX_SESSION_ZERO = 41;
    final int VMEDIA_MAX_SESSION_CNT = 42;
    final int CONFIG_DB_WRITE = 43;
    final int VMDIA_SOCKET_WR = 44;
    final int AIM_START_SESSION = 45;
    final int CONFIG_DB_READ = 68;
    final int VEMDIA_PARTITION_MOUNTED = 70;
    final int VMEDIA_PLUGIN_TYPE_OTHER = 71;
    final int AIM_SESSION_KILLED = 83;
    final int LICENSE_DISABLED = 84;
    final int LOGIN_DENIED = 89;
    final int VMEDIA_FLOPPY_EMULATION_ENABLED = 100;
    final int VMEDIA_WRITE_FAILURE = 110;
// Additional errors
    final String strMapDrvFail = "The selected device could not be mapped.";
    final String strWriteDrvFail = "The write of the mapped drive Removable Disk has failed. \nThe drive has been un-mapped.";
    /**
     * readBytes counts bytes sent to the socket while the transfer-rate timer runs, and writeBytes
     * counts bytes written to the drive. Both feed the size column and are reset on unmap and on
     * close.
     */
    private double readBytes = 0;
    private double writeBytes = 0;
    /**
     * Bytes moved since the last one-second tick; the transfer-rate task converts this value to a
     * rate and sets it back to 0.
     */
    private int totalbytesPerSecond = 0;
    private double transferrateinkb = 0;
    private Timer trnfRtTimer;
    /**
     * Seconds since the drive was mapped, advanced once per transfer-rate tick and shown as
     * hh:mm:ss.
     */
    private long startTime = 0;
    private Timer heartBeatTimer;
    private Timer reconnectTimer;
    /**
     * When 1, the next disconnected state closes the application instead of reconnecting.
     * closeWebSocket and the session-ending cases of updateVMediaStatus set it; the connected
     * state and code 100 clear it.
     */
    private int isVMediaGraceDisconnect = 0;
    /**
     * Set to 1 when the three-minute reconnect limit expires; after that reconnectWSS does
     * nothing.
     */
    private int isReconnectFailed = 0;
    /**
     * 1 from an authenticating 0x10 message until a reconnect or close. Read and write requests
     * are ignored unless this is 1 and a drive is mapped.
     */
    private int isVmediaConnected = 0;
    /**
     * Reconnect attempts in the current reconnect. The limit timer starts only when this is 0, and
     * a 0x10 message resets it.
     */
    private static int count = 0;
    private static boolean isReconnecting = false;

    /**
     * isMappedRD is true from the server's mapped status (code 70) until unMapMediaDevices runs.
     * unMapReqInProg keeps a second unmap request from going out while one is pending.
     */
    private boolean isMappedRD = false;
    private boolean unMapReqInProg = false;
    /**
     * Name of the mapped drive. An unmap that happens while a drive is mapped keeps it, so the
     * next 0x10 message can map the same drive again after a reconnect.
     */
    private String selectedDrive = null;
    /**
     * usbDeviceNamelist mirrors the names in the drop-down, and usbDevice holds the matching
     * DeviceInfo entries that driveselected looks up by name.
     */
    public String[] usbDeviceNamelist = null;
    private List<DeviceInfo> usbDevice = null;

    /**
     * Native handle opened by getNativeRDHandle for writable mappings on Windows. The WithHandle
     * calls use it, and closeRDHandle in unMapMediaDevices releases it.
     */
    private static long natObjPtr = 0;

    static {
        // Loads the native library behind the native methods below when the class is initialized;
        // if the library cannot be found, the JVM throws UnsatisfiedLinkError and the class cannot
        // be used.
        System.loadLibrary("dellVMIO");
    }

    /**
     * All diagnostics go to standard output through this helper.
     */
    final static void printinfo (String str) {
        System.out.println(str);
    }

// JNI calls 
    public native int    sendData( String mountPath, int readOnly, byte[] data, long StartBlockNo, int count);
    /**
     * The WithHandle variants take the handle from getNativeRDHandle instead of a path, and this
     * class uses them only for writable mappings on Windows. Callers treat a null or empty read
     * result as failure and a non-zero write result as success.
     */
    public native int    sendDataWithHandle( long pData, int readOnly, byte[] data, long StartBlockNo, int count);
    public native byte[] recieveData( String mountPath,  int readOnly, long StartBlockNo, int count);
    public native byte[] recieveDataWithHandle( long pData,  int readOnly, long StartBlockNo, int count);
    public native long   getNativeRDHandle( String mountPath,  int readOnly);   
    public native boolean   closeRDHandle( long pData);   
    

    // JNI call End
    public VmediaService(String[] args) {
        // Get the info from Arguments
        retrieveVmediaInfo(args);
    }

    /**
     * Builds the UI and starts connecting. The connecting dialog appears first, and the main
     * window is created hidden and is shown only by the server's 0x10 message; closing the main
     * window runs closeWebSocket. The last step, the connecting state, reaches connectWebSocket(0)
     * through updateConnectionStatus.
     */
    public void Initialize() throws URISyntaxException, KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException, InterruptedException {
        osType = System.getProperty("os.name").toLowerCase();

        usbDetector = new USBDetectorInterface(this);
        loadInitialWindow();
        window = new JframeWindow(this);
        window.setTitle(title);
        window.setVisible(false);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                closeWebSocket();
            }
        });
        // updateUSBDropdown stores names here while window is still null, so any drive list
        // received before this point is loaded into the combo box now.
        if (usbDeviceNamelist != null) {
            window.getComboModel().removeAllElements();
            for (String str : usbDeviceNamelist) {
                printinfo(str);
                window.getComboModel().addElement(str);
            }
        }
        setConnectionState(ConnectionState.connecting.name());
    }

    /**
     * Opens a new client for each attempt. It offers the binary and base64 subprotocols and an
     * Origin header of https plus the address. For port 443 and device id 7 the URL ends in
     * :443/vnc/vmedia?vmk= followed by the key and &device_id=7. connect() returns without
     * waiting, so the outcome arrives through the client's callbacks.
     */
    public void connectWebSocket(int isFirstConnection) throws URISyntaxException, KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException, InterruptedException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://" + ipAddr);

        List<IProtocol> protocolList = new ArrayList<>();
        protocolList.add(new Protocol("binary"));
        protocolList.add(new Protocol("base64"));
        Draft_6455 draft = new Draft_6455(Collections.emptyList(), protocolList);

        String query = device_id.isEmpty() ? "" : "&device_id=" + device_id;
        wss = new WebsocketClient(new URI("wss://" + ipAddr + ":" + port + "/vnc/vmedia?vmk=" + vkey1 + query), draft, headers, this);
        printinfo("wss://" + ipAddr + ":" + port + "/vnc/vmedia" + query);

        SSLContext sslContext = null;

        // The socket factory made from this TLS 1.3 context is installed on the client before
        // connect is called.
        sslContext = SSLContext.getInstance("TLSv1.3");
        sslContext.init(null, new TrustManager[]{new TrustAnyTrustManager()}, new SecureRandom());

        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
        wss.onSetSSLParameters(sslParameters);

        SSLSocketFactory factory = sslContext.getSocketFactory();
        wss.setSocketFactory(factory);

        // A timeout of 0 turns off the WebSocket library's own lost-connection check, so the
        // 20-second heartbeat messages are the only periodic traffic.
        wss.setConnectionLostTimeout(0);

        wss.connect();
    }

    /**
     * Sets the graceful flag before anything else, so the disconnect that follows closes the
     * application instead of reconnecting. It then sends a 16-byte type 0x400 message with the
     * token, closes the socket and exits through closeApplication, which does not return.
     */
    public void closeWebSocket() {

        isVMediaGraceDisconnect = 1;
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x400);
        buffer.putInt(0x0);
        buffer.putInt(0);
        buffer.putInt(vmToken);
        buffer.flip();
        sendToSocket(buffer);
        wss.close();
        closeApplication();
    }

    /**
     * Makes one reconnect attempt unless the three-minute limit has already expired. The first
     * attempt, with count at 0, marks the client as reconnecting and starts the limit timer; a
     * later 0x10 message stops that timer and resets count. A connect exception is logged, and
     * count still increases.
     */
    public void reconnectWSS() {
        if (isReconnectFailed == 0) {
            if (count == 0) {
                printinfo("Initiating the Reconnect max timer count " + count);

                isReconnecting = true;
                reconnectTimerFunction();
            }
            try {
                connectWebSocket(1);
            } catch (URISyntaxException | KeyStoreException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | CertificateException | InterruptedException ex) {
                Logger.getLogger(VmediaService.class.getName()).log(Level.SEVERE, null, ex);
            }
            count++;
            printinfo("reconnectWSS exiting count " + count + " isReconnecting " + isReconnecting);
        }
    }

    /**
     * Expects six arguments in this order: title, port, address, device id, first key and second
     * key, each written as name=value. The text after the first '=' is kept, so port=443 gives
     * 443, and an argument with no '=' is kept whole because indexOf returns -1. With no arguments
     * every field keeps its default; with one to five, reading a missing index throws.
     */
    public static void retrieveVmediaInfo(String[] vmediaInfo) {
        if (vmediaInfo.length > 0) {
            title = vmediaInfo[0].substring(vmediaInfo[0].indexOf("=") + 1, vmediaInfo[0].length());
            port = vmediaInfo[1].substring(vmediaInfo[1].indexOf("=") + 1, vmediaInfo[1].length());
            ipAddr = vmediaInfo[2].substring(vmediaInfo[2].indexOf("=") + 1, vmediaInfo[2].length());
            device_id = vmediaInfo[3].substring(vmediaInfo[3].indexOf("=") + 1, vmediaInfo[3].length());
            vkey1 = vmediaInfo[4].substring(vmediaInfo[4].indexOf("=") + 1, vmediaInfo[4].length());
            vmediaKey2 = vmediaInfo[5].substring(vmediaInfo[5].indexOf("=") + 1, vmediaInfo[5].length());

            printinfo("Arguments  title " + title + " port " + port + " ipAddr " + ipAddr + " device_id " + device_id);
        }
    }

    /*Explains how the next steps of the sequence will be executed based on the messageType.*/
    public void ProcessWebSocketResponse(ByteBuffer buffer) throws UnsupportedEncodingException {
        // The whole backing array is split into little-endian ints and read by position: [0]
        // message type, [1] image type, [2] length, [3] token; later ints carry fields that depend
        // on the type.
        int[] recievedResponse = byteBufferToInt(buffer);
        messageType = recievedResponse[0];
        imageType = recievedResponse[1];
        msgLen = recievedResponse[2];
        int token = recievedResponse[3];
        printinfo("Message length" + recievedResponse.length + " Message Requested " + messageType + " " + imageType + " " + msgLen + " " + token);
        switch (messageType) { /*Switch case based on the Message type */
            case READMSGTYPE: {
                onReadReqMessage(recievedResponse);
                break;
            }
            // A type 0x8 message makes this client send its own unmap request, which is skipped
            // when nothing is mapped or an unmap is already pending.
            case 0x8:
                sendUnMapRequest();
                break;
            // Authentication reply. Besides the token it carries the new vmediaKey2. A reconnect
            // in progress ends here: the banner is hidden, count is reset and the limit timer is
            // stopped. The heartbeat starts, and a drive that was mapped before the reconnect is
            // selected and mapped again.
            case 0x10: {
                /*Initial authentication Message*/
                vmToken = token;
                basewindow.setVisible(false);
                if (isReconnecting) {
                    window.showReconnectMessage(false);
                    isReconnecting = false;
                    count = 0;
                    if (reconnectTimer != null) {
                        stopReconnectTimerFunction();
                    }
                }
                window.setVisible(true);
                isVmediaConnected = 1; // Currently connected
                byte[] vmediaKey = new byte[24];
                int offset = 0;
                // Copies raw bytes 16 through 39, the 24 bytes right after the four header ints.
                for (int j = 16; j < 40; j++) {
                    vmediaKey[offset] = buffer.array()[j];
                    offset++;
                }
                vmediaKey2 = new String(vmediaKey, "UTF-8");
                printinfo("vmediaKey2 received");
                // Each authentication starts a fresh heartbeat timer; on a reconnect,
                // setConnectionState already stopped the old one when the disconnect was reported.
                startHeartBeatTimer();
                if (selectedDrive != null) {
                    driveselected(selectedDrive);
                    if (drvInf != null && (drvInf.partInitialized == true)) {
                        sendMapRequest();
                    } else {
                        printinfo("Map failed for selected drive");
                    }
                }
                break;
            }
            case 0x1000: {
                printinfo("Write Data Recieved - [" + getTimeStamp() + "] ");
                onWriteDataMessage(recievedResponse, buffer);
                break;
            }
            case 0x2000: /*Server sends this message to authenicate socket communication, the client sends back vmediaKey2*/
                printinfo("Auth Message Recieved");
                sendVMediaKey2(imageType, msgLen);
            // Write request: it is recorded and answered with a write-ready message, and its data
            // then arrives as 0x1000 messages.
            case 0x8000: { /* Write request from the server */
                printinfo("Write Request Recieved - [" + getTimeStamp() + "] ");
                onWriteReqMessage(recievedResponse);
                break;
            }
            case 0x100: { /* For read and write messages failures*/
                // The fifth int is the status code. msgType 2 lets updateVMediaStatus run the
                // local unmap cleanup for the codes that need it.
                int errorMsg = recievedResponse[4];
                printinfo("received ByteBuffer reply " + errorMsg);
                updateVMediaStatus(errorMsg, 2);

                break;
            }
            default: {
                printinfo("received ByteBuffer msgType default " + messageType);
            }
        }
    }

    /**
     * Reads from the start of the drive by path, passing BLOCKSIZE (512) as the count, and builds
     * drvInf from the bytes returned. A null or empty result, or a NullPointerException, leaves
     * drvInf null and shows the map-failure popup. A result with partInitialized false keeps
     * drvInf but also shows the popup, and map requests then refuse that drive.
     */
    public void setDrive(String driveName, String pathToFile) {

        try {

            fileImage = new File(pathToFile); // TO open the Phsical Drive

            // Intial Message
            byte[] bufToRead = recieveData(mountPoint, readOnlyFlag, 0, BLOCKSIZE);
            if ((bufToRead == null) || (bufToRead.length == 0)) {
                printinfo("Exception while reading data Start Block " + 0 + " Num of blocks " + BLOCKSIZE);
                drvInf = null;
                showMessagePopUp("Virtual Media", strMapDrvFail, JOptionPane.WARNING_MESSAGE);
            } else {
                drvInf = new DriveInterface(0, bufToRead, fileImage); // InterfaceOffset
                //Calculate the Drive ID, Cyl,Head, Sector.
                if (drvInf.partInitialized == true) {
                    printinfo("setDrive::Total Size: " + drvInf.getDriveTotalSize() + " bytes");

                } else {
                    printinfo("setDrive Failed" + drvInf.getDriveTotalSize() + " bytes");
                    showMessagePopUp("Virtual Media", strMapDrvFail, JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (NullPointerException e) {
            printinfo("Exception while reading file " + pathToFile);
            drvInf = null;
            showMessagePopUp("Virtual Media", strMapDrvFail, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * 16-byte type 0x800 message carrying only the token; the heartbeat timer calls it every 20
     * seconds while connected.
     */
    public void sendHeartBeatMessage() {
        printinfo("Heart Beat Message");
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x800);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(vmToken);
        buffer.flip();
        sendToSocket(buffer);
    }

    /**
     * Must be set before mapping, because sendMapRequest locks the checkbox and reports this flag
     * to the server in the inquiry.
     */
    public void readonlySelected(boolean val) {
        if (val) {
            readOnlyFlag = 1;
        } else {
            readOnlyFlag = 0;
        }
        printinfo("readonly - " + readOnlyFlag);
    }

    /**
     * Maps the drive chosen in the drop-down with three sends: an inquiry holding the drive
     * geometry, a read header for blocks 0 to 127, and the first 65536 bytes of data. On Windows
     * with read-only off, it first opens the native handle that later reads and writes use. The
     * mapping counts as done only when the server answers with code 70.
     */
    public void sendMapRequest() {
        printinfo("Map request " + window.getDropDown().getSelectedItem());
        window.getReadOnlyCheckbox().setEnabled(false);
        driveselected((String) window.getDropDown().getSelectedItem());
        if (drvInf != null && (drvInf.partInitialized == true)) {
            // A mapping with read-only off counts as a write in progress, which freezes the drive
            // list until unmap.
            writeInProg = (readOnlyFlag == 0);
	    // Windows Specific OS call to get the File handler
            if ((isWindows() && (readOnlyFlag == 0))) {
                natObjPtr = getNativeRDHandle(mountPoint,readOnlyFlag) ;
                printinfo("getNativeRDHandle  - Pointer val " + natObjPtr);
            } 
            ByteBuffer buffer = ByteBuffer.allocate(INQUIRYDATASIZE).order(ByteOrder.LITTLE_ENDIAN);
	    /*Buffer Containing the inquiry data */
            buffer.putInt(INQUIRYMSGTYPE);
            buffer.putInt(INQUIRYIMAGETYPE);
            buffer.putInt(INQUIRYTOCDATALEN);
            buffer.putInt(vmToken);
            // Size in 512-byte blocks, truncated to an int; a 1,000,000,000-byte drive gives
            // 1953125 blocks.
            int totalDataBlks = (int) (drvInf.getDriveTotalSize() / BLOCKSIZE);
            buffer.putInt(totalDataBlks);
            buffer.putInt(BLOCKSIZE);
            buffer.putInt(drvInf.getInitialCydVal());
            buffer.putInt(drvInf.getInitialHdVal());
            buffer.putInt(drvInf.getInitialSecVal());
            buffer.putInt(readOnlyFlag);
            buffer.putInt(0);
            buffer.flip();
            sendToSocket(buffer);
            printinfo("sendMapRequest Data  - " + INQUIRYMSGTYPE + " " + INQUIRYIMAGETYPE + " " + totalDataBlks + " " + BLOCKSIZE + " " + drvInf.getInitialCydVal() + " " + drvInf.getInitialHdVal() + " " + drvInf.getInitialSecVal() + " " + readOnlyFlag);
            /* Building the block of inquiry data request and corresponding data*/
            msgBufferHdr = ByteBuffer.allocate(INQUIRYDATASIZE).order(ByteOrder.LITTLE_ENDIAN);
            /* Prepare readngm message and get data to be send along*/

            msgBufferHdr.putInt(READMSGTYPE);
            msgBufferHdr.putInt(INQUIRYIMAGETYPE);
            msgBufferHdr.putInt(INQUIRYMESSAGELEN);
            msgBufferHdr.putInt(vmToken);
            msgBufferHdr.putInt(INISTARTBLK); // Read Start Block
            msgBufferHdr.putInt(ININUMOFBLK);  // Num of Blks
            msgBufferHdr.putInt(ININUMOFBLK); // Transfer Length 
            msgBufferHdr.putInt(BLOCKSIZE); // Block Size
            msgBufferHdr.putInt(0x10000); // Max Size
            // Nine ints, 36 bytes, fill part of the 44-byte buffer, and flip sets the limit to 36
            // so only those bytes go out.
            msgBufferHdr.flip();
            sendToSocket(msgBufferHdr);

            printinfo("sendMapRequest Data  - " + READMSGTYPE + " " + INQUIRYIMAGETYPE + " " + INQUIRYMESSAGELEN + " " + INISTARTBLK + " " + ININUMOFBLK + " " + ININUMOFBLK + " " + BLOCKSIZE + " " + 0x10000);
            printinfo("mountPoint " + mountPoint);

            byte[] bufToRead = null;

            // Reads the same 128 blocks the header announced, through the handle on writable
            // Windows mappings and by path otherwise.
            if ((isWindows() && (readOnlyFlag == 0))) {
                printinfo("recieveDataWithHandle " + readOnlyFlag);
                bufToRead = recieveDataWithHandle(natObjPtr, readOnlyFlag, INISTARTBLK, ININUMOFBLK);
            } else {
                bufToRead = recieveData(mountPoint, readOnlyFlag, INISTARTBLK, ININUMOFBLK);
            }
            // On a failed read the checkbox is unlocked again and checkUSBState refreshes the
            // drive list; nothing more is sent for this map attempt.
            if ((bufToRead == null) || (bufToRead.length == 0)) {
                printinfo("Exception while reading data");
                window.getReadOnlyCheckbox().setEnabled(true);
                checkUSBState(strMapDrvFail);
                return;
            }
            printinfo("Read Array success " + bufToRead.length);
            // 128 blocks of 512 bytes fill exactly the 0x10000 (65536) bytes allocated here.
            msgBufferData = ByteBuffer.allocate(0x10000).order(ByteOrder.LITTLE_ENDIAN);
            msgBufferData.put(bufToRead);
            msgBufferData.flip();
            sendToSocket(msgBufferData);
        } else {
            printinfo("Map failed for selected drive");
        }
    }

    public void sendUnMapRequest() {
        // Sends type 0x8 with image type 2 at most once per pending unmap, and only while mapped.
        // unMapReqInProg stays true until unMapMediaDevices clears it, which happens when the
        // server confirms with code 25.
        if (isMappedRD && !unMapReqInProg) {
            printinfo("UnMap request");
            unMapReqInProg = true;
            ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            int un_map = 0x8;
            buffer.putInt(un_map);
            buffer.putInt(2);
            buffer.putInt(0);
            buffer.putInt(vmToken);
            buffer.flip();
            sendToSocket(buffer);
        }
    }

    public void usbResetRequest() {
        // 16-byte type 0x200 message with the token. It is sent when the user confirms the reset
        // dialog and after each confirmed unmap.
        printinfo("USB Reset request");
        ByteBuffer usbReset = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        usbReset.putInt(0x200);
        usbReset.putInt(0);
        usbReset.putInt(0);
        usbReset.putInt(vmToken);
        usbReset.flip();
        sendToSocket(usbReset);
    }

    public void updateConnectionStatus() throws URISyntaxException, KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException, InterruptedException {
        // Acts on connState. Connecting opens the socket, connected clears the graceful flag, and
        // disconnected exits. Reconnect tears down the mapping once (token 0, unmap cleanup,
        // reconnect banner) and then makes one attempt on each call.
        switch (connState) {
            case connecting: {
                connectWebSocket(0);
                break;
            }
            case connected: {
                isVMediaGraceDisconnect = 0;
                break;
            }
            case disconnected: {
                closeApplication();
                break;
            }
            case reconnect: {
                // Try Reconnect
                if (!isReconnecting) {
                    printinfo("isReconnecting started ");
                    // The old token is dropped; the next 0x10 message supplies a new one.
                    vmToken = 0;
                    unMapMediaDevices(2);
                    window.showReconnectMessage(true);
                    isVmediaConnected = 0;
                }
                reconnectWSS();
                break;
            }
        }
    }

    public void driveselected(String Selecteddrive) {
        // Finds the DeviceInfo whose device name matches, sets mountPoint for the native calls and
        // reads the drive through setDrive. On Windows, a mount point starting with E gives
        // mountPoint E, path E: and device name \\.\E:. On Unix, Solaris and Mac, mountPoint is
        // the device name and the path is the mount point. An unknown OS returns without reading,
        // and an unknown name shows the map-failure popup; in both cases drvInf keeps its old
        // value.
        printinfo("Drive Selecteddrive " + Selecteddrive);
        String DeviceName = Selecteddrive;
        String pathToFile = "";
        int index = getIndexUSBDevice(Selecteddrive);
        if (index != -1) {
            if (isUnix() || isSolaris()) {
                pathToFile = usbDevice.get(index).getMountPoint();
                mountPoint = usbDevice.get(index).getDeviceName();
                printinfo("Unix mountPoint " + mountPoint);

            } else if (isMac()) {
                pathToFile = usbDevice.get(index).getMountPoint();
                mountPoint = usbDevice.get(index).getDeviceName();
                printinfo("MAC mountPoint " + mountPoint);

            } else if (isWindows()) {
                DeviceName = "\\\\.\\" + usbDevice.get(index).getMountPoint().charAt(0) + ":";
                mountPoint = "" + usbDevice.get(index).getMountPoint().charAt(0);
                pathToFile = usbDevice.get(index).getMountPoint().charAt(0) + ":";
                printinfo("Windows mountPoint " + mountPoint);

            } else {
                printinfo("Unknown OS type");
                return;
            }
            setDrive(DeviceName, pathToFile);
        } else {
            showMessagePopUp("Virtual Media", strMapDrvFail, JOptionPane.WARNING_MESSAGE);
            printinfo("Drive Selected - " + strMapDrvFail);
        }
    }

    /**
     * Shows the connecting dialog. Its Cancel button disposes it and exits through
     * closeApplication, and closing it with X ends the JVM directly.
     */
    public void loadInitialWindow() {
        // Set window title
        basewindow = new JFrame("iDRAC Virtual Media");

        // Location of JFrame
        basewindow.setLocationRelativeTo(null);

        // Setting the size
        basewindow.setSize(350, 130);

        // Setting resizable as false
        basewindow.setResizable(false);

        // Setting when we press X button of the JFrame it close the JFrame
        basewindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Creating panel and adding it to the JFrame
        JPanel panel = new JPanel();
        basewindow.add(panel);
        panel.setLayout(null);

        // Creating labels and adding it to the panel
        JLabel label = new JLabel("Connecting to Virtual Media server...");
        label.setBounds(60, 20, 250, 25);
        panel.add(label);

        // Creating Cancel Button and adding it to panel
        JButton cancel = new JButton("Cancel");
        cancel.setBounds(130, 50, 80, 25);
        panel.add(cancel);

        cancel.addActionListener((event) -> {
            basewindow.dispose();
            closeApplication();
        });
        basewindow.setVisible(true);
    }

// This function manages all the connection with the iDRAC.
    public final void setConnectionState(String value) throws URISyntaxException, KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException, InterruptedException {
        // Turns a state name into connState, then runs updateConnectionStatus. A disconnected
        // report stops the heartbeat and becomes disconnected only when isVMediaGraceDisconnect is
        // 1; otherwise it becomes reconnect. Any other name leaves connState unchanged, and the
        // current state's action runs again.
        printinfo("Connection state change " + value + "\n");
        if (value.equals(ConnectionState.connecting.name())) {
            connState = ConnectionState.connecting;
        } else if (value.equals(ConnectionState.connected.name())) {
            connState = ConnectionState.connected;
        } else if (value.equals(ConnectionState.disconnected.name())) {
            stopHeartBeatTimer();
            if (isVMediaGraceDisconnect == 1) {
                connState = ConnectionState.disconnected;
            } else {
                connState = ConnectionState.reconnect;
            }
        }
        updateConnectionStatus();
    }

    /**
     * Started by the map confirmation. Each second, the bytes counted since the last tick become
     * kilobits per second: 65,572 bytes gives 65572 * 8 * 0.001 = 524.576, shown as 524. The
     * elapsed seconds go to column 3, so 3725 reads 01:02:05.
     */
    public void startTransferRateTimer() {
        trnfRtTimer = new Timer();
        TimerTask timedTask = new TimerTask() {
            @Override
            public void run() {
                transferrateinkb = totalbytesPerSecond * 8 * 0.001;
                totalbytesPerSecond = 0;
                window.getTextField().setText(NumberFormat.getNumberInstance().format((int) transferrateinkb));

                startTime++;
                window.getModel().setValueAt(String.format("%02d:%02d:%02d", startTime / 3600, (startTime % 3600) / 60, (startTime % 60)), 0, 3);
                window.getModel().fireTableCellUpdated(0, 3);

            }
        };
        trnfRtTimer.schedule(timedTask, new Date(System.currentTimeMillis() + 1 * 1000), 1000);
        // 1 second Delay 1000 ms
    }

    /**
     * Cancels the tick task if one exists and always resets the elapsed time and the per-second
     * count.
     */
    public void stopTransferRateTimer() {
        if (trnfRtTimer != null) {
            trnfRtTimer.cancel();
            trnfRtTimer.purge();
            trnfRtTimer = null;
        }
        startTime = 0;
        totalbytesPerSecond = 0;
    }

    /**
     * Each call creates a new timer whose first beat comes 20 seconds later, and the task sends
     * only while connState is connected. This method does not cancel an earlier timer; only
     * stopHeartBeatTimer does that.
     */
    public void startHeartBeatTimer() {
        printinfo("Heart Beat Timer function Initiated [" + getTimeStamp() + "] ");
        heartBeatTimer = new Timer();
        TimerTask timedTask = new TimerTask() {
            @Override
            public void run() {
                printinfo("Heart Beat Timer Run function");
                if (connState.name().equals(ConnectionState.connected.name())) {
                    printinfo("Heart Beat Message - [" + getTimeStamp() + "] ");
                    sendHeartBeatMessage();
                }
            }
        };
        heartBeatTimer.schedule(timedTask, new Date(System.currentTimeMillis() + 20 * 1000), 20 * 1000);
        // 20 second interval
    }

    /**
     * One-shot three-minute limit started by the first reconnect attempt. If no 0x10 message has
     * stopped it by then, it marks reconnecting as failed, tells the user and exits.
     */
    public void reconnectTimerFunction() {
        reconnectTimer = new Timer();
        TimerTask timedTask = new TimerTask() {
            @Override
            public void run() {
                printinfo("Maximum reconnect reached, could not able to connect the websocket ..." + count);
                isReconnectFailed = 1;

                showMessagePopUp("Virtual Media", "The Viewer was unable to reconnect with the server.\nLaunch the console again.\n", JOptionPane.ERROR_MESSAGE);
                closeApplication();
            }
        };
        reconnectTimer.schedule(timedTask, new Date(System.currentTimeMillis() + 3 * 60 * 1000));
        // 3 minutes
    }

    public void stopReconnectTimerFunction() {
        // Unlike the other stop methods, this leaves the field set after cancelling, which is why
        // the 0x10 handler's null check passes on every later authentication.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
    }

    public void updateUSBDropdown(List<DeviceInfo> usbList) {
        // Compares the given list with the names now in the combo box and rebuilds the box only
        // when they differ and no writable mapping is active. If the mapped drive is gone, it
        // warns and sends an unmap, and after the rebuild it re-selects the mapped drive. Before
        // the window exists, it only stores the names and entries for Initialize.
        if (window != null) {
            usbDeviceNamelist = window.getComboModelList();

            String usbDeviceNameUptoDate[] = getUSBDeviceNameFromDeviceInfo(usbList);
            System.out.println(usbDeviceNameUptoDate);
            if (!Arrays.equals(usbDeviceNamelist, usbDeviceNameUptoDate)) {
                printinfo("updateUSBDropdown - RD list update " + selectedDrive);
                if (!writeInProg) { // No Write in Writing mode
                    // Check if the Selected device is available in the latest usb List then only the check passes.else pop msg will be shown
                    if (isMappedRD && !(Arrays.asList(usbDeviceNameUptoDate).contains(selectedDrive)) && (!unMapReqInProg)) {
                        showMessagePopUp("Virtual Media", strMapDrvFail, JOptionPane.WARNING_MESSAGE);
                        sendUnMapRequest();
                    }
                    window.getComboModel().removeAllElements();
                    for (String str : usbDeviceNameUptoDate) {
                        printinfo(str);
                        window.getComboModel().addElement(str);
                    }
                    if (isMappedRD) {
                        window.getDropDown().setSelectedItem(selectedDrive);
                    }
                    // usbDevice is replaced only together with the combo box, so lookups by name
                    // match what the user can pick.
                    usbDevice = usbList;
                } else {
                    printinfo("updateUSBDropdown - Cannot update the list on R/W Mode" + selectedDrive);
                }
            } else {
                printinfo("updateUSBDropdown - No update on RD list" + selectedDrive);
            }
        } else {
            usbDeviceNamelist = getUSBDeviceNameFromDeviceInfo(usbList);
            usbDevice = usbList;
        }
    }

    public void stopHeartBeatTimer() {
        // The field is nulled after cancelling so the write paths can tell, by a null check, that
        // the heartbeat is off and restart it.
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer.purge();
            heartBeatTimer = null;
        }
    }
/* This function process read request
*  Calculates the total size of data to send back as per the instruction in headers
*  Coverts the data to byte buffer data.
 */
    public void onReadReqMessage(int[] recievedData) {
        // Request ints [4], [5] and [6] are the start block, block count and block size. With
        // start 100, count 128 and size 512, the reply is 36 + 65536 = 65572 bytes; its seventh
        // int is the end block 228 and its ninth int is the data length 65536. Nothing is sent
        // unless the client is connected and a drive is mapped, or when the read returns nothing.
        if ((isVmediaConnected == 1) && isMappedRD) {
            int totalSize = 36 + (recievedData[5] * recievedData[6]);
            printinfo("TotalSize  = " + totalSize);
            msgBuffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
            msgBuffer.putInt(recievedData[0]);
            printinfo("onMessage Response - Message Type 32");
            msgBuffer.putInt(recievedData[1]);
            msgBuffer.putInt(recievedData[2]);
            msgBuffer.putInt(recievedData[3]);
            msgBuffer.putInt(recievedData[4]);
            msgBuffer.putInt(recievedData[5]);
            msgBuffer.putInt((recievedData[4] + recievedData[5]));
            msgBuffer.putInt(recievedData[6]);
            msgBuffer.putInt((recievedData[5] * recievedData[6]));
            byte[] bufToRead = null;
            printinfo("mountPoint " + mountPoint);
            long readStartBlk = recievedData[4];
            if ((isWindows() && (readOnlyFlag == 0))) {
                printinfo("recieveDataWithHandle " + readOnlyFlag);
                bufToRead = recieveDataWithHandle(natObjPtr, readOnlyFlag, readStartBlk, recievedData[5]);
            } else {
                bufToRead = recieveData(mountPoint, readOnlyFlag, readStartBlk, recievedData[5]);
            }
            if ((bufToRead == null) || (bufToRead.length == 0)) {
                printinfo("Exception while reading data Start Block " + readStartBlk + "Num of blocks " + recievedData[5]);
                // Only a writable mapping checks, after a failed read, whether the drive has gone
                // and needs unmapping.
                if (readOnlyFlag == 0) {
                    checkUSBState(strMapDrvFail);
                }
                return;
            }
            printinfo("Read start block success Start Block " + readStartBlk + "Num of blocks " + recievedData[5]);
            msgBuffer.put(bufToRead);
            msgBuffer.flip();
            sendToSocket(msgBuffer);
        }
    }

    public void onWriteDataMessage(int[] recievedUSBData, ByteBuffer buffer) {
        // Each data message has a 36-byte header, and [5] * [7] bytes (block count times block
        // size) are copied from byte 36 onward. Blocks build up in byteBufToWrite until curBlock
        // reaches the request's end block, and then the whole request is written with one native
        // call. Example: 8 blocks from block 100 arriving as two 4-block messages move curBlock
        // from 100 to 104 to 108, and the write happens on the second message.
        if ((isVmediaConnected == 1) && isMappedRD) {
            printinfo("onWriteDataMessage - " + recievedUSBData[0] + " " + recievedUSBData[1] + " " + recievedUSBData[2] + " " + recievedUSBData[3] + " " + recievedUSBData[4] + " " + recievedUSBData[5] + " " + recievedUSBData[6] + " " + recievedUSBData[7] + " " + recievedUSBData[8]);
            byte[] tempArr = new byte[recievedUSBData[5] * recievedUSBData[7]];
            printinfo("Byte buffer length " + buffer.array().length + "and Offset " + curBlock + " Buffer size " + recievedUSBData[8]);
            int count = 0;
            for (int i = 36; i < (recievedUSBData[5] * recievedUSBData[7]) + 36; i++) {
                tempArr[count] = buffer.get(i);
                count++;
            }
            byteBufToWrite.put(tempArr);
            curBlock = curBlock + recievedUSBData[5];
            if (curBlock == writeMsgReqBuffer[6]) {

                byteBufToWrite.flip();
                printinfo("onWriteDataMessage - Writing the data " + byteBufToWrite.array().length + " Offset " + recievedUSBData[4] + " Length " + (recievedUSBData[6] - recievedUSBData[4]) + " - [" + getTimeStamp() + "]");
                int writeSuccess = 0;
                if ((isWindows() && (readOnlyFlag == 0))) {
                    writeSuccess = sendDataWithHandle(natObjPtr, readOnlyFlag, byteBufToWrite.array(), writeMsgReqBuffer[4], writeMsgReqBuffer[5]);
                } else {
                    writeSuccess = sendData(mountPoint, readOnlyFlag, byteBufToWrite.array(), writeMsgReqBuffer[4], writeMsgReqBuffer[5]);
                }
                // On success the server gets a write-complete, the heartbeat restarts through
                // sendWriteCompleted, and both byte counters grow by count times block size, 8 *
                // 512 = 4096 in the example above. On failure the server gets DATA_WRITE_ERROR,
                // the heartbeat restarts, and checkUSBState unmaps if the drive has gone.
                if (writeSuccess != 0) {
                    printinfo("onWriteDataMessage - Writing data sucess" + byteBufToWrite.array().length + " Offset " + recievedUSBData[4] + " Length " + (recievedUSBData[6] - recievedUSBData[4]) + " - [" + getTimeStamp() + "]");
                    sendWriteCompleted(recievedUSBData);
                    totalbytesPerSecond += writeMsgReqBuffer[5] * recievedUSBData[7];
                    writeBytes = writeBytes + (writeMsgReqBuffer[5] * recievedUSBData[7]);
                } else {
                    sendWriteFailureError();
                    if (heartBeatTimer == null) {
                        startHeartBeatTimer();
                    }
                    checkUSBState(strWriteDrvFail);
                }
                // The assembly buffers are dropped after each finished request, whether it
                // succeeded or failed; the next write request allocates new ones.
                bufToWrite = null;
                byteBufToWrite = null;

            } else {
                printinfo("onWriteDataMessage - Write progress curBlock is " + curBlock);
            }
        }
    }

    public void sendWriteCompleted(int[] recievedUSBData) {
        // Type 0x4 reply that echoes the request's image type. It then restarts the heartbeat that
        // onWriteReqMessage stopped.
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x4);  // Magic number for Write complete
        buffer.putInt(recievedUSBData[1]);
        buffer.putInt(0);
        buffer.putInt(vmToken);
        buffer.flip();
        sendToSocket(buffer);
        printinfo("Send Write Completed " + curBlock + " - [" + getTimeStamp() + "]");
        startHeartBeatTimer();
    }

    public void onWriteReqMessage(int[] recievedUSBData) {
        // Records a write request and prepares to receive its data. For start block 100 and count
        // 8 it stores end block 108 and sets curBlock to 100. The assembly buffer is sized from
        // count times block size, and the heartbeat stays off until the write completes or fails.
        if ((isVmediaConnected == 1) && isMappedRD) {
            writeMsgReqBuffer = new int[8];
            writeMsgReqBuffer[0] = recievedUSBData[0];
            writeMsgReqBuffer[1] = recievedUSBData[1];
            writeMsgReqBuffer[2] = recievedUSBData[2];
            writeMsgReqBuffer[3] = recievedUSBData[3];
            writeMsgReqBuffer[4] = recievedUSBData[4];
            writeMsgReqBuffer[5] = recievedUSBData[5];
            writeMsgReqBuffer[6] = recievedUSBData[4] + recievedUSBData[5];
            writeMsgReqBuffer[7] = recievedUSBData[6];
            curBlock = writeMsgReqBuffer[4];
            printinfo("onWriteReqMessage - " + writeMsgReqBuffer[0] + " " + writeMsgReqBuffer[1] + " " + writeMsgReqBuffer[2] + " " + writeMsgReqBuffer[3] + " " + writeMsgReqBuffer[4] + " " + writeMsgReqBuffer[5] + " " + writeMsgReqBuffer[6] + " " + writeMsgReqBuffer[7]);
            bufToWrite = new byte[(writeMsgReqBuffer[5] * writeMsgReqBuffer[7]) + 1];
            byteBufToWrite = ByteBuffer.wrap(bufToWrite);
            sendWriteReadyMessage();
            stopHeartBeatTimer();
        }
    }

    public void sendWriteReadyMessage() {  // Tells the server the client is ready for the write data
        // 32-byte reply of type 0x10000. It echoes the request's image type, length and token,
        // then sends the start block, curBlock (still equal to the start here), the block size and
        // the end block.
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        int write_ready = 0x10000;  // Magic number for Received message for write_ready
        buffer.putInt(write_ready);
        buffer.putInt(writeMsgReqBuffer[1]);
        buffer.putInt(writeMsgReqBuffer[2]);
        buffer.putInt(writeMsgReqBuffer[3]);
        buffer.putInt(writeMsgReqBuffer[4]);
        buffer.putInt(curBlock);
        buffer.putInt(writeMsgReqBuffer[7]);
        buffer.putInt(writeMsgReqBuffer[6]);
        buffer.flip();
        sendToSocket(buffer);
        printinfo("Send Write Ready message" + curBlock + " - [" + getTimeStamp() + "]");
    }

    public void sendWriteFailureError() {

        int errorcode = DATA_WRITE_ERROR;
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        int write_failure = 0x100;  // Status message type carrying the error code
        buffer.putInt(write_failure);
        buffer.putInt(writeMsgReqBuffer[1]);
        buffer.putInt(writeMsgReqBuffer[2]);
        buffer.putInt(vmToken);
        buffer.putInt(errorcode);
        buffer.flip();
        sendToSocket(buffer);
        printinfo("Send Write Failure message - CurrBlock " + curBlock + " Error code " + errorcode + " - [" + getTimeStamp() + "]");

    }

    public void updateVMediaStatus(int errorCode, int msgType) {
        // Turns a status code into UI feedback and state changes. Code 70 (mapped) and code 25
        // (unmap confirmed) drive the mapping lifecycle. Codes that end the session set
        // isVMediaGraceDisconnect to 1, so the disconnect that follows exits instead of
        // reconnecting. msgType is passed on to unMapMediaDevices, which acts only on 2.
        switch (errorCode) {

            case UNSUPPORTED_IMAGE_TYPE: { /* image Type is unsupported*/
                printinfo("Unsupported image type - " + errorCode);
                String message = "Unsupported image type";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case READ_DATA_RD_FAILED: {/* Read of the data failed on the server*/
                // A failed server-side read sets the graceful flag and unlocks the checkbox and
                // map button so another map can be tried.
                isVMediaGraceDisconnect = 1;
                window.getReadOnlyCheckbox().setEnabled(true);
                printinfo("Read data failed - " + errorCode);
                String message = "Read data failed";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case DATA_READ_ERROR: { /*I/O error in reading the file*/
                printinfo("Read failed on device - " + errorCode);
                String message = "Read failed on device";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }

            case DATA_WRITE_ERROR: { /* I/O error in writing the file*/
                printinfo("Write failed on device - " + errorCode);
                String message = "Write failed on device";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case UNSUPPORTED_MESSAGE_TYPE: /*Unsupported message type occurs*/
            {
                printinfo("Unsupproted message type - " + errorCode);
                String message = "Unsupproted message type";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case HEADER_DATA_RD_FAILED: { /*Header Data read from the File is failed*/
                isVMediaGraceDisconnect = 1;
                window.getReadOnlyCheckbox().setEnabled(true);
                printinfo("Header data read failed - " + errorCode);
                String message = "Header data read failed";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case INQUIRY_DATA_WR_FAILED: { /*Socket write error*/
                printinfo("Inquiry data write failed - " + errorCode);
                String message = "Inquiry data write failed";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                isVMediaGraceDisconnect = 1;
                window.enableMapBtn(true);
                break;
            }
            case PRE_RD_HDR_IMAGE_TYPE_MISMATCH: /* Header data read failed*/
            {
                isVMediaGraceDisconnect = 1;
                window.getReadOnlyCheckbox().setEnabled(true);
                printinfo("Header image type mismatch - " + errorCode);
                String message = "Header image type mismatch";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                window.enableMapBtn(true);
                break;
            }
            case VMEDIA_EJECT_REQUEST_FAILED: {
                printinfo("UnMap failed " + errorCode);
                String message = "Drive unmap failed";
                showMessagePopUp("Virtual Media", message, JOptionPane.ERROR_MESSAGE);
                break;
            }

            case VMEDIA_EJECT_REQUEST_SUCCESS: {
                // Unmap confirmed: the local cleanup runs first, then a USB reset is requested.
                printinfo("UnMap successful " + errorCode);
                unMapMediaDevices(msgType);
                usbResetRequest();
                break;
            }

            case VMEDIA_USB_RESET_SUCCESS: {
                printinfo("Reset USB Successful - " + errorCode);
                break;
            }
            case AIM_SESSION_KILLED:
            case VMEDIA_DISABLED: {
                isVMediaGraceDisconnect = 1;
                String message = "Virtual Media has been terminated.\nThis was caused by either an administrator terminating the\nsession or a change to the Virtual Media Configuration.";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                break;
            }
            case VMEDIA_FLOPPY_EMULATION_ENABLED: {
                // Clears the graceful flag, so a later disconnect reconnects, and unmaps locally
                // only if a drive was mapped.
                isVMediaGraceDisconnect = 0;
                window.resetRDStatisticsProperties();
                stopTransferRateTimer();
                String message = "Removable disk mapping/Java client launch is Disabled because Floppy Emulation is Enabled";
                printinfo("Floppy Emulation Enabled - " + errorCode);
                showMessagePopUp("Operation Failed", message, JOptionPane.ERROR_MESSAGE);
                if (isMappedRD) {
                    unMapMediaDevices(msgType);
                }
                break;
            }

            case AIM_START_SESSION: {
                String message = "Unable to start virtual media session";
                printinfo(message + " - " + errorCode);
                showMessagePopUp("Login Failed", message, JOptionPane.WARNING_MESSAGE);
                break;
            }
            case VMEDIA_MODE_DETACHED: {
                // Detached mode closes the session at once through closeWebSocket, which exits the
                // application.
                showMessagePopUp("Virtual Media", "Error Virtual Media is detached.  Please check your Attached Media settings and try again", JOptionPane.WARNING_MESSAGE);
                isVMediaGraceDisconnect = 1;
                closeWebSocket();
                break;
            }
            case VMEDIA_MAX_SESSION_CNT: {
                isVMediaGraceDisconnect = 1;
                String message = "Virtual Media is currently unavailable\nA Virtual Media or Remote File Share is in use.\n";
                showMessagePopUp("Login Failed", message, JOptionPane.ERROR_MESSAGE);
                break;
            }
            case LICENSE_ERR: {
                printinfo("Invalid License - " + errorCode);
                String message = "Invalid License";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                break;
            }
            case LICENSE_DISABLED: {
                String message = "Virtual Media has been shutdown as a result of :\nAdministrator Disconnect or a change to the Virtual Media configuration.";
                printinfo(message + " - " + errorCode);
                showMessagePopUp("Login Failed", message, JOptionPane.ERROR_MESSAGE);
                isVMediaGraceDisconnect = 1;
                break;
            }
            case CONFIG_DB_WRITE: {
                printinfo("Unable to write configurations - " + errorCode);
                String message = "Unable to write configurations";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                break;
            }
            case CONFIG_DB_READ: {
                printinfo("Unable to read configurations - " + errorCode);
                String message = "Unable to read configurations ";
                showMessagePopUp("Virtual Media", message, JOptionPane.WARNING_MESSAGE);
                break;
            }
            case LOGIN_DENIED: {
                isVMediaGraceDisconnect = 1;
                printinfo("Login denied - " + errorCode);
                String message = "Login denied";
                showMessagePopUp("Login Failed", message, JOptionPane.ERROR_MESSAGE);
                break;
            }
            case VEMDIA_PARTITION_MOUNTED: {
                // The map confirmation: only here does isMappedRD become true and the
                // transfer-rate timer start. The drop-down's current item is remembered as the
                // mapped drive.
                printinfo("Map successful " + errorCode);
                window.showUnmapButton(true);
                String devMode = (readOnlyFlag == 1) ? "Yes" : "No";
                String size = readBytes + "/" + writeBytes;
                window.updateStatisticsProperties(size, devMode);
                startTransferRateTimer();
                isMappedRD = true;
                selectedDrive = (String) window.getDropDown().getSelectedItem();
                break;
            }
            case VMEDIA_PLUGIN_TYPE_OTHER: {
                isVMediaGraceDisconnect = 1;
                String message = "Virtual Media cannot be connected since a different plugin is selected";
                printinfo(message + " - " + errorCode);
                showMessagePopUp("Login Failed", message, JOptionPane.ERROR_MESSAGE);
                break;
            }
            // For Write open failure error
            case VMEDIA_WRITE_FAILURE: {
                printinfo("VMEDIA_WRITE_FAILURE from server - " + errorCode);

                if (heartBeatTimer == null) {
                    startHeartBeatTimer();
                }
                isVMediaGraceDisconnect = 0;
                checkUSBState(strWriteDrvFail);
                bufToWrite = null;
                byteBufToWrite = null;
            }
            default: {
                printinfo("Unknown Error " + errorCode);
            }
        }
    }
// Sends vmediaKey2 to authenticate the socket communication
    void sendVMediaKey2(int imageType, int msgLen) throws UnsupportedEncodingException {

        // Answers an authentication request only when its image type and length are both 0.
        // vmediaKey2 must encode to a multiple of four UTF-8 bytes, at least 24, to fill the six
        // key ints. The 48-byte reply holds type 0x2000, zero, 32 and zero, then the six key ints
        // and two zero ints.
        if ((imageType == 0) && (msgLen == 0)) {
            ByteBuffer buffer = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            printinfo("Token - " + vmToken);
            int[] intArr = StringtoUInt32(vmediaKey2);
            buffer.putInt(0x2000);
            buffer.putInt(0);
            buffer.putInt(32);
            buffer.putInt(0);
            buffer.putInt(intArr[0]);
            buffer.putInt(intArr[1]);
            buffer.putInt(intArr[2]);
            buffer.putInt(intArr[3]);
            buffer.putInt(intArr[4]);
            buffer.putInt(intArr[5]);
            buffer.putInt(0);
            buffer.putInt(0);
            printinfo("Message length " + buffer.array().length);
            buffer.flip();
            sendToSocket(buffer);
        }
    }

    void sendToSocket(ByteBuffer element) {
        // Sends the buffer, or drops it without error while wss is null. While the transfer timer
        // runs, it adds the backing array's length to readBytes and to the per-second count and
        // refreshes size column 4; for example, 1536 bytes read and none written shows 1.5 KB/0.
        if (wss != null) {
            wss.send(element);
            if (trnfRtTimer != null) {
                readBytes += element.array().length;
                totalbytesPerSecond += element.array().length;
                window.getModel().setValueAt(bytesToSize(readBytes) + "/" + bytesToSize(writeBytes), 0, 4);
                window.getModel().fireTableCellUpdated(0, 4);
            }

        }
    }

    void showMessagePopUp(String title, String message, int msgType) {
        // The dialog is modal, so the calling thread, socket or timer alike, waits until the user
        // dismisses it; the message is also logged.
        JOptionPane.showMessageDialog(window, message, title, msgType);
        printinfo(message);
    }

    void closeApplication() {
        // Resets the counters, runs the unmap cleanup (which closes the Windows handle for
        // writable mappings) and exits the JVM with status 0, so it never returns.
        readBytes = 0;
        writeBytes = 0;
        isVmediaConnected = 0;
        window.resetRDStatisticsProperties();
        unMapMediaDevices(2);
        wss = null;
        window.dispose();
        System.exit(0);
    }

    void unMapMediaDevices(int typeOfCall) {
        // Local unmap cleanup that runs only for typeOfCall 2; other values do nothing. It
        // releases the native handle, resets the statistics, stops the transfer timer and unlocks
        // the drive list and checkbox. selectedDrive and drvInf are cleared only when nothing was
        // mapped, so after a reconnect the 0x10 message can map the same drive again.
        if (typeOfCall == 2) {
            if ((isWindows() && (readOnlyFlag == 0))) {
                closeRDHandle(natObjPtr);
                writeInProg = false;
            }
            window.showUnmapButton(false);
            readBytes = 0;
            writeBytes = 0;
            window.resetRDStatisticsProperties();
            stopTransferRateTimer();
            window.getDropDown().setEnabled(true);
            window.getReadOnlyCheckbox().setEnabled(true);
            if (!isMappedRD) {
                selectedDrive = null;
                drvInf = null;
            }
            isMappedRD = false;
            unMapReqInProg = false;

            if (readOnlyFlag == 0) {
                writeInProg = false;
            }
        }
    }

    void showUnMapDialog() {
        // Yes sends the unmap request; No or closing the dialog only logs.
        String message = unmapDlgMsg1 + "\n\n" + unmapDlgMsg2 + "\n" + unmapDlgMsg3 + window.getDropDown().getSelectedItem();
        switch (JOptionPane.showConfirmDialog(window, message, "Unmap Drive Requested", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            case JOptionPane.YES_OPTION:
                sendUnMapRequest();
                printinfo("Unmap selected");
                break;
            case JOptionPane.NO_OPTION:
                printinfo("Unmap not selected");
                break;
            default:
                printinfo("None selected");
                break;
        }
    }

    void showUSBResetDialog() {
        String message = "Resetting the USB connection can affect all input to the target device \nincluding Virtual Media, keyboard and mouse.\n"
                + "Before resetting the USB connection, see the documentation included with your software.\n\n"
                + "Are you sure you want to reset the USB connection?";
        // Only Yes sends the reset request; every other answer just logs.
        switch (JOptionPane.showConfirmDialog(window, message, "Reset USB", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            case JOptionPane.YES_OPTION:
                usbResetRequest();
                printinfo("Reset USB selected");
                break;
            case JOptionPane.NO_OPTION:
                printinfo("Reset USB not selected");
                break;
            default:
                printinfo("Reset USB selected");
                break;
        }
    }

    /*Returns Device Name from the Device Type. */
    public String[] getUSBDeviceNameFromDeviceInfo(List<DeviceInfo> usbList) {
        // Returns a new array, never null, with one name per entry in list order; an empty list
        // gives an empty array.
        String[] deviceNamelist = new String[usbList.size()];
        for (int index = 0; index < usbList.size(); index++) {
            deviceNamelist[index] = usbList.get(index).getDeviceName();
        }
        return deviceNamelist;
    }

    /* get the index of a device from an array.*/
    public int getIndexUSBDevice(String dropdownUSB) {
        // Returns the index of the first entry whose device name equals the given name, with null
        // matching null, or -1 when none does. With duplicate names the earlier entry wins, and
        // usbDevice must already be set.
        int index = -1;
        for (int i = 0; i < usbDevice.size(); i++) {
            if ((usbDevice.get(i).getDeviceName() == null ? dropdownUSB == null : usbDevice.get(i).getDeviceName().equals(dropdownUSB))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void checkUSBState(String errorMsg) {
        // Called after read or write failures with the message to show, and only when a drive list
        // exists. It fetches the detector's current list, warns and sends an unmap if the mapped
        // drive is gone and no unmap is pending, then rebuilds the drop-down from the fresh names.
        if (usbDeviceNamelist != null) {
            List<DeviceInfo> usbList = usbDetector.getUSBList();
            String usbDeviceNameUptoDate[] = getUSBDeviceNameFromDeviceInfo(usbList);

            if (usbDeviceNameUptoDate != null) {
                if ((selectedDrive != null) && (!(Arrays.asList(usbDeviceNameUptoDate)).contains(selectedDrive)) && (!unMapReqInProg) && (isMappedRD)) {
                    printinfo(errorMsg);
                    showMessagePopUp("Virtual Media", errorMsg, JOptionPane.WARNING_MESSAGE);
                    sendUnMapRequest();
                }
                usbDeviceNamelist = getUSBDeviceNameFromDeviceInfo(usbList);
            } else {
                usbDeviceNamelist = null;
            }
            window.getComboModel().removeAllElements();
            for (String str : usbDeviceNamelist) {
                printinfo(str);
                window.getComboModel().addElement(str);
            }
        }
    }
    // Array conversion functions

    // Little-endian conversion of 4 bytes to an int.
    public static int byteArrayToInt(byte b[]) {
        // Lowest byte first: bytes 0x00, 0x20, 0, 0 give 0x2000. Masking with 0xFF keeps a
        // negative byte from spreading sign bits into the higher bytes.
        return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    public static int[] byteBufferToInt(ByteBuffer buffer) {
        // Reads the whole backing array by absolute index, ignoring position and limit, four bytes
        // per int. Leftover bytes short of four are dropped, so 38 bytes give 9 ints and the last
        // 2 are ignored. The buffer must have an accessible array.
        int arrCount = 0;
        int index = 0;
        int[] intArray = new int[buffer.array().length / 4];
        byte[] tempByte = new byte[4];
        for (int i = 0; i < buffer.array().length; i++) {
            tempByte[arrCount++] = buffer.get(i);
            index++;
            if (index % 4 == 0) {
                intArray[index / 4 - 1] = byteArrayToInt(tempByte);
                arrCount = 0;
            }
        }
        return intArray;
    }

    /* Converts a string to int Array.
     */
    public static int[] StringtoUInt32(String input) throws UnsupportedEncodingException {
        // Packs the UTF-8 bytes four at a time, lowest byte first, so a 24-byte key gives six
        // ints. If the byte count is not a multiple of four, the last group reads past the byte
        // array and throws ArrayIndexOutOfBoundsException.
        byte[] tempByte = input.getBytes("UTF-8");
        int[] intArr = new int[tempByte.length / 4];
        int index = 0;
        for (int i = 0; i < tempByte.length; i = i + 4) {
            intArr[index++] = tempByte[i] | tempByte[i + 1] << 8 | tempByte[i + 2] << 16 | tempByte[i + 3] << 24;
        }
        return intArr;
    }

    public static String bytesToSize(double input) {
        String[] sizes = {"", "KB", "MB", "GB"};
        // Zero returns "0" before the logarithm, which would be negative infinity.
        if (input == 0.0) {
            return "0";
        }
        // The unit comes from the base-1024 logarithm clamped to 0..3, and the value is rounded to
        // three decimals. 1536 gives 1.5 KB, 500 gives 500.0 with an empty unit, values below 1
        // stay at unit 0, and 2^42 bytes stays in GB as 4096.0 GB.
        int i = Math.max(0, Math.min((int) Math.floor(Math.log(input) / Math.log(1024)), sizes.length - 1));
        double r = input / Math.pow(1024, i);
        return Math.round(r * 1000.0) / 1000.0 + " " + sizes[i];
    }

    public static boolean isWindows() {
        // Substring tests on the lower-cased os.name; isUnix matches linux through nux, and
        // driveselected checks Unix and Solaris before Mac.
        return (osType.contains("win"));
    }

    public static boolean isUnix() {
//Supports both *nix and *nux
        return (osType.contains("nix") || osType.contains("nux") || osType.contains("aix"));
    }

    public static boolean isSolaris() {
        return (osType.contains("sunos"));
    }

    public static boolean isMac() {
        return (osType.contains("mac"));
    }

    public static String getTimeStamp() {
        // A new formatter on each call, so timer and socket threads never share a SimpleDateFormat
        // instance.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(date);
    }
}
