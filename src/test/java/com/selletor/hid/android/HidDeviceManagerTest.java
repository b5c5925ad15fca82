/*
 * Tests how HidDeviceManager tracks USB devices by product id. Each test clears the singleton
 * field through reflection, so devices found earlier do not carry over, and gives the new manager
 * the application context. The first test checks init: it adds devices with permission, ignores
 * unknown product ids, and counts a device without permission as waiting until a permission
 * broadcast arrives. The second test checks that attach adds a device and detach removes it and
 * disconnects it.
 */
package com.selletor.hid.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class HidDeviceManagerTest {
	HidDeviceManager manager;

	/** The manager is a singleton: each test starts with a new one. */
	@Before
	public void newManager() {
		ReflectionHelpers.setStaticField(HidDeviceManager.class, "hidDeviceManager", null);
		manager = HidDeviceManager.getInstance();
		manager.setContext(RuntimeEnvironment.getApplication());
	}

	void answerPermission(UsbStandIn device, boolean granted) {
		// Sends the broadcast the manager waits for and idles the main looper, so it is delivered
		// before the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	int waitingPermission() {
		// Reads the manager's private count of permission requests that have no answer yet.
		return ReflectionHelpers.getField(manager, "devicesWaittingPermission");
	}

	@Test
	public void initAddsPermittedDevicesAndTheOthersWhenPermissionComes() {
		UsbStandIn.plug(HidDeviceManager.POSPRINTER_PID, true);
		UsbStandIn drawer = UsbStandIn.plug(HidDeviceManager.CASH_DRAWER_PID, false);
		// An unknown product id is not added, even with permission.
		UsbStandIn.plug(0x1234, true);
		manager.init();

		assertTrue(manager.hasHidDevice(HidDeviceManager.POSPRINTER_PID));
		assertFalse(manager.hasHidDevice(HidDeviceManager.CASH_DRAWER_PID));
		assertFalse(manager.hasHidDevice(0x1234));
		assertEquals(1, waitingPermission());

		// A denial clears the waiting count without adding the drawer.
		answerPermission(drawer, false);
		assertFalse(manager.hasHidDevice(HidDeviceManager.CASH_DRAWER_PID));
		assertEquals(0, waitingPermission());

		// Permission is granted in the UsbManager shadow first, so it agrees with the granted
		// broadcast that follows.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(drawer.device, true);
		answerPermission(drawer, true);
		assertTrue(manager.hasHidDevice(HidDeviceManager.CASH_DRAWER_PID));
	}

	@Test
	public void attachAddsTheDeviceAndDetachRemovesAndDisconnectsIt() throws Exception {
		manager.init();
		// Plugged after init, so only the attach event can add it.
		UsbStandIn printer = UsbStandIn.attach(HidDeviceManager.POSPRINTER_PID, true);
		HidAndroidDevice device = manager.getHidDevice(HidDeviceManager.POSPRINTER_PID);
		device.connect();
		HidAndroidDeviceTest.Recorder recorder = new HidAndroidDeviceTest.Recorder();
		device.addHidListener(recorder);

		// Detach must drop the device from the manager and also disconnect the live connection,
		// which notifies its listener once.
		printer.detach();
		assertFalse(manager.hasHidDevice(HidDeviceManager.POSPRINTER_PID));
		assertNull(manager.getHidDevice(HidDeviceManager.POSPRINTER_PID));
		assertFalse(device.isConnected());
		assertEquals(1, recorder.disconnects.size());
	}
}
