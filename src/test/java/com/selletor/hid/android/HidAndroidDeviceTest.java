/*
 * Tests HidAndroidDevice against a printer that UsbStandIn plugs with permission. setUp builds
 * each test's device on interface 1 and connects it, and the After step disconnects it. The
 * assertions read the last transfer that UsbStandIn recorded, as text of the setup fields followed
 * by the payload bytes. answer() queues the bytes that the next control or bulk-in read returns.
 * The tests cover HID class requests, failing and illegal calls, a bulk write that times out,
 * polls that must not wait on the reader, and the report queue, listeners and disconnect events.
 */
package com.selletor.hid.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbManager;

import com.selletor.hid.DisconnectEvent;
import com.selletor.hid.HidException;
import com.selletor.hid.HidExceptionEvent;
import com.selletor.hid.HidListener;
import com.selletor.hid.ReportEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class HidAndroidDeviceTest {

	/**
	 * Keeps every report and disconnect it is given; reports is synchronized because reports can
	 * arrive on another thread while the test thread reads the list.
	 */
	static class Recorder implements HidListener {
		final List<byte[]> reports = Collections.synchronizedList(new ArrayList<byte[]>());
		final List<DisconnectEvent> disconnects = new ArrayList<DisconnectEvent>();

		public void reportEventOccurred(ReportEvent rep) {
			reports.add(rep.getReport());
		}

		public void hidExceptionEventOccurred(HidExceptionEvent hee) {
		}

		public void hidDeviceDisconnected(DisconnectEvent de) {
			disconnects.add(de);
		}
	}

	UsbStandIn printer;
	HidAndroidDevice device;

	@Before
	public void connect() throws Exception {
		// true plugs the printer with permission granted, so openDevice below returns a
		// connection.
		printer = UsbStandIn.plug(HidDeviceManager.POSPRINTER_PID, true);
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// Built on interface 1, which is why every class request below ends with index 1.
		device = new HidAndroidDevice(printer.device.getInterface(1), usbManager.openDevice(printer.device), printer.device);
		device.connect();
	}

	@After
	public void disconnect() {
		device.disconnect();
	}

	/**
	 * Text of the most recent transfer; it throws if nothing has been sent yet.
	 */
	String lastSent() {
		List<UsbStandIn.Transfer> sent = printer.sent();
		return sent.get(sent.size() - 1).toString();
	}

	@Test
	public void classRequestsGoToTheDeviceInterface() throws Exception {
		assertTrue(device.isConnected());
		// The report type goes in the high byte of wValue and the report id in the low byte, so
		// type 2, id 0 gives 0x0200; reportLength 2 sends only 0a 0b of the four bytes.
		device.setReport((byte) 2, (byte) 0, (short) 2, new byte[] {0x0a, 0x0b, 0x0c, 0x0d});
		assertEquals("control(0x21, 0x09, 0x0200, 1) 0a 0b", lastSent());
		// Type 3, id 0x90 gives 0x0390.
		device.setReport((byte) 3, (byte) 0x90, (short) 1, new byte[] {1});
		assertEquals("control(0x21, 0x09, 0x0390, 1) 01", lastSent());

		// The next control read returns these three bytes.
		printer.answer(UsbStandIn.CONTROL, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, device.getReport((byte) 1, (byte) 0x82));
		assertEquals("control(0xa1, 0x01, 0x0182, 1)", lastSent());

		printer.answer(UsbStandIn.CONTROL, new byte[] {4});
		// getIdle returns the single byte that was answered.
		assertEquals(4, device.getIdle((byte) 0));
		assertEquals("control(0xa1, 0x02, 0x0000, 1)", lastSent());
		// setIdle puts the duration in the high byte and the report id in the low byte: duration 5
		// gives 0x0500, with no payload.
		device.setIdle((byte) 0, (byte) 5);
		assertEquals("control(0x21, 0x0a, 0x0500, 1)", lastSent());

		printer.answer(UsbStandIn.CONTROL, new byte[] {1});
		assertEquals(1, device.getProtocol());
		assertEquals("control(0xa1, 0x03, 0x0000, 1)", lastSent());
		device.setProtocol((byte) 0);
		assertEquals("control(0x21, 0x0b, 0x0000, 1)", lastSent());

		// The descriptor type 0x22 and index 0 give wValue 0x2200, under request type 0x81 rather
		// than the 0xa1 of the class reads.
		printer.answer(UsbStandIn.CONTROL, new byte[] {0x05, 0x01, 0x09, 0x06});
		assertArrayEquals(new byte[] {0x05, 0x01, 0x09, 0x06}, device.getDescriptor((byte) 0x22, (byte) 0));
		assertEquals("control(0x81, 0x06, 0x2200, 1)", lastSent());
		// Length 2 again sends only 09 08 of the three bytes.
		device.setDescriptor((byte) 0x22, (byte) 0, (short) 2, new byte[] {9, 8, 7});
		assertEquals("control(0x01, 0x07, 0x2200, 1) 09 08", lastSent());

		// a standard request to the device, not the interface
		device.setConfiguration((byte) 2);
		// Configuration 2 goes in wValue, and the index is 0 because the request addresses the
		// device.
		assertEquals("control(0x00, 0x09, 0x0002, 0)", lastSent());
	}

	@Test
	public void failedOrIllegalRequestsThrow() throws Exception {
		// No answer is queued, so the control read fails.
		try {
			device.getReport((byte) 1, (byte) 0);
			fail("a report the device does not answer");
		} catch (HidException expected) {
		}
		try {
			device.setProtocol((byte) 2);
			fail("protocol 2");
		} catch (IllegalArgumentException expected) {
		}
		// An empty write counts as a failure rather than writing zero bytes.
		try {
			device.bulkTransferWrite(new byte[0], 100);
			fail("nothing written");
		} catch (HidException expected) {
		}

		// a device that takes no data fails the write once its timeout is out
		printer.takesData = false;
		// The write runs on its own thread, so a hang fails the test after 2 seconds instead of
		// blocking the run; the array carries whatever the thread threw.
		final Throwable[] thrown = new Throwable[1];
		Thread write = new Thread(() -> {
			try {
				device.bulkTransferWrite(new byte[] {1}, 100);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		write.start();
		write.join(2000);
		boolean ended = !write.isAlive();
		// Frees a thread still stuck before the asserts, which then report the hang.
		write.interrupt();
		assertTrue(ended);
		assertTrue(thrown[0] instanceof HidException);
	}

	/**
	 * Milliseconds taken by an optional one-byte write plus one poll of the received-data queue;
	 * the 100 ms sleep first lets any background reading settle into its wait before timing
	 * starts.
	 */
	long millisToWriteAndPoll(HidAndroidDevice device, boolean write) throws Exception {
		Thread.sleep(100);
		long start = System.nanoTime();
		if (write) {
			device.bulkTransferWrite(new byte[] {0x10}, 100);
		}
		device.IsThereAnyReceivedData();
		return (System.nanoTime() - start) / 1000000;
	}

	@Test
	public void theReaderWaitingForDataOrAConnectionLetsWritesAndTheQueueThrough() throws Exception {
		// Under a second means neither the write nor the poll waited on the reader.
		assertTrue(millisToWriteAndPoll(device, true) < 1000);

		// Built with a null connection; it still connects, and its poll must return just as
		// promptly.
		HidAndroidDevice unopened = new HidAndroidDevice(printer.device.getInterface(1), null, printer.device);
		unopened.connect();
		try {
			assertTrue(millisToWriteAndPoll(unopened, false) < 1000);
		} finally {
			unopened.disconnect();
		}
	}

	@Test
	public void bulkWriteReaderQueueListenersAndDisconnect() throws Exception {
		Recorder recorder = new Recorder();
		device.addHidListener(recorder);
		// The returned count is the 2 bytes written, recorded as bulk(0x03).
		assertEquals(2, device.bulkTransferWrite(new byte[] {0x10, 0x04}, 100));
		assertEquals("bulk(0x03) 10 04", lastSent());

		// Input arrives asynchronously, so the loop polls up to 500 times at 10 ms, about 5
		// seconds, before asserting.
		printer.answer(UsbStandIn.BULK_IN, new byte[] {7, 8});
		for (int i = 0; i < 500 && !device.IsThereAnyReceivedData(); i++) {
			Thread.sleep(10);
		}
		// The queued report comes out once and the next read returns null, while the listener
		// received the same bytes.
		assertArrayEquals(new byte[] {7, 8}, device.GetReceivedDataFromQueue());
		assertArrayEquals(new byte[] {7, 8}, recorder.reports.get(0));
		assertNull(device.GetReceivedDataFromQueue());

		// Disconnect notifies the listener exactly once, and input answered afterwards is not
		// queued.
		device.disconnect();
		assertFalse(device.isConnected());
		assertEquals(1, recorder.disconnects.size());
		printer.answer(UsbStandIn.BULK_IN, new byte[] {9});
		Thread.sleep(100);
		assertFalse(device.IsThereAnyReceivedData());

		// With the listener removed, a second disconnect adds no event and does not throw.
		device.removeHidListener(recorder);
		device.disconnect();
		assertEquals(1, recorder.disconnects.size());
	}
}
