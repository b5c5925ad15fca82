/*
 * Base USB transport; submit returns 0 and getInstance returns null unless overridden.
 */
package com.selletor.tgcsapi;

public abstract class IOUSBCommunication {

	 public int submit(byte[] data, int timeoutMilliSeconds) { return 0; };

	 public static IOUSBCommunication getInstance() {
		 return null;
	 }
}
