/*
 * Drives the printer API end to end under Robolectric. It sets the application context, then
 * opens, claims and enables the printer. It sends two text lines, a barcode, an all-black 64 by 32
 * bitmap and a cut, then releases and closes the printer. Last, it lists each output that
 * ShadowTGCSMPOSDevice recorded for this printer.
 */
package examples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.selletor.tgcsapi.AppContext;
import com.selletor.tgcsapi.TGCSMPOS4610Printer;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device API as a library: opens the printer, prints two lines, a barcode and a bitmap, cuts,
 * and prints what the stand-in printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
	/**
	 * Station argument passed to every print call below.
	 */
	static final int RECEIPT = 2;

	@Test
	public void printReceipt() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());

		TGCSMPOS4610Printer printer = new TGCSMPOS4610Printer();
		// Open, claim with a 1000 timeout, then enable: the same order the tests use before any
		// output.
		printer.open("PRINTER");
		printer.claim(1000);
		printer.setDeviceEnabled(true);

		printer.printNormal(RECEIPT, "Thank you for your visit\n");
		printer.printNormal(RECEIPT, "Total: 12.50 \u00a3\n");
		printer.printBarCode(RECEIPT, "0123456789", 110, 50, 300, -2, -13);
		Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		new Canvas(logo).drawColor(Color.BLACK);
		printer.printBitmap(RECEIPT, logo, 0, -2);
		printer.cutPaper(100);

		printer.release();
		printer.close();

		System.out.println("The printer received:");
		// Only printNormal entries with data have their bytes decoded, as code page 437, with trim
		// dropping the trailing newline; other entries print just their description.
		for (ShadowTGCSMPOSDevice.Output output : ShadowTGCSMPOSDevice.of(printer).outputs) {
			System.out.println("  " + output + (output.data != null && output.call.startsWith("printNormal")
					? ": " + new String(output.data, "Cp437").trim() : ""));
		}
	}
}
