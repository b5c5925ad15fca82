package com.selletor.tgcsapi;

/**
 * Input data is available from the device.
 */
public class POSDataEvent extends POSEvent {
	/**
	 * Carries only its source, with no data attached.
	 */
	public POSDataEvent(Object source) {
		super(source);
	}
}
