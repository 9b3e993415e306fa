/*
 * Holds read parameters as five ints: start block, block count, block size, LUN number and image
 * type.
 */
package com.selnenia.POJO;

public class MsdReadStructure {


/**
 * The capital-L spelling carries into the accessor names, so callers must use getStartBLock and
 * getNumBLocks exactly.
 */
int startBLock;
	

	int numBLocks;

	int blockSize;
	
	int lunNo;
	
	int imageType;

	public int getStartBLock() {
		return startBLock;
	}
	
	public void setStartBLock(int startBLock) {
		this.startBLock = startBLock;
	}
	
	public int getNumBLocks() {
		return numBLocks;
	}
	
	public void setNumBLocks(int numBLocks) {
		this.numBLocks = numBLocks;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	public int getLunNo() {
		return lunNo;
	}
	
	public void setLunNo(int lunNo) {
		this.lunNo = lunNo;
	}
	
	public int getImageType() {
		return imageType;
	}
	
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
		
}
