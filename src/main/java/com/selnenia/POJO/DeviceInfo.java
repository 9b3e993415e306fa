/*
 * Holds a device name and its mount point, both set once by the constructor and only read
 * afterwards.
 */
package com.selnenia.POJO;

public class DeviceInfo {

	private final String deviceName;

	private final String mountPoint;

	/**
	 * Neither argument is checked, so nulls are stored and returned as given.
	 */
	public DeviceInfo(String deviceName, String mountPoint) {
		this.deviceName = deviceName;
		this.mountPoint = mountPoint;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getMountPoint() {
		return mountPoint;
	}
}
