/*
 * Tests that IOUSBCommunicationHid sends submitted bytes as a HID report to the printer that
 * HidDeviceManager found. submit returns 0 on success and -1 when there is no printer or the
 * printer refuses the report. The manager singleton is cleared first, so no device from an earlier
 * test is reused.
 */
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

		// no printer yet: the submit fails; one attached later is found
		IOUSBCommunication io = IOUSBCommunicationHid.getInstance();
		assertEquals(-1, io.submit(new byte[] {0x1b, 0x40}, 5000));
		UsbStandIn printer = UsbStandIn.attach(HidDeviceManager.POSPRINTER_PID, true);
		assertEquals(0, io.submit(new byte[] {0x1b, 0x40}, 5000));
		// Sent as a type 2, id 0 report on interface 1, carrying all the submitted bytes.
		assertEquals("[control(0x21, 0x09, 0x0200, 1) 1b 40]", printer.sent().toString());

		// a report that the printer does not take fails the submit
		printer.takesData = false;
		assertEquals(-1, io.submit(new byte[] {0x0a}, 5000));
		// Disconnects the device the manager holds, so its connection does not outlive the test.
		HidDeviceManager.getInstance().getHidDevice(HidDeviceManager.POSPRINTER_PID).disconnect();
	}
}
