/*
 * Read request pairing a shared MsdHdr header with an MsdReadStructure body; both stay null until
 * their setters run.
 */
package com.selnenia.POJO;

public class MsdReadReq {
	
	MsdHdr msdHdr;
	MsdReadStructure msdReadStruct;
	
	public MsdHdr getMsdHdr() {
		return msdHdr;
	}
	
	public void setMsdHdr(MsdHdr msdHdr) {
		this.msdHdr = msdHdr;
	}
	
	public MsdReadStructure getMsdReadStruct() {
		return msdReadStruct;
	}
	
	public void setMsdReadStruct(MsdReadStructure msdReadStruct) {
		this.msdReadStruct = msdReadStruct;
	}
}
