package com.selletor.tgcsapi;

/**
 * Error raised by the device API or its driver, with its UnifiedPOS error code.
 */
public class TGCSMPOSException extends Exception {
	/**
	 * UnifiedPOS error codes. Callers compare getErrorCode against these.
	 */
	public static final int POS_E_CLOSED = 101;
	public static final int POS_E_CLAIMED = 102;
	public static final int POS_E_NOTCLAIMED = 103;
	public static final int POS_E_DISABLED = 105;
	public static final int POS_E_ILLEGAL = 106;

	private int errorCode;

	public TGCSMPOSException(int errorCode, int errorCodeExtended, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
