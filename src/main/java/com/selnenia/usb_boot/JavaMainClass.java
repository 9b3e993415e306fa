/*
 * Starts the program by building a VmediaService from the command-line arguments and calling its
 * Initialize method.
 */
package com.selnenia.usb_boot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class JavaMainClass {

	private static VmediaService vService = null;
	/**
	 * The arguments pass through unchanged, and any checked exception from construction or
	 * Initialize propagates out of main and ends the program.
	 */
	public static void main(String[] args) throws URISyntaxException, KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException, InterruptedException {
		vService = new VmediaService(args);
		vService.Initialize();
	}
}
