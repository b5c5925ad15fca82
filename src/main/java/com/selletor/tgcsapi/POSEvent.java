package com.selletor.tgcsapi;

import java.util.EventObject;

/**
 * An event the driver hands to TGCSMPOSDevice.handleEvent; the source is the device.
 */
public class POSEvent extends EventObject {
	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public POSEvent(Object source) {
		super(source);
	}
}
