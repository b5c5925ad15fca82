/*
 * Looks for a USB device with a fixed vendor and product ID when the activity starts. It wraps
 * interface zero of the first match in an HID device, connects it and sends a one-byte output
 * report. The receiver opens a matching device again when one is attached and releases it when it
 * is detached. The static fields mDevice, mDeviceConnection and mInterface hold the open
 * connection shared by createHidDevice, the receiver and releaseHidDevice, and a non-null mDevice
 * marks that a device is open.
 */
package com.selletor.hid.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.Collection;

import com.selletor.hid.HidConst;
import com.selletor.hid.HidDevice;

/*****************************************/
// Activity that enumerates USB devices and opens the cash drawer
/*****************************************/
public class UsbEnumeration extends Activity {

	private static final String TAG = "USBAndroid";

	private TextView				mLog;

	// USB manager, device, connection and interface state
	protected static UsbManager	 	mManager;
	private static UsbDevice 		mDevice;
	private static UsbDeviceConnection 	mDeviceConnection;
	public static final int INTERFACE_ZERO = 0;
	protected static UsbInterface 	mInterface;

	// message identifiers
	private static final int MESSAGE_LOG = 1;

	private static final int MESSAGE_DEVICE_ONLINE = 2;

	/**
	 * Compared as a plain int with UsbDevice.getVendorId(); 3942 is 0xF66, the hex form the log
	 * lines print.
	 */
	private int mVendorId = 3942;//'F66'
	private int mProductId = HidDeviceManager.POSPRINTER_PID;

	HidDevice hidDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		hidDevice = null;

		mLog = new TextView(this);

		mLog.setText("USB Enumeration...\n");
		setContentView(mLog);

		Log.d(TAG, "USB Enumeration...\n");

		try {


			hidDevice = createHidDevice(mVendorId, mProductId);

			if(hidDevice == null) {
				getTextView().append("No Cash Drawer found");
				Log.d(TAG, "No Cash Drawer found");
			} else {

				hidDevice.connect();

				// A one-byte payload sent as an output report without a report ID, with its length
				// narrowed to short as setReport takes it.
				byte [] cmd = {1};
				hidDevice.setReport(HidConst.HID_REPORT_TYPE_OUTPUT, HidConst.HID_REPORT_ID_UNUSED, (short)cmd.length, cmd);
				getTextView().append("openDrawer cmd sent!");
				Log.d(TAG, "openDrawer cmd sent!");

			}

		} catch (Exception e) {
			// The exception text goes to the on-screen log, and the receiver below is still
			// registered afterwards.
			getTextView().append("Exception" + e.toString());
		}

		// Registered whether or not a drawer was found, so one plugged in later is picked up by
		// mUsbReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
	}


	public HidDevice createHidDevice(int vendorId, int productId) throws Exception {

		mManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		// An empty device list returns null at once, and onCreate then reports that no cash drawer
		// was found.
		if(mManager.getDeviceList().size() == 0) {

			getTextView().append("No devices found\n");
			Log.d(TAG, "No devices found\n");
			return null;

		}

		Collection<UsbDevice> deviceList = mManager.getDeviceList().values();

		for (UsbDevice device : deviceList) {

			int idVendor = device.getVendorId();
			int idProduct = device.getProductId();

			// Integer.toHexString gives lower-case digits without a prefix, so 3942 is logged as
			// 0xf66.
			String idVendorString = "0x" + Integer.toHexString(idVendor);
			String idProductString = "0x" + Integer.toHexString(idProduct);
			String idString = "<" + idVendorString + "," + idProductString + ">";

			getTextView().append("createHidDevices() for UsbDevice " + idString);

			UsbInterface usbInterface = null;

			if(device.getVendorId() == vendorId && device.getProductId() == productId) {

				usbInterface = device.getInterface(INTERFACE_ZERO);

				if(usbInterface == null) {

					getTextView().append("usbInterface equals to null");
					Log.d(TAG, "usbInterface equals to null");

				} else {

					// Returns on the first device matching both IDs, so later matches are never
					// visited. The connection from openDevice is handed to the new device object,
					// and kept here to be released when the device is detached.
					mDevice = device;
					mInterface = usbInterface;
					mDeviceConnection = mManager.openDevice(device);
					return new HidAndroidDevice(usbInterface, mDeviceConnection, device);

				}

			} else {

				String devStr = "ignoring device [vendorId: " + device.getVendorId() + "productId"
						+ device.getProductId() + " ]";
				getTextView().append(devStr);
				Log.d(TAG, devStr);

			}

		} 

		// Reached when no device matches both IDs, or when the match has no interface zero.
		return null;

	}


	public TextView getTextView() {
		return mLog;
	}


	@Override
	public void onDestroy() {
		// The receiver and the drawer's connection go with the activity.
		unregisterReceiver(mUsbReceiver);
		if(mDevice != null) {
			releaseHidDevice();
		}
		super.onDestroy();
	}
	
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				try {
					// Only an attached cash drawer is opened, and only while none is connected, so
					// the current hidDevice and its connection are not replaced.
					if(mDevice == null && device.getVendorId() == mVendorId && device.getProductId() == mProductId) {
						hidDevice = createHidDevice(device.getVendorId(), device.getProductId());
						hidDevice.connect();
					}
				} catch (Exception e) {
					getTextView().append("Exception" + e.toString());
				}

			} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String deviceName = device.getDeviceName();

				// Matched by device name, so detaching any other USB device leaves the drawer
				// connected.
				if(mDevice != null && mDevice.getDeviceName().equals(deviceName)) {
					releaseHidDevice();
				}
			}
		}

	};


	/**
	 * Releases the claimed interface before closing the connection, then clears mDevice so the
	 * attach branch can open a drawer again.
	 */
	private void releaseHidDevice() {

		if(mDeviceConnection != null) {
			if(mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
		}
		// Runs even when no connection was stored, and is reached only while mDevice was set,
		// which happens together with creating hidDevice.
		hidDevice.disconnect();

	}


}
