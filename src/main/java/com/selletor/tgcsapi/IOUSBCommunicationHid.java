package com.selletor.tgcsapi;

import com.selletor.hid.HidException;
import com.selletor.hid.android.HidAndroidDevice;
import com.selletor.hid.android.HidDeviceManager;

public class IOUSBCommunicationHid extends IOUSBCommunication {
	private HidAndroidDevice hidAndroidDevice = null;

    /**
     * The device is looked up once when the singleton is first used; if none is found, submit
     * fails on a null device.
     */
    private IOUSBCommunicationHid() {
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
     * This takes a short, so it overloads rather than overrides the base submit(byte[], int);
     * calls through IOUSBCommunication reach the base version returning 0.
     */
    public void submit(byte[] data, short timeoutMilliSeconds) {
    	try {
			// HidException is dropped, so a failed report is not signalled to the caller.
			hidAndroidDevice.setReport((byte)2, (byte)0x00, (short)timeoutMilliSeconds, data);
		} catch (HidException e) {
		}
    }
}
