/*
 * Tests the UsbEnumeration activity through Robolectric's lifecycle. With a drawer of product id
 * 17717 plugged at start, setup must connect, send one control transfer and show the confirmation
 * text. destroy must then close every connection and unregister the USB receiver. With nothing
 * plugged, the text says so, later attach events connect only the first drawer, and detach
 * disconnects it.
 */
package com.selletor.hid.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.selletor.hid.HidDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbEnumerationTest {

	@Test
	public void findsTheDrawerSendsTheOpenCommandAndReleasesItWhenDestroyed() {
		UsbStandIn drawer = UsbStandIn.plug(17717, true);
		ActivityController<UsbEnumeration> controller = Robolectric.buildActivity(UsbEnumeration.class).setup();
		UsbEnumeration activity = controller.get();

		assertTrue(activity.getTextView().getText().toString().endsWith("openDrawer cmd sent!"));
		// The single transfer is a report of type 2, id 0, carrying one byte 01, on interface 0.
		assertEquals("[control(0x21, 0x09, 0x0200, 0) 01]", drawer.sent().toString());
		assertTrue(((HidAndroidDevice) activity.hidDevice).isConnected());

		// Destroy closes the connection and unregisters the receiver, so no attach intent reaches
		// it afterwards.
		controller.destroy();
		assertEquals(0, drawer.openConnections);
		assertFalse(((HidAndroidDevice) activity.hidDevice).isConnected());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).contains(activity.mUsbReceiver));
	}

	@Test
	public void noDeviceIsShownAndOnlyADrawerAttachedLaterIsConnectedUntilDetached() {
		UsbEnumeration activity = Robolectric.buildActivity(UsbEnumeration.class).setup().get();
		assertEquals("USB Enumeration...\nNo devices found\nNo Cash Drawer found", activity.getTextView().getText().toString());
		assertNull(activity.hidDevice);

		// Another product id is ignored: there is no device and no connection is opened.
		UsbStandIn other = UsbStandIn.attach(0x1234, true);
		assertNull(activity.hidDevice);
		assertEquals(0, other.openConnections);

		UsbStandIn drawer = UsbStandIn.attach(17717, true);
		HidDevice connected = activity.hidDevice;
		assertTrue(((HidAndroidDevice) connected).isConnected());
		// a second drawer leaves the connected one in place
		UsbStandIn second = UsbStandIn.attach(17717, true);
		assertSame(connected, activity.hidDevice);
		// The second drawer is never opened.
		assertEquals(0, second.openConnections);

		// Detach disconnects the held device and closes its connection.
		drawer.detach();
		assertFalse(((HidAndroidDevice) activity.hidDevice).isConnected());
		assertEquals(0, drawer.openConnections);
	}
}
