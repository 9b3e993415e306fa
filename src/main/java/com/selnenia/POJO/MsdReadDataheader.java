/*
 * Records one read as five ints: start block, requested count, end block, block size and data
 * length. The setters store each value independently, so callers must keep the values consistent.
 */
package com.selnenia.POJO;

public class MsdReadDataheader {
	
	int startBlock;
	int reqNumBlock;
	int endBlock;
	int blockSize;
	int dataLen;
	
	public int getStartBlock() {
		return startBlock;
	}
	
	public void setStartBlock(int startBlock) {
		this.startBlock = startBlock;
	}
	
	public int getReqNumBlock() {
		return reqNumBlock;
	}
	
	public void setReqNumBlock(int reqNumBlock) {
		this.reqNumBlock = reqNumBlock;
	}
	
	public int getEndBlock() {
		return endBlock;
	}
	
	public void setEndBlock(int endBlock) {
		this.endBlock = endBlock;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
}
