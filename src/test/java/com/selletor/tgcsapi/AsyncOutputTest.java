/*
 * Tests the printer's async output against the driver calls recorded through PrinterTestBase. The
 * Listener blocks the worker in its first error or completion event until the test counts down
 * release, so outputs can be queued, failed or cleared while the worker is held. Each test ends
 * with directIO, which appears last in the recorded calls, before reading the calls and the
 * completed ids.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AsyncOutputTest extends PrinterTestBase {

	/** Records the output ids completed and holds the worker in its first event until released. */
	static class Listener implements POSEventHandler {
		/**
		 * Synchronized because completions are added on the worker thread while the test thread
		 * reads.
		 */
		final List<Integer> completed = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * Count of one: the first hold blocks, and every later hold passes at once.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		void hold() {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		public void handleDataEvent(POSDataEvent event) {
		}

		public void handleErrorEvent(POSErrorEvent event) {
			hold();
		}

		public void handleStatusUpdateEvent(POSStatusUpdateEvent event) {
		}

		public void handleOutputCompleteEvent(POSOutputCompleteEvent event) {
			hold();
			completed.add(event.getOutputID());
		}

		public void handleEvent(POSEvent event) {
		}
	}

	TGCSMPOS4610Printer printer;
	Listener listener = new Listener();

	void openInAsyncMode() throws TGCSMPOSException {
		printer = enabledPrinter();
		printer.addPOSEventListener(listener);
		printer.setAsyncMode(true);
	}

	@Test
	public void asyncOutputIsQueuedAndCompletesWithItsOutputIDs() throws Exception {
		openInAsyncMode();
		printer.printNormal(RECEIPT, "a");
		printer.cutPaper(100);
		// Two outputs were queued, so the last output id is 2; their completions wait on the held
		// listener.
		assertEquals(2, printer.getOutputID());
		listener.release.countDown();
		printer.directIO(1, 0, null);

		// Ids 1 and 2 complete in queue order.
		assertEquals(Arrays.asList("printNormal[2]", "cutPaper[100]", "directIO[1, 0]"), calls(printer));
		assertEquals(Arrays.asList(1, 2), listener.completed);

		// close ends async mode and clears asyncMgr.
		printer.close();
		assertNull(printer.asyncMgr);
	}

	/**
	 * Opens a new printer with a new Listener, makes the driver fail the first output with the
	 * given error response, queues the lines and returns the calls the driver recorded.
	 */
	List<String> failFirstOf(int errorResponse, String... lines) throws Exception {
		listener = new Listener();
		openInAsyncMode();
		ShadowTGCSMPOSDevice.failNextOutput(errorResponse);
		for (String line : lines) {
			printer.printNormal(RECEIPT, line);
		}
		listener.release.countDown();
		printer.directIO(1, 0, null);
		return calls(printer);
	}

	@Test
	public void errorResponseRetriesFlushesOrContinues() throws Exception {
		// Only calls that succeed appear: retry (11) yields the second try of a and then b,
		// continue (13) gives only b, and flush (12) prints none of a, b and c.
		assertEquals(Arrays.asList("printNormal[2]", "printNormal[2]", "directIO[1, 0]"), failFirstOf(11, "a", "b"));
		assertEquals(Arrays.asList("printNormal[2]", "directIO[1, 0]"), failFirstOf(13, "a", "b"));
		// a flush on the output locus leaves the input alone, and the next output completes with its own id
		assertEquals(Arrays.asList("directIO[1, 0]"), failFirstOf(12, "a", "b", "c"));
		// After the flush, d completes with id 4: ids 1 to 3 went to a, b and c, although none
		// printed.
		printer.printNormal(RECEIPT, "d");
		printer.directIO(1, 0, null);
		assertEquals(Arrays.asList(4), listener.completed);
	}

	@Test
	public void asyncOutputAfterReleaseAndANewClaimRuns() throws Exception {
		openInAsyncMode();
		listener.release.countDown();
		// A release followed by a new claim and enable must leave async mode working, so the next
		// line completes as id 1.
		printer.release();
		printer.claim(0);
		printer.setDeviceEnabled(true);
		printer.printNormal(RECEIPT, "after reclaim");
		printer.directIO(1, 0, null);

		assertEquals(Arrays.asList("printNormal[2]", "directIO[1, 0]"), calls(printer));
		assertEquals(Arrays.asList(1), listener.completed);
	}

	@Test
	public void clearOutputDropsTheQueuedOutput() throws Exception {
		openInAsyncMode();
		printer.printNormal(RECEIPT, "a");
		printer.printNormal(RECEIPT, "b");
		printer.printNormal(RECEIPT, "c");
		// Waits until the driver has received the first line, whose completion then blocks in the
		// held listener, so b and c are still queued when clearOutput drops them.
		while (received(printer).isEmpty()) {
			Thread.sleep(5);
		}
		printer.clearOutput();
		listener.release.countDown();
		printer.directIO(1, 0, null);

		// Only a printed, and clearOutput is itself recorded as a call.
		assertEquals(Arrays.asList("printNormal[2]", "clearOutput[]", "directIO[1, 0]"), calls(printer));
	}
}
