/*
 * Tests IOUSBCommunicationBulk, which sends submitted bytes to the printer as bulk writes and
 * hands what it reads to ShadowBulkTransferBridge under reference id 3. The second argument of
 * submit decides what follows. With 5 it writes and buffers the packet read back. With 0 it writes
 * and starts a reader that passes status bytes and packets on. After 7, a later packet is not
 * buffered. A submit with no device, or an open that never gets an answer, returns -1.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import driverstub.ShadowBulkTransferBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import usbstub.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
public class IOUSBCommunicationBulkTest {
	IOUSBCommunicationBulk io;

	/** As the driver does, with a new instance as a new process has: getInstance, then submit. */
	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		ShadowBulkTransferBridge.reset();
		// Replacing the held singleton drops any reader or connection left by an earlier test.
		IOUSBCommunicationBulk.SingletonHolder.singleton = new IOUSBCommunicationBulk();
		io = (IOUSBCommunicationBulk) IOUSBCommunicationBulk.getInstance();
		// Id under which the bridge stores this instance's data.
		io.setReferenceId(3);
	}

	/** Shorter than the endpoint's 64-byte max packet size: only these bytes reach the driver. */
	static byte[] packet(int first) {
		// Holds 28 bytes counting up from first, so packet(100) holds 100 to 127.
		byte[] packet = new byte[28];
		for (int i = 0; i < packet.length; i++) {
			packet[i] = (byte) (first + i);
		}
		return packet;
	}

	List<String> bulkOut(UsbStandIn printer) {
		List<String> out = new java.util.ArrayList<String>();
		for (UsbStandIn.Transfer transfer : printer.sent()) {
			out.add(transfer.toString());
		}
		return out;
	}

	@Test
	public void openWriteReadBackAndClose() throws Exception {
		UsbStandIn printer = UsbStandIn.plug(17717, true);
		printer.answer(UsbStandIn.BULK_IN, packet(0));
		// The three bytes go out as one bulk write, and the packet answered beforehand is read
		// back and buffered.
		assertEquals(0, io.submit(new byte[] {0x10, 0x04, 0x01}, 5));
		assertEquals(Arrays.asList("bulk(0x03) 10 04 01"), bulkOut(printer));
		assertArrayEquals(packet(0), ShadowBulkTransferBridge.bufferedData(3).get(0));

		// a plain write starts the reader, which hands the status bytes 8 to 23 and the packet on
		io.submit(new byte[] {0x1b, 0x40}, 0);
		// Answered after the submit, so only a reader that is still running can pick it up.
		printer.answer(UsbStandIn.BULK_IN, packet(100));
		// Polls up to 500 times at 10 ms, about 5 seconds, for the reader's status data.
		for (int i = 0; i < 500 && ShadowBulkTransferBridge.statusData(3).isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Status is bytes 8 to 23 of the packet, 16 bytes: for packet(100), the values 108 to 123.
		assertArrayEquals(Arrays.copyOfRange(packet(100), 8, 24), ShadowBulkTransferBridge.statusData(3).get(0));
		assertArrayEquals(packet(100), ShadowBulkTransferBridge.bufferedData(3).get(1));

		// After the submit with 7, a packet answered later is not buffered, so the count stays at
		// 2.
		io.submit(new byte[] {0}, 7);
		Thread.sleep(50);
		printer.answer(UsbStandIn.BULK_IN, packet(50));
		Thread.sleep(200);
		assertEquals(2, ShadowBulkTransferBridge.bufferedData(3).size());
		// The write of the 0 submit is recorded second.
		assertEquals("bulk(0x03) 1b 40", bulkOut(printer).get(1));
	}

	@Test
	public void aDeviceThatIsNotPluggedFailsTheWrite() {
		// With no device plugged the submit returns -1 and buffers nothing.
		assertEquals(-1, io.submit(new byte[] {0x1b, 0x40}, 0));
		assertTrue(ShadowBulkTransferBridge.bufferedData(3).isEmpty());
	}

	@Test
	public void anOpenThatGetsNoAnswerFailsAfterItsTriesAndLeavesNoConnectionOpen() throws Exception {
		UsbStandIn printer = UsbStandIn.plug(17717, true);
		final int[] result = {0};
		// Runs on its own thread with a 20 second bound, because the open keeps trying while no
		// answer comes.
		Thread open = new Thread(() -> result[0] = io.submit(new byte[] {0x10, 0x04, 0x01}, 5));
		open.start();
		open.join(20000);
		assertFalse(open.isAlive());
		assertEquals(-1, result[0]);
		// All tries together sent 15 transfers before failing, and every connection opened was
		// closed again.
		assertEquals(15, printer.sent().size());
		assertEquals(0, printer.openConnections);
	}

	@Test
	public void aDeviceUnpluggedWhileTheReaderRunsLeavesTheBridgeFree() throws Exception {
		UsbStandIn printer = UsbStandIn.plug(17717, true);
		printer.answer(UsbStandIn.BULK_IN, packet(0));
		assertEquals(0, io.submit(new byte[] {0x10, 0x04, 0x01}, 5));
		assertEquals(0, io.submit(new byte[] {0x1b, 0x40}, 0));
		// Detached while the reader runs; the bridge's poll must then return within a second
		// rather than wait on the reader, and a later submit must not hang.
		printer.detach();
		Thread.sleep(300);
		long start = System.nanoTime();
		io.bulk.IsThereAnyReceivedData();
		assertTrue((System.nanoTime() - start) / 1000000 < 1000);
		io.submit(new byte[] {0}, 7);
	}
}
