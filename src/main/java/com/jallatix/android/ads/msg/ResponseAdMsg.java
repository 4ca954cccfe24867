/*
 * Parses a binary ad response from a stream into fields that the getters expose. fillByStream
 * reads a protocol version byte and goes on only when it equals AbsMessageVO.defaultVersion; the
 * ad body is read only when the status byte after it is nonzero. The body is a fixed sequence of
 * single bytes, little-endian ints and length-prefixed ASCII strings, read in exactly this order.
 * Any error stops parsing silently: fields read so far stay set, and the rest keep their earlier
 * values. The string getters turn null into an empty string.
 */
package com.jallatix.android.ads.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseAdMsg extends AbsMessageVO implements IResAdMsg {

	// 读取4字节小端整数
	private static int readLittleEndianInt(DataInputStream in) throws IOException {
		final int size = 4;
		int[] intbuff = new int[size];
		for (int i = 0; i < intbuff.length; i++)
			intbuff[i] = in.readByte();
		return ((intbuff[3] & 0XFF) << 24) | ((intbuff[2] & 0XFF) << 16) | ((intbuff[1] & 0XFF) << 8) | (intbuff[0] & 0XFF);
	}

	// 读取指定长度的字节，按实际收到的数据分块读取
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		// A negative length is rejected here, because Math.min below would pass it on as an
		// illegal array size.
		if (len < 0)
			throw new IOException("Invalid length: " + len);
		// The buffers are capped at 8192 bytes, so a large declared length does not allocate its
		// full size before any data arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the loop runs until nothing remains;
			// -1 means the stream ended early. A length of 0 skips the loop and returns an empty
			// array.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private ActionType actionType;

	private int adID;

	private byte adType;

	private String checkCode;

	private String clickHTML;

	private String defaultHTML;

	private int intervalTime;

	private int landingHeight;

	private int landingWidth;

	private int logoHeight;

	private String logoURL;

	private int logoWight;

	private byte statusID;

	private int trackTimeType;

	private int trackType;

	@Override
	public void fillByStream(InputStream inStream) {
		DataInputStream in = null;
		try {
			JallaTixUtility.DebugLog("ResponseAD:", "begion-------------------");
			// Reset before reading, so a version mismatch or a failure before the status byte
			// leaves getStatusID at 0; other fields keep any earlier values.
			statusID = 0;
			in = new DataInputStream(inStream);
			setProtocolVersion(in.readByte());
			if (getProtocolVersion() == AbsMessageVO.defaultVersion) {
				JallaTixUtility.DebugLog("ResponseAD", "ProtocolVersion: " + getProtocolVersion());
				setStatusID(in.readByte());
				// A zero status means no ad follows, and parsing stops with only the version and
				// status set.
				if (getStatusID() != 0) {
					JallaTixUtility.DebugLog("ResponseAD", "StatusID: " + getStatusID());
					setAdID(readLittleEndianInt(in));
					JallaTixUtility.DebugLog("ResponseAD", "AdID: " + getAdID());
					setAdType(in.readByte());
					JallaTixUtility.DebugLog("ResponseAdMsg", "AdType: " + getAdType());
					int defaultHTMLLen = readLittleEndianInt(in);
					byte[] defaultHTMLArr = readBytes(in, defaultHTMLLen);
					// Decoded as US-ASCII, so any byte above 0x7F becomes a replacement character.
					setDefaultHTML(new String(defaultHTMLArr, "US-ASCII"));
					JallaTixUtility.DebugLog("ResponseAD", "defaultHTML: " + getDefaultHTML());
					setActionType(new ActionType(in.readByte()));
					int clickHTMLLen = readLittleEndianInt(in);
					byte[] clickHTMLArr = readBytes(in, clickHTMLLen);
					setClickHTML(new String(clickHTMLArr, "US-ASCII"));
					JallaTixUtility.DebugLog("ResponseAD", "clickHTML: " + getClickHTML());
					int checkCodeLen = readLittleEndianInt(in);
					byte[] checkCodeArr = readBytes(in, checkCodeLen);
					setCheckCode(new String(checkCodeArr, "US-ASCII"));
					setLandingWidth(readLittleEndianInt(in));
					setLandingHeight(readLittleEndianInt(in));
					setIntervalTime(readLittleEndianInt(in));
					// The ad code is read and thrown away only to move the stream past it, so the
					// track and logo fields after it line up; a zero length has no bytes to skip.
					int adCodeLen = readLittleEndianInt(in);
					if (adCodeLen != 0)// adcode not null
					{
						readBytes(in, adCodeLen);
					}
					setTrackType(readLittleEndianInt(in));
					setTrackTimeType(readLittleEndianInt(in));
					setLogoWight(readLittleEndianInt(in));
					setLogoHeight(readLittleEndianInt(in));
					int logoURLLen = readLittleEndianInt(in);
					byte[] logoURLArr = readBytes(in, logoURLLen);
					setLogoURL(new String(logoURLArr, "US-ASCII"));
					JallaTixUtility.DebugLog("ResponseAD", "logoURLArr: " + getLogoURL());
					JallaTixUtility.DebugLog("ResponseAD:", "end-------------------");
				}

			}
		} catch (Throwable e) {
		} finally {
			// Closing the DataInputStream also closes the inStream it wraps, so the caller's
			// stream is closed whether parsing succeeds or fails.
			try {
				if (in != null)
					in.close();
			} catch (Exception err) {
				JallaTixUtility.DebugLog("inStream Close Error", err.getMessage());
			}
		}
	}

	public ActionType getActionType() {
		return actionType;
	}

	public int getAdID() {
		return adID;
	}

	public byte getAdType() {
		return adType;
	}

	public String getCheckCode() {
		// Stores "" in place of null, so this getter and the other string getters never return
		// null, even after a failed parse.
		if (this.checkCode == null)
			this.checkCode = "";
		return checkCode;
	}

	public String getClickHTML() {
		if (this.clickHTML == null)
			this.clickHTML = "";
		return clickHTML;
	}

	public String getDefaultHTML() {
		if (this.defaultHTML == null)
			this.defaultHTML = "";
		return this.defaultHTML;
	}

	public int getIntervalTime() {
		return intervalTime;
	}

	public int getLandingHeight() {
		return landingHeight;
	}

	public int getLandingWidth() {
		return landingWidth;
	}

	public int getLogoHeight() {
		return logoHeight;
	}

	public String getLogoURL() {
		if (null == this.logoURL) {
			this.logoURL = "";
		}
		return logoURL;
	}

	public int getLogoWight() {
		return logoWight;
	}

	@Override
	public byte getStatusID() {
		return statusID;
	}

	@Override
	public int getTrackTimeType() {
		return trackTimeType;
	}

	@Override
	public int getTrackType() {
		return trackType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public void setAdID(int adID) {
		this.adID = adID;
	}

	public void setAdType(byte adType) {
		this.adType = adType;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setClickHTML(String clickHTML) {
		this.clickHTML = clickHTML;
	}

	public void setDefaultHTML(String defaultHTML) {
		this.defaultHTML = defaultHTML;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}

	public void setLandingHeight(int landingHeight) {
		this.landingHeight = landingHeight;
	}

	public void setLandingWidth(int landingWidth) {
		this.landingWidth = landingWidth;
	}

	public void setLogoHeight(int logoHeight) {
		this.logoHeight = logoHeight;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}

	public void setLogoWight(int logoWight) {
		this.logoWight = logoWight;
	}

	public void setStatusID(byte statusID) {
		this.statusID = statusID;
	}

	public void setTrackTimeType(int trackTimeType) {
		this.trackTimeType = trackTimeType;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

}
