package com.selletor.hid;

import java.util.EventListener;

/**
 * This is a Listeners interface for receiving Reports and Errors.<BR>
 * Applications should implement necessary methods of this interface
 * to handle Reports and Errors as well as Disconnections of HID devices.
 * When the event occurs the HID implementation environment
 * calls these methods to notify the application of the event.
 * <P>
 * <P>
 * @see ReportEvent
 * @see HidExceptionEvent
 * @see DisconnectEvent
 */
public interface HidListener extends EventListener {
	/**
	 * Called when input report is received.
	 * @param rep ReportEvent
	 */
	public void reportEventOccurred(ReportEvent rep);
	/**
	 * Called when a HidException occurs.
	 * @param hee HidExceptionEvent
	 */
	public void hidExceptionEventOccurred(HidExceptionEvent hee);
	/**
	 * Called when a HID device is disconnected.
	 * @param de DisconnectEvent
	 */
	public void hidDeviceDisconnected(DisconnectEvent de);
}
