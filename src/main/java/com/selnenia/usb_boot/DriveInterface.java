package com.selnenia.usb_boot;

import java.io.File;

public final class DriveInterface {
	
	private static final int CODE_ADD = 446;
	private File mntPath = null;
	private static final int MSB_MASKING = 0xff00;
	private static final int BIT_MASKING_ALL_BIT = 0xff;
	private static final int BIT_MASKING_EIGHTH_BIT = 0x80;
	private static final int BIT_MASKING_SEVENTH_BIT = 0x40;
	private static final int BIT_MASKING_ONE_TO_SIXTH_BIT = 0x3f;
	private long driveSize = 0;
	private int initCydVal = 0;
	private int initHdVal = 0;
	private int initSecVal = 0;
	private int PrtNum = 0;
	private byte[] partBuf = null;
	private int bootFlag = 0;
	private int strHeadVal = 0;
	private int srtCylSec = 0;
	private int endCylSec = 0;
	private int partTyp = 0;
	private int endHeadVal = 0;
	private int strRelSec = 0;
	private int secinDsk = 0;
	public boolean partInitialized = false;
	
	/*initialisation of drive details from the respective drive partition*/
	public DriveInterface(int partIndex, byte[] buf, File mpath){
		
		partBuf = buf;
		setMountPath(mpath);
		// partBuf must be assigned before this call reads it.
		updatePartitionStruct(partIndex);
		
		// With no mount path the size stays 0.
		if(null != mntPath)
			driveSize = mntPath.getTotalSpace();
		else
			driveSize = 0;
	}
	
	/*sets the Mount path of the Drive*/
	public void setMountPath(File mpath)
	{
		mntPath = mpath;
	}
	
	/*retrieves the size details of the drive*/
	public long getDriveTotalSize()
	{
		return driveSize;
	}
	
	/*retrieves the details of the device cylinder value*/
	public int getInitialCydVal()
	{
		return initCydVal;
	}
	
	public int getInitialHdVal()
	{
		return initHdVal;
	}
	
	public int getInitialSecVal()
	{
		return initSecVal;
	}
	
	/*Helps in updating the Partiton Struc property and it intern updates DataStruc*/
	void updatePartitionStruct(int partIndex)
	{
		/*Update the Partition Status*/
		partInitialized = true;
		
		int[] partitionArray = new int[16];
		
		for(int i = CODE_ADD; i < 462; i++)
		{
			// Buffer bytes are signed and copied sign-extended, so fields must be masked with 0xff
			// before use. partIndex 0 to 3 selects a 16-byte entry, and partBuf must hold at least
			// 446+16*(partIndex+1) bytes.
			partitionArray[i-CODE_ADD] = partBuf[i+partIndex*16];
		}
		
		/*calling retrieveDataInPartStruc to store respective fields in struct elements*/
		retrieveDataInPartStruc(partitionArray);
		
		/*Masking methods to retrieve constant cydval,hedval,secVal*/
		initHdVal = strHeadVal;
		initCydVal = (srtCylSec & MSB_MASKING)>> 8;
		// Bits 6 and 7 of the sector byte are cylinder bits 8 and 9. For bytes 0xC1 and 0x05 at
		// offsets 2 and 3, the cylinder is 5+256+512=773 and the sector is 1.
		initCydVal += (srtCylSec & BIT_MASKING_SEVENTH_BIT)!= 0? 256:0;
		initCydVal += (srtCylSec & BIT_MASKING_EIGHTH_BIT)!= 0? 512:0;
		initSecVal = srtCylSec & BIT_MASKING_ONE_TO_SIXTH_BIT;
	}
	
	/* retrieves the partition entries indexed with respective fields
	 * and stores into partition struct
	 */
	void retrieveDataInPartStruc(int[] partArray)
	{
		bootFlag = partArray[0];
		strHeadVal = partArray[1]&0xff;
		// Offset 2 is the sector byte (low), offset 3 is the cylinder low byte (high).
		srtCylSec = ((partArray[3]&0xff) << 8)|(partArray[2]&0xff);
		partTyp = partArray[4];
		endHeadVal = partArray[5];
		// Little-endian, so offset 8 is the lowest byte.
		strRelSec = ((partArray[11]&0xff)<<24)|((partArray[10]&0xff)<<16)|((partArray[9]&0xff)<<8)|(partArray[8]&0xff);
		secinDsk = ((partArray[15]&0xff)<<24)|((partArray[14]&0xff)<<16)|((partArray[13]&0xff)<<8)|(partArray[12]&0xff);
	}
}

/*
InfomationStructure----------
Addr + 0	--> Boot Flag
Addr + 1	--> Initial Head Value
Addr + 2 to addr + 3 --> Starting Cyl/Sec value
Addr + 4	--> Partition type
Addr + 5	--> End Head value
Addr + 8 to addr +11 --> Start Relative Sectors
Addr + 12 to addr + 15 --> Total Sectors
*/
