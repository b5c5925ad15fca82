/*
 * Helpers shared by the printer tests: a printer taken to the enabled state, copies of what the
 * shadowed driver recorded for it, and a check that a call fails with a given error code.
 */
package com.selletor.tgcsapi;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Opens printers on the driver stand-in and reads what they received. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
	/**
	 * Station numbers passed as they stand; the station is the first recorded argument of the
	 * station calls.
	 */
	static final int RECEIPT = 2, SLIP = 4;

	static TGCSMPOS4610Printer enabledPrinter() throws TGCSMPOSException {
		TGCSMPOS4610Printer printer = new TGCSMPOS4610Printer();
		printer.open("PRINTER");
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		return printer;
	}

	static List<ShadowTGCSMPOSDevice.Output> received(TGCSMPOSDevice device) {
		// The shadow appends under the instance's lock, so the copy is taken under it too. Copying
		// keeps later output out of a list already returned.
		synchronized (ShadowTGCSMPOSDevice.of(device)) {
			return new ArrayList<ShadowTGCSMPOSDevice.Output>(ShadowTGCSMPOSDevice.of(device).outputs);
		}
	}

	static List<String> calls(TGCSMPOSDevice device) {
		List<String> calls = new ArrayList<String>();
		for (ShadowTGCSMPOSDevice.Output output : received(device)) {
			calls.add(output.call);
		}
		return calls;
	}

	static void assertFails(int errorCode, ThrowingRunnable call) {
		try {
			call.run();
		} catch (TGCSMPOSException e) {
			org.junit.Assert.assertEquals(errorCode, e.getErrorCode());
			return;
		} catch (Exception e) {
			throw new AssertionError("expected error " + errorCode + ", got " + e, e);
		}
		throw new AssertionError("expected error " + errorCode);
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}
