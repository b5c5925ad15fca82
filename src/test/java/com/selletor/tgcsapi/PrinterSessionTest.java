/*
 * Walks a printer through open, claim, enable, release and close on the driver's shadow. It checks
 * which calls the Java side refuses in each state, and with which error code.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.Test;

public class PrinterSessionTest extends PrinterTestBase {

	@Test
	public void sessionOpensClaimsEnablesReleasesAndCloses() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		ShadowTGCSMPOSDevice.Instance driver = ShadowTGCSMPOSDevice.of(printer);
		assertEquals("PRINTER", printer.getPhysicalDeviceName());
		assertTrue(printer.getClaimed());
		assertTrue(printer.getDeviceEnabled());

		printer.release();
		assertFalse(printer.getClaimed());
		assertFalse(driver.claimed);
		printer.close();
		assertFalse(driver.opened);
		assertFalse(driver.registered);
	}

	@Test
	public void usbModeOpensTheNameBeforeTheColonAndKeepsTheDriverOpenOnClose() throws Exception {
		TGCSMPOS4610Printer printer = new TGCSMPOS4610Printer();
		printer.open("PRINTER:USB");
		printer.claim(0);
		ShadowTGCSMPOSDevice.Instance driver = ShadowTGCSMPOSDevice.of(printer);
		// The driver instance is registered under the whole name, suffix included.
		assertEquals("PRINTER:USB", driver.name);

		// After this close the driver instance stays claimed and registered, yet the printer
		// counts as closed, so a second close fails with 101.
		printer.close();
		assertTrue(driver.claimed);
		assertTrue(driver.registered);
		assertFails(101, () -> printer.close());
	}

	@Test
	public void stateChecksRefuseWork() throws Exception {
		TGCSMPOS4610Printer printer = new TGCSMPOS4610Printer();
		assertFails(101, () -> printer.close());
		assertFails(101, () -> printer.printNormal(RECEIPT, "x"));

		printer.open("PRINTER");
		assertFails(103, () -> printer.cutPaper(100));
		assertFails(106, () -> printer.release());

		printer.claim(0);
		assertFails(102, () -> printer.claim(0));
		assertFails(105, () -> printer.printBarCode(RECEIPT, "1", 110, 50, 200, -2, -13));

		printer.setDeviceEnabled(true);
		printer.printNormal(RECEIPT, "x");
		printer.setDeviceEnabled(false);
		assertFails(105, () -> printer.transactionPrint(RECEIPT, 11));
		// The refused calls never reached the driver: only the one printNormal was recorded.
		assertEquals(1, received(printer).size());
	}
}
