/*
 * Lists the calls a HID device offers. After connect, these are HID class requests for reports,
 * idle, protocol and descriptors, plus setConfiguration and bulk writes, each of which can throw
 * HidException. Input reports go to the HidListeners that are added, and disconnect ends the
 * connection.
 */
package com.selletor.hid;

/**
 * A HID device: class requests, bulk writes and listeners for its input reports.
 */
public interface HidDevice {
	public void connect() throws HidException;
	public void disconnect();

	/**
	 * In HidAndroidDevice reportLength bounds the bytes sent: length 2 with a 4-byte array sends
	 * only the first two.
	 */
	public void setReport(byte reportType, byte reportID, short reportLength, byte[] report) throws HidException;
	public byte getIdle(byte reportID) throws HidException;
	public void setIdle(byte reportID, byte duration) throws HidException;
	public byte getProtocol() throws HidException;
	/**
	 * HidAndroidDevice throws IllegalArgumentException for protocol 2.
	 */
	public void setProtocol(byte protocol) throws HidException, IllegalArgumentException;
	public byte[] getDescriptor(byte descriptorType, byte descriptorIndex) throws HidException;
	public void setDescriptor(byte descriptorType, byte descriptorIndex, short descriptorLength, byte[] descriptor) throws HidException;
	public void setConfiguration(byte configuration) throws HidException;
	public int bulkTransferWrite(byte[] src, int timeoutMillis) throws HidException;

	public void async(HidAsync hidAsync);
	public void addHidListener(HidListener listener);
	public void removeHidListener(HidListener listener);
	public HidDevice getSynchronizedHidDevice();
	public HidDevice getUnsynchronizedHidDevice();
	public int getUsage();
	public void setUsage(int s);
}
