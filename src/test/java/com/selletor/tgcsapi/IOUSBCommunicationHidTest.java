package com.selletor.tgcsapi;

import static org.junit.Assert.assertEquals;

import com.selletor.hid.android.HidDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class IOUSBCommunicationHidTest {

	@Test
	public void submitSendsAReportToThePrinterThatHidDeviceManagerFound() throws Exception {
		ReflectionHelpers.setStaticField(HidDeviceManager.class, "hidDeviceManager", null);
		AppContext.setContext(RuntimeEnvironment.getApplication());
		UsbStandIn printer = UsbStandIn.plug(HidDeviceManager.POSPRINTER_PID, true);

		IOUSBCommunication io = IOUSBCommunicationHid.getInstance();
		io.submit(new byte[] {0x1b, 0x40}, 5000);
		assertEquals("[control(0x21, 0x09, 0x0200, 1) 1b 40]", printer.sent().toString());
		HidDeviceManager.getInstance().getHidDevice(HidDeviceManager.POSPRINTER_PID).disconnect();
	}
}
