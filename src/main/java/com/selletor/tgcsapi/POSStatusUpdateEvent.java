package com.selletor.tgcsapi;

/**
 * The device reports a change of status.
 */
public class POSStatusUpdateEvent extends POSEvent {
	private int status;

	public POSStatusUpdateEvent(Object source, int status) {
		super(source);
		// Any int is accepted without a range check.
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
