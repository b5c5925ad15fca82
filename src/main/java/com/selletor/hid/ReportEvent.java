package com.selletor.hid;

import java.util.EventObject;

/**
 * Event passed to "reportEventOccurred()" of HidListener: the bytes of one input report.
 */
public class ReportEvent extends EventObject {
	private byte[] report;

	public ReportEvent(Object source, byte[] report) {
		super(source);
		// Held as passed. getReport returns this same array.
		this.report = report;
	}

	public byte[] getReport() {
		return report;
	}
}
