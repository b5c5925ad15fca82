package com.selletor.hid;

import java.util.EventObject;

/**
 * This class is the event class of HIDException.
 * <P>
 * <P>
 * @see com.selletor.hid.HidListener
 * @see DisconnectEvent
 */
public class HidExceptionEvent extends EventObject {
	/**
	 * Constructor
	 * @param source event source
	 * @param ex HidException
	 */
	public HidExceptionEvent(Object source,HidException ex) {
		// The source may not be null, because EventObject rejects it with
		// IllegalArgumentException.
		super(source);

		this.hidException = ex;
	}
	/**
	 * Acquirer of HidException
	 * @return HidException
	 */
	public HidException getHidException() {
		// May return null when the event was built without an exception.
		return this.hidException;
	}

	/** Save of HidException */
	private HidException hidException = null;
}
