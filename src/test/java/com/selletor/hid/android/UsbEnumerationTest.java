package com.selletor.hid.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbEnumerationTest {

	@Test
	public void findsTheDrawerSendsTheOpenCommandAndReleasesItWhenDetached() {
		UsbStandIn drawer = UsbStandIn.plug(17717, true);
		UsbEnumeration activity = Robolectric.buildActivity(UsbEnumeration.class).setup().get();

		assertTrue(activity.getTextView().getText().toString().endsWith("openDrawer cmd sent!"));
		assertEquals("[control(0x21, 0x09, 0x0200, 0) 01]", drawer.sent().toString());
		assertTrue(((HidAndroidDevice) activity.hidDevice).isConnected());

		drawer.detach();
		assertEquals(0, drawer.openConnections);
		assertFalse(((HidAndroidDevice) activity.hidDevice).isConnected());
	}

	@Test
	public void noDeviceIsShownAndADrawerAttachedLaterIsConnected() {
		UsbEnumeration activity = Robolectric.buildActivity(UsbEnumeration.class).setup().get();
		assertEquals("USB Enumeration...\nNo devices found\nNo Cash Drawer found", activity.getTextView().getText().toString());
		assertNull(activity.hidDevice);

		UsbStandIn drawer = UsbStandIn.attach(17717, true);
		assertTrue(((HidAndroidDevice) activity.hidDevice).isConnected());
		drawer.detach();
		assertFalse(((HidAndroidDevice) activity.hidDevice).isConnected());
	}
}
