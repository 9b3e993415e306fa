/*
 * WebSocket client that passes binary frames to VmediaService and reports the connection as
 * "connected" or "disconnected" when it opens or closes. Text frames and errors are only printed.
 * The service reference and the state are static, so the last four-argument construction decides
 * which service every instance reports to.
 */
package com.selnenia.usb_boot;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class WebsocketClient extends WebSocketClient {
	
	/**
	 * Static and shared by all instances; the four-argument constructor replaces it.
	 */
	private static VmediaService vMediaSrvInst  = null;
	private static String connState  = "";
	public WebsocketClient(URI serverUri, Draft draft, Map<String, String> headers, VmediaService vMediaSrvInst) {
			super(serverUri, draft, headers);
			WebsocketClient.vMediaSrvInst = vMediaSrvInst;
	}
			
	/**
	 * Leaves the shared service unchanged, so this instance's callbacks use whichever service was
	 * stored last.
	 */
	public WebsocketClient( URI serverURI ) {
		super( serverURI );
	}

	@Override
	public void onOpen( ServerHandshake handshakedata ) {
		System.out.println( "WebSocket connection Established" );
		stateChange("connected");
	}

	@Override
	public void onClose( int code, String reason, boolean remote ) {
		System.out.println( "closed with exit code "+code+" additional info: "+reason );
		stateChange("disconnected");
	}

	@Override
	public void onMessage( String message ) {
		System.out.println( "received message: "+message );
		
	}

	@Override
	public void onMessage( ByteBuffer message ) {
		System.out.println ("Received message ByteBuffer");
		try {
			// The whole binary frame goes to the service. Encoding failures are logged and are not
			// rethrown to the WebSocket library.
			vMediaSrvInst.ProcessWebSocketResponse(message);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(WebsocketClient.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void onError( Exception ex ) {
		System.err.println( "an error occurred:" + ex );
	}

	@Override
	public void onSetSSLParameters( SSLParameters sslParameters ) {
		// Only delegates, so the library's default SSL parameters stay in effect.
		super.onSetSSLParameters( sslParameters );
	}

	/**
	 * Records the new state and then informs the service. Any checked exception from the service
	 * is printed and swallowed, so the open and close callbacks always return normally.
	 */
	public void stateChange(String status) {
		connState = status;
		try {
			vMediaSrvInst.setConnectionState(connState);
			} catch (URISyntaxException | KeyStoreException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | CertificateException | InterruptedException ex) {
			System.out.println (ex);
		}
		
		
	}
	
	
}
