package com.selletor.tgcsapi;

import android.content.Context;
import android.util.Log;

import com.selletor.hid.android.BulkTransferBridge;
import com.selletor.hid.android.HidDeviceManager;

public class IOUSBCommunicationBulk extends IOUSBCommunication  {

	BulkTransferBridge bulk;
	int referenceId = 0;
	int flag = 0;


	/**
	 * This has a void return type, so it is an ordinary method and not a constructor; submit calls
	 * it with AppContext's context whenever bulk is null.
	 */
	public void IOUSBCommunicationBulk(Object ActivityContext) {
		try
			{
				// A failed cast or bridge construction is swallowed, which leaves bulk null.
				bulk = new BulkTransferBridge((Context) ActivityContext, HidDeviceManager.POSPRINTER_PID, 3942);
			}
		catch(Exception e)
				{
				e.printStackTrace();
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
	 * closes, anything else writes once. Returns 0, or -1 when the open gets no answer, the write
	 * fails or an exception is thrown.
	 */
	public int submit(byte[] data, int timeoutMilliSeconds) {
		int result = 0;
		try {
			if (bulk == null) {
				IOUSBCommunicationBulk(AppContext.getContext());
			}
			if (data != null )
			{
				boolean readSuccess = false;
				// 5 opens the device and writes until a response is read, 7 closes the device
				while (true) {
					if (timeoutMilliSeconds == 5) {
						bulk.OpenDevice(); // open device
						// Ends when ReadResponse returns true, or after 15 tries without an answer,
						// which fail the open.
						int attempts = 15;
						while (true)
						{
							Log.d("TRACE ReferenceId Write...", "->" + referenceId);

							bulk.WriteData(data, timeoutMilliSeconds, getReferenceId());
							readSuccess = bulk.ReadResponse(getReferenceId());
							if (readSuccess || --attempts == 0) break;
						}//while
						if (!readSuccess) result = -1;
					}//if

					if (timeoutMilliSeconds == 7) {
						Log.d("TRACE Close()...", "->" + referenceId);
						bulk.CloseTheDevice(); // close device
						// After closing, bulk is null, so the next submit makes a new bridge.
						bulk = null;
					} else if (timeoutMilliSeconds != 5) {
						Log.d("TRACE ReferenceId Write...", "->" + referenceId);
						if (!bulk.WriteData(data, timeoutMilliSeconds, getReferenceId())) result = -1;
					}
					break;
				}//while
				} //if data != null
		} //try
		catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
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
