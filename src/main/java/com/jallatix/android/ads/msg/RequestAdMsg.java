/*
 * Holds the fields of an ad request and serialises them to bytes. The layout is: protocol version
 * byte, little-endian ad id, size byte, length-prefixed US-ASCII strings, and the network byte
 * between them. Every string getter except getPublisherID turns null into an empty string, so
 * those fields serialise with length 0.
 */
package com.jallatix.android.ads.msg;

import com.jallatix.android.ads.AdOfSize;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RequestAdMsg extends AbsMessageVO implements IReqAdMsg {

	private int adID;
	private AdOfSize adOfSize;
	private String keyWord;
	private String machineUniqueID;
	private String modelType;
	private byte networkState;
	private String publisherID;
	private String systemVersion;

	/**
	 * Writes the low byte first, e.g. 258 (0x00000102) becomes 02 01 00 00; an IOException is
	 * dropped silently.
	 */
	private static void writeIntLittleEndian(DataOutputStream dos, int value) {
		byte b1 = (byte) value;
		byte b2 = (byte) (value >>> 8);
		byte b3 = (byte) (value >>> 16);
		byte b4 = (byte) (value >>> 24);
		try {
			dos.writeByte(b1);
			dos.writeByte(b2);
			dos.writeByte(b3);
			dos.writeByte(b4);
		} catch (IOException ex) {
		}
	}

	/**
	 * Order: version, ad id (4 bytes), size (1), model, system version, network (1), publisher id,
	 * device id, keyword, with each string as a 4-byte length and then its bytes. Example: model
	 * "X1" gives 02 00 00 00 'X' '1'. An IOException stops writing, and the bytes written so far
	 * are returned.
	 */
	@Override
	final public byte[] GetBinaryStream() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = null;
		byte[] bs;
		try {
			dos = new DataOutputStream(bos);

			dos.writeByte(getProtocolVersion());

			writeIntLittleEndian(dos, getAdID());
			dos.writeByte(getAdOfSize().getValue());

			// Characters that US-ASCII cannot encode are replaced by '?', so the length prefix
			// counts bytes after replacement.
			bs = getModelType().getBytes("US-ASCII");
			writeIntLittleEndian(dos, bs.length);
			dos.write(bs);

			bs = getSystemVersion().getBytes("US-ASCII");
			writeIntLittleEndian(dos, bs.length);
			dos.write(bs);

			dos.writeByte(getNetworkState());

			bs = getPublisherID().getBytes("US-ASCII");
			writeIntLittleEndian(dos, bs.length);
			dos.write(bs);

			bs = getMachineUniqueID().getBytes("US-ASCII");
			writeIntLittleEndian(dos, bs.length);
			dos.write(bs);

			bs = getKeyWord().getBytes("US-ASCII");
			writeIntLittleEndian(dos, bs.length);
			dos.write(bs);

			dos.flush();
		} catch (IOException ex) {
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ex) {
				}
			}
		}

		return bos.toByteArray();
	}

	final public int getAdID() {
		return adID;
	}

	final public AdOfSize getAdOfSize() {
		return adOfSize;
	}

	final public String getKeyWord() {
		if (keyWord == null) {
			keyWord = "";
		}
		return keyWord;
	}

	final public String getMachineUniqueID() {
		if (machineUniqueID == null) {
			machineUniqueID = "";
		}
		return machineUniqueID;
	}

	final public String getModelType() {
		if (modelType == null) {
			modelType = "";
		}
		return modelType;
	}

	final public byte getNetworkState() {
		return networkState;
	}

	final public String getPublisherID() {
		return publisherID;
	}

	final public String getSystemVersion() {
		if (systemVersion == null) {
			systemVersion = "";
		}
		return systemVersion;
	}

	final public void setAdID(int adID) {
		this.adID = adID;
	}

	final public void setAdOfSize(AdOfSize adOfSize) {
		this.adOfSize = adOfSize;
	}

	final public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	final public void setMachineUniqueID(String machineUniqueID) {
		this.machineUniqueID = machineUniqueID;
	}

	final public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	final public void setNetworkState(byte networkState) {
		this.networkState = networkState;
	}

	final public void setPublisherID(String publisherID) {
		this.publisherID = publisherID;
	}

	final public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

}
