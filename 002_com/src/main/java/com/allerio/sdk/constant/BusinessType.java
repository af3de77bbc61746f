/*
 * Names the acknowledgement operation types, and each one carries a string code.
 */
package com.allerio.sdk.constant;

public enum BusinessType {

	
	CONNECT("1"), PUTMSG("2"), GETMSG("3"), DISCONNECT("4"),LISTEN("5"),TOPICLISTENER("6");
	
	private String ackType;

	private BusinessType() {
		
	}
	private BusinessType(String ackType) {
		this.ackType=ackType;
	}


	public String getAckType() {
		return ackType;
	}

	/**
	 * This changes the code on the shared enum constant for every user in the JVM.
	 */
	public void setAckType(String ackType) {
		this.ackType = ackType;
	}


	
	

}
