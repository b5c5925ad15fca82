package com.selletor.tgcsapi;

import com.selletor.hid.HidConst;
import com.selletor.hid.HidException;
import com.selletor.hid.android.HidAndroidDevice;
import com.selletor.hid.android.HidDeviceManager;

public class IOUSBCommunicationHid extends IOUSBCommunication {
	private HidAndroidDevice hidAndroidDevice = null;

    /**
     * The device is looked up when the singleton is first used, and again on each submit, so a
     * printer attached later is found.
     */
    private IOUSBCommunicationHid() {
    	HidDeviceManager.getInstance().setContext(AppContext.getContext());
    	HidDeviceManager.getInstance().init();
    	hidAndroidDevice = HidDeviceManager.getInstance().getHidDevice(HidDeviceManager.POSPRINTER_PID);
    }
    
    public static class SingletonHolder {
        public static IOUSBCommunicationHid singleton = new IOUSBCommunicationHid();
    }
    
    public static IOUSBCommunication getInstance() {
        return SingletonHolder.singleton;
    }

    /**
     * Sends data as an output report (type 2, no report ID); the device is connected on first use.
     * Returns 0, or -1 when no printer is attached or the report fails.
     */
    @Override
    public int submit(byte[] data, int timeoutMilliSeconds) {
    	try {
			hidAndroidDevice = HidDeviceManager.getInstance().getHidDevice(HidDeviceManager.POSPRINTER_PID);
			if (hidAndroidDevice == null) {
				return -1;
			}
			hidAndroidDevice.connect();
			hidAndroidDevice.setReport(HidConst.HID_REPORT_TYPE_OUTPUT, HidConst.HID_REPORT_ID_UNUSED, (short)data.length, data);
		} catch (HidException e) {
			return -1;
		}
		return 0;
    }
}
