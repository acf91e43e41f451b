package com.bravador;

/**
 * One H.264 frame for the players: its bytes, its presentation time in microseconds and whether
 * it is a key frame.
 */
public class FrameObject {
	private final byte[] data;
	private final long timeStamp;
	private boolean iFlag = false;

	public FrameObject(byte[] data, long timeStamp) {
		this.data = data;
		this.timeStamp = timeStamp;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setIFlag(boolean iFlag) {
		this.iFlag = iFlag;
	}

	public boolean getIFlag() {
		return iFlag;
	}
}
