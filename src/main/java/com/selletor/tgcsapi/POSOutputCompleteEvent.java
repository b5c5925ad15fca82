/*
 * Carries the output id, so a listener can match each completion to the output call that was
 * queued.
 */
package com.selletor.tgcsapi;

/**
 * An asynchronous output has completed.
 */
public class POSOutputCompleteEvent extends POSEvent {
	private int outputID;

	public POSOutputCompleteEvent(Object source, int outputID) {
		super(source);
		this.outputID = outputID;
	}

	public int getOutputID() {
		return outputID;
	}
}
