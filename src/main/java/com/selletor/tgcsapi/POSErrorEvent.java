package com.selletor.tgcsapi;

/**
 * An error occurred; the response (11 retry, 12 flush, 13 continue) tells the async queue what to do.
 */
public class POSErrorEvent extends POSEvent {
	private int errorLocus;
	private int errorResponse;

	/**
	 * Locus and response are fixed here. This class has no setter.
	 */
	public POSErrorEvent(Object source, int errorLocus, int errorResponse) {
		super(source);
		this.errorLocus = errorLocus;
		this.errorResponse = errorResponse;
	}

	public int getErrorLocus() {
		return errorLocus;
	}

	public int getErrorResponse() {
		return errorResponse;
	}
}
