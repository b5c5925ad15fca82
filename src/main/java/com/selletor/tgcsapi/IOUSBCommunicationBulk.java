package com.selletor.tgcsapi;

import android.content.Context;
import android.util.Log;

import com.selletor.hid.android.BulkTransferBridge;

public class IOUSBCommunicationBulk extends IOUSBCommunication  {

	BulkTransferBridge bulk;
	int referenceId = 0;
	int flag = 0;


	/**
	 * This has a void return type, so it is an ordinary method and not a constructor; bulk is only
	 * created if it is called explicitly.
	 */
	public void IOUSBCommunicationBulk(Object ActivityContext) {
		try
			{
			Context contexto;
				contexto = (Context) ActivityContext;

				// A failed cast or bridge construction is swallowed, which leaves bulk null.
				bulk = new BulkTransferBridge(contexto, 17717, 3942);
			}
		catch(Exception e)
				{
				}
	}

	public static class SingletonHolder {
		public static IOUSBCommunicationBulk singleton = new IOUSBCommunicationBulk();
	}

	public static IOUSBCommunication getInstance() {
		return SingletonHolder.singleton;
	}

	public void setReferenceId (int refId) {
		referenceId = refId;
	}

	public int getReferenceId() {
		return referenceId;
	}

	/**
	 * The timeout argument doubles as a command: 5 opens and writes until a read succeeds, 7
	 * closes, anything else writes once.
	 */
	public int submit(byte[] data, int timeoutMilliSeconds) {
		try {
			if (data != null )
			{
				boolean readSuccess = false;
				String traceMsg2 = "read = ";
				// 5 opens the device and writes until a response is read, 7 closes the device
				while (true) {
					if (timeoutMilliSeconds == 5) {
						bulk.OpenDevice(); // open device
						// Never exits until ReadResponse returns true; a device that never answers
						// keeps this loop running.
						while (true)
						{
							Log.d("TRACE ReferenceId Write...", "->" + referenceId);

							bulk.WriteData(data, timeoutMilliSeconds, getReferenceId());
							readSuccess = bulk.ReadResponse(getReferenceId());
							if (readSuccess) break;
						}//while
					}//if

					if (timeoutMilliSeconds == 7) {
						Log.d("TRACE Close()...", "->" + referenceId);
						bulk.CloseTheDevice(); // close device
						// After closing, bulk is null, so later submits throw
						// NullPointerException, which the catch below only prints.
						bulk = null;
					} else if (timeoutMilliSeconds != 5) {
						Log.d("TRACE ReferenceId Write...", "->" + referenceId);
						bulk.WriteData(data, timeoutMilliSeconds, getReferenceId());
					}
					break;
				}//while
				// The trace string is built but never logged or returned.
				traceMsg2 += Integer.toString(data.length) + ","; 
				traceMsg2 += toFormatedHexString(data) + " TRACE)";
				} //if data != null
		} //try
		catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns 0, whether or not the transfer succeeded.
		return 0;
	}

	/**
	 * Example: bytes {0x01, 0x1F} give "[2]1 1f "; a negative byte prints as eight hex digits from
	 * sign extension.
	 */
	public static String toFormatedHexString(byte[] byteArray)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(byteArray.length);
		sb.append("]");
		for (int i = 0; i < byteArray.length; i++) {
			sb.append(Integer.toHexString(byteArray[i]) + " ");
		}
		return sb.toString();
	}
}
