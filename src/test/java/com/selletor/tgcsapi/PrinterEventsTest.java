/*
 * Checks how a printer hands the events given to its handleEvent on to its listeners. A Recorder
 * turns each callback into a short string, so order and content compare as a plain list. The
 * events are built and dispatched by the test itself, not by the driver's shadow.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterEventsTest extends PrinterTestBase {

	/**
	 * Each handler appends one tag, with the status, output id or error response where the event
	 * has one. A wrong handler or a swapped order then shows up as a list mismatch.
	 */
	static class Recorder implements POSEventHandler {
		final List<String> events = new ArrayList<String>();

		public void handleDataEvent(POSDataEvent event) {
			events.add("data");
		}

		public void handleErrorEvent(POSErrorEvent event) {
			events.add("error " + event.getErrorResponse());
		}

		public void handleStatusUpdateEvent(POSStatusUpdateEvent event) {
			events.add("status " + event.getStatus());
		}

		public void handleOutputCompleteEvent(POSOutputCompleteEvent event) {
			events.add("complete " + event.getOutputID());
		}

		public void handleEvent(POSEvent event) {
			events.add("event");
		}
	}

	@Test
	public void listenersGetTheEventsOfTheirOwnDevice() throws Exception {
		TGCSMPOS4610Printer first = new TGCSMPOS4610Printer();
		Recorder beforeOpen = new Recorder();
		first.addPOSEventListener(beforeOpen);
		first.open("PRINTER");
		TGCSMPOS4610Printer second = new TGCSMPOS4610Printer();
		second.open("SLIP");
		Recorder afterOpen = new Recorder();
		second.addPOSEventListener(afterOpen);

		// Events reach a listener whether it was added before or after open, and only the
		// listeners of the printer they are dispatched to get them. For the error event,
		// getErrorResponse gives 13, its second number.
		first.handleEvent(new POSStatusUpdateEvent(first, 2001));
		first.handleEvent(new POSOutputCompleteEvent(first, 7));
		second.handleEvent(new POSErrorEvent(second, 2, 13));
		second.handleEvent(new POSEvent(second));

		assertEquals(Arrays.asList("status 2001", "complete 7"), beforeOpen.events);
		assertEquals(Arrays.asList("error 13", "event"), afterOpen.events);

		// Once removed, a listener gets nothing more, so its list stays at the two events above.
		second.removePOSEventListener(afterOpen);
		second.handleEvent(new POSStatusUpdateEvent(second, 2001));
		assertEquals(2, afterOpen.events.size());
	}

	@Test
	public void printersDropDataEventsAndStatusZeroAndOne() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		Recorder recorder = new Recorder();
		printer.addPOSEventListener(recorder);
		printer.handleEvent(new POSDataEvent(printer));
		printer.handleEvent(new POSStatusUpdateEvent(printer, 0));
		printer.handleEvent(new POSStatusUpdateEvent(printer, 1));
		printer.handleEvent(new POSStatusUpdateEvent(printer, 2));

		assertEquals(Arrays.asList("status 2"), recorder.events);
	}
}
