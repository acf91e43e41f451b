/*
 * Splits a buffer beginning with a start code and 0x67 into SPS and PPS arrays, and reads width
 * and height through H264HeaderParser. Before parseHeader succeeds, the getters return null or 0.
 */
package com.android.VideoCodec;

public class VideoHeader {

	private byte[] sps = null;
	private byte[] pps = null;
	private byte[] spspps = null;
	private H264HeaderParser mHeaderParser = null;

	public void parseHeader(byte[] buffer) {
		int start = 3;
		if (buffer[start + 1] != 0x67)
			return;

		int spsEndIndex = 0;
		// Scans indices up to 39 only. Example: 0x68 at 20 gives sps as bytes 0..15; 0x65 at 30
		// then gives a 10-byte pps from index 16.
		for (int i = start + 1; i < 40; i++) {
			if (buffer[i] == 0x68 && buffer[i - 1] == 1 && buffer[i - 2] == 0
					&& buffer[i - 3] == 0) {

				if (buffer[i - 4] == 0) {
					spsEndIndex = i - start - 1;
					sps = new byte[spsEndIndex];
					System.arraycopy(buffer, 0, sps, 0, spsEndIndex);

					mHeaderParser = new H264HeaderParser();
					mHeaderParser.parse(sps);
				}
			}

			if (buffer[i] == 0x65 && buffer[i - 1] == 1 && buffer[i - 2] == 0
					&& buffer[i - 3] == 0 && buffer[i - 4] == 0) {

				pps = new byte[i - spsEndIndex - 4];
				System
						.arraycopy(buffer, spsEndIndex, pps, 0, pps.length);
			}
		}
	}

	public int getWidth() {
		if (mHeaderParser != null)
			return mHeaderParser.getWidth();
		else
			return 0;
	}

	public int getHeight() {
		if (mHeaderParser != null)
			return mHeaderParser.getHeight();
		else
			return 0;
	}

	public byte[] getSPS() {
		return sps;
	}

	public byte[] getPPS() {
		return pps;
	}

	/**
	 * Builds a new array on each call.
	 */
	public byte[] getSPSPPS() {
		if (sps != null && pps != null) {
			spspps = new byte[sps.length + pps.length];
			System.arraycopy(sps, 0, spspps, 0, sps.length);
			System.arraycopy(pps, 0, spspps, sps.length, pps.length);
			return spspps;
		}
		return null;
	}


}
