/*
 * Error reply record pairing a shared MsdHdr header with an integer error code, through plain
 * accessors.
 */
package com.selnenia.POJO;

public class MsdError {
	MsdHdr msdHdr;
	
	public MsdHdr getMsdHdr() {
		return msdHdr;
	}


	public void setMsdHdr(MsdHdr msdHdr) {
		this.msdHdr = msdHdr;
	}


	public int getErrorCode() {
		return errorCode;
	}


	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}


	int errorCode;
}
