package com.selletor.hid.android;

/* Interface para manejo del listener cuando el USB recibe datos */
interface UsbDataListener {
	/**
	 * Called with the bytes of one received data event.
	 */
	public void usbDataEventOcurred(byte[] eventData);	
}
