/*
 * Header record of four ints (message type, image type, length, key) embedded by MsdError,
 * MsdIndData, MsdInqRequest and MsdReadReq; fields start at zero.
 */
package com.selnenia.POJO;

public class MsdHdr {

	int msgType;
	
	int imageType;
	
	int msgLen;
	
	int msgKey;


	public int getMsgType() {
		return msgType;
	}


	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}


	public int getImageType() {
		return imageType;
	}


	public void setImageType(int imageType) {
		this.imageType = imageType;
	}


	public int getMsgLen() {
		return msgLen;
	}


	public void setMsgLen(int msgLen) {
		this.msgLen = msgLen;
	}


	public int getMsgKey() {
		return msgKey;
	}


	public void setMsgKey(int msgKey) {
		this.msgKey = msgKey;
	}
}
