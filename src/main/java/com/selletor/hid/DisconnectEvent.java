package com.selletor.hid;

/**
 * <HR>
 * <B><FONT SIZE="+2" color="blue">DisconnectEvent</FONT></B><BR>
 * <DL>
 *  <DT><B><FONT COLOR="red">COMMENT:</FONT></B></DT>
 *  <DD><FONT COLOR="red">Event passed to "hidDeviceDisconnected()" of HidListener.</FONT></DD>
 * </DL>
 */

public class DisconnectEvent extends HidExceptionEvent{
	/**
	 * Carries the HidException describing the disconnection, so a listener can read the cause
	 * through getHidException().
	 */
	public DisconnectEvent(Object source, HidException ex) {
		super(source,ex);
	}
}
