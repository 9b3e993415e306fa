/*
 * Holds the reply to an MsdHdr-headed query with block count, cylinder/head/sector geometry, a
 * flag and a total data length, all as plain ints. Setters store values as given, so nothing keeps
 * the geometry and lengths consistent with each other.
 */
package com.selnenia.POJO;

public class MsdIndData {
	MsdHdr msdHdr;
	int numBlocks;
	int cylinders;
	int heads;
	int sectors;
	int flag;
	int totalDataLen;
	/**
	 * Class-wide constant of 512 that no accessor exposes and no setter reads.
	 */
	static final int blockSize = 512; 
	
	public MsdHdr getMsdHdr() {
		return msdHdr;
	}
	
	public void setMsdHdr(MsdHdr msdHdr) {
		this.msdHdr = msdHdr;
	}
	
	public int getNumBlocks() {
		return numBlocks;
	}
	
	public void setNumBlocks(int numBlocks) {
		this.numBlocks = numBlocks;
	}
	
	public int getCylinders() {
		return cylinders;
	}
	
	public void setCylinders(int cylinders) {
		this.cylinders = cylinders;
	}
	
	public int getHeads() {
		return heads;
	}
	
	public void setHeads(int heads) {
		this.heads = heads;
	}
	
	public int getSectors() {
		return sectors;
	}	
	
	public void setSectors(int sectors) {
		this.sectors = sectors;
	}
	
	public int getFlag() {
		return flag;
	}
	
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public int getTotalDataLen() {
		return totalDataLen;
	}
	
	public void setTotalDataLen(int totalDataLen) {
		this.totalDataLen = totalDataLen;
	}
}
