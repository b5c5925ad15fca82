package com.selletor.hid;

/**
 * Checked exception thrown by HID device operations and carried by HidExceptionEvent.
 */
public class HidException extends Exception {
	/**
	 * Keeps only a message, with no cause or code.
	 */
	public HidException(String message) {
		super(message);
	}
}
