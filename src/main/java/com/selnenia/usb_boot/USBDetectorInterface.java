/*
 * Keeps a list of removable USB drives, turned into DeviceInfo name and mount-point pairs
 * according to the host OS, and hands it to VmediaService after each drive event. The constructor
 * records the OS name in a static field, registers itself as a listener on the shared detector,
 * and builds the first list. Events then rebuild the list and push it to the service. The static
 * OS checks return false until a constructor has stored the OS name.
 */
package com.selnenia.usb_boot;

import com.selnenia.POJO.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.samuelcampos.usbdrivedetector.events.IUSBDriveListener;
import net.samuelcampos.usbdrivedetector.events.USBStorageEvent;

public class USBDetectorInterface implements IUSBDriveListener 
{
	
	private static USBDeviceDetectorManager driveDetector = null;
	private   List<USBStorageDevice> usblist = null;	
	private   List <DeviceInfo > usbDevices;
	private static String osType = "";
	private  final VmediaService vMService;
	
	
	/**
	 * 
	 * Constructor 
	 */
	public USBDetectorInterface(VmediaService vMService)
	{
		// Must be set before updateUSBList runs, because each branch there depends on the static
		// OS checks that read this field.
		osType = System.getProperty("os.name").toLowerCase();
		this.vMService = vMService;
		
		getUSBDetector().addDriveListener(this);
		updateUSBList();
	}
	
	/**
	 * Created on first call and then reused, so every instance registers with, and reads drives
	 * from, the same detector.
	 */
	public static USBDeviceDetectorManager getUSBDetector()
	{
		if (driveDetector == null)
		{
			driveDetector = new USBDeviceDetectorManager();
		}
		return driveDetector;
	}
	
	/*
	 * 
	 * update USB list for Linux, AIX, Solaris, Mac and Windows
	 */
	private void updateUSBList()
	{
		List<USBStorageDevice> templist = getUSBDetector().getRemovableDevices();
		// Rebuilds only when the detector's list differs from the last one seen; otherwise
		// usbDevices keeps its earlier list object. On the first call usblist is null, so the list
		// is always built during construction.
		if ((usblist == null) || (!usblist.equals(templist)))
		{
			usblist = templist;		
			usbDevices = new ArrayList <DeviceInfo>();
		
			for(int i = 0; i < usblist.size(); i ++){
			
				if(isUnix() || isSolaris()){

					// Linux, AIX and Solaris use the device path as the name and the root
					// directory as the mount point.
					usbDevices.add(i,  new DeviceInfo ( usblist.get(i).getDevice(),usblist.get(i).getRootDirectory().toString()));			

				}
				else if (isMac()){
					// Switches to the raw device node, for example "/dev/disk2" becomes
					// "/dev/rdisk2".
					usbDevices.add(i,  new DeviceInfo ( usblist.get(i).getDevice().replace("disk", "rdisk"),usblist.get(i).getRootDirectory().toString()));
				}
			  else if(isWindows()){
				   	// Windows drives have no separate device path here, so the root directory (for
				   	// example "E:\") serves as both fields.
				   	usbDevices.add(i, new DeviceInfo(usblist.get(i).getRootDirectory().toString(),usblist.get(i).getRootDirectory().toString()));
				     	}else {
				   		System.out.println("Unknown OS type");
			} 	
				
			    System.out.println("Diskpathimage "+usbDevices.get(i).getDeviceName() + "Filepathimage"+usbDevices.get(i).getMountPoint());
			}
		}
	}	
	
	
	
		
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public  List<DeviceInfo> getUSBList()
	{
		return usbDevices;
	}
	
	/**
	 * Called by the detector for each drive event. It refreshes the list before pushing it, so the
	 * service receives the current drives.
	 */
	public void usbDriveEvent(USBStorageEvent event)
	{
		System.out.println(event.getEventType().name());
		updateUSBList();
		vMService.updateUSBDropdown(getUSBList());
	}
	public static boolean isWindows() {

		return (osType.contains("win"));

	}

	public static boolean isUnix() {

		// "nux" matches Linux, "nix" matches names such as Unix, and "aix" matches AIX.
		return (osType.contains("nix") || osType.contains("nux") || osType.contains("aix"));

	}

	public static boolean isSolaris() {

		return (osType.contains("sunos"));

	}

	public static boolean isMac() {

		return (osType.contains("mac"));

	}

}
