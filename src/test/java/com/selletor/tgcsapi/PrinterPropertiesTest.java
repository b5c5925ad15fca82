/*
 * Checks that printer properties read back what their setters stored and that unset ones give the
 * shadow's defaults. It then checks the static configuration file, version and MICR file calls.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

public class PrinterPropertiesTest extends PrinterTestBase {

	@Test
	public void propertiesReadBackWhatIsSet() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		printer.setCharacterSet(858);
		printer.setMapMode(2);
		printer.setRecLineChars(56);
		printer.setRecLineHeight(30);
		printer.setSlpLineChars(75);
		printer.setSlpLineHeight(20);
		printer.setSlpLineSpacing(28);
		printer.setFlagWhenIdle(true);
		printer.setDataEventEnabled(true);

		assertEquals(858, printer.getCharacterSet());
		assertEquals(2, printer.getMapMode());
		assertEquals(56, printer.getRecLineChars());
		assertEquals(30, printer.getRecLineHeight());
		assertEquals(75, printer.getSlpLineChars());
		assertEquals(20, printer.getSlpLineHeight());
		assertEquals(28, printer.getSlpLineSpacing());
		assertTrue(printer.getFlagWhenIdle());
		assertTrue(printer.getDataEventEnabled());
		// These values were never set: they come from the shadow's defaults, where the right-90
		// and rotate-180 capabilities are fixed false.
		assertTrue(printer.getCharacterSetList().contains("858"));
		assertEquals(576, printer.getRecLineWidth());
		assertTrue(printer.getCapSlpLeft90());
		assertFalse(printer.getCapSlpRight90());
		assertFalse(printer.getCapSlpRotate180());
		assertFalse(printer.getCoverOpen());
	}

	@Test
	public void configurationVersionAndMicrFiles() throws Exception {
		File config = File.createTempFile("devices", ".cfg");
		try (FileWriter writer = new FileWriter(config)) {
			// The shadow skips the comment and blank lines and keeps the first word of each other
			// line, split at whitespace, equals or comma. The two names therefore come back in
			// file order.
			writer.write("# configured devices\nPRINTER = 4610 receipt\n\nDRAWER = cash drawer\n");
		}
		TGCSMPOSDevice.loadConfigurationFile(config.getPath());
		ConfiguredDevice[] devices = TGCSMPOSDevice.getDevices();
		assertEquals(2, devices.length);
		assertEquals("PRINTER", devices[0].getLogicalName());
		assertEquals("DRAWER", devices[1].getLogicalName());
		config.delete();

		// Only non-empty is checked, since the version text is the shadow's.
		assertFalse(TGCSMPOSDevice.getVersion().isEmpty());
		TGCSMPOSDevice.loadMICRExceptionFile("micr.txt");
		assertEquals("micr.txt", ShadowTGCSMPOSDevice.micrExceptionFile);
	}
}
