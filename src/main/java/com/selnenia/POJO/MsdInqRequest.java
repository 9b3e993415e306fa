/*
 * Pairs an MsdHdr with a media key array that starts as 32 zero chars.
 */
package com.selnenia.POJO;

public class MsdInqRequest {

	static final int VMEDIA_KEY_SIZE = 32;
	MsdHdr msdHdr;
	char []vMediaKey = new char[VMEDIA_KEY_SIZE];
	
		
	public MsdHdr getMsdHdr() {
		return msdHdr;
	}
	
	public void setMsdHdr(MsdHdr msdHdr) {
		this.msdHdr = msdHdr;
	}
	
	public char[] getvMediaKey() {
		return vMediaKey;
	}
	
	/**
	 * Replaces the array reference, so the stored length may differ from VMEDIA_KEY_SIZE.
	 */
	public void setvMediaKey(char[] vMediaKey) {
		this.vMediaKey = vMediaKey;
	}	
	
	public static int getVmediaKeySize() {
		return VMEDIA_KEY_SIZE;
	}
}
