/*
 * Describes one attached drive by product, vendor, serial, device string, USB flag and a fixed
 * unique id. The root directory is checked only when constructed, and later setters store values
 * without checks.
 */
package com.selnenia.POJO;

import java.io.File;

public class USBDrive {

	private String productID;
	
	private String vendorID;
	
	private File drivePath;
	
	private String serialNo;
	
	private boolean isUsb;
	
	/**
	 * Final and set only by the constructor, so it stays fixed for the object's lifetime and has
	 * no setter.
	 */
	private final String uniqueuid;
	
	private String device;
	
    public USBDrive(String productID, String vendorID, File rootFile, boolean IsUsb, String serialno, String uid, String device) {
        // Rejects a null root or one that is not an existing directory before any field is
        // assigned, so a half-built object is never returned.
        if (null == rootFile || !rootFile.isDirectory()) {
            throw new IllegalArgumentException("Invalid root file!");
        }
        this.drivePath = rootFile;
        this.productID = productID;
        this.vendorID = vendorID;
        this.uniqueuid = uid;
        this.serialNo = serialno;
        this.isUsb = IsUsb;
        this.device = device;
    }

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getVendorID() {
		return vendorID;
	}

	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}

	public File getDrivePath() {
		return drivePath;
	}

	/**
	 * Unlike the constructor, this accepts null or a non-directory path unchecked.
	 */
	public void setDrivePath(File drivePath) {
		this.drivePath = drivePath;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public boolean isUsb() {
		return isUsb;
	}

	public void setUsb(boolean isUsb) {
		this.isUsb = isUsb;
	}

	public String getUniqueuid() {
		return uniqueuid;
	}
	
	public String getDevice() {
		return device;
	}
	
	public void setDevice(String device) {
		this.device = device;
	}
	
}
