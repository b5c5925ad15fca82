/*
 * Drives the printer's output calls on the driver's Robolectric shadow and compares what it
 * recorded: each call with its arguments, and the bytes handed over. Text is checked for its
 * character-set encoding. Bitmaps are checked for their one-bit packing, row by row for the
 * receipt and column by column for the slip, and for their scaling to the station width.
 */
package com.selletor.tgcsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import driverstub.ShadowTGCSMPOSDevice;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class PrinterOutputTest extends PrinterTestBase {

	@Test
	public void printNormalEncodesInThePrinterCharacterSet() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		printer.setCharacterSet(850);
		// Under character set 850 each of the two characters becomes one byte, 0x82 and 0x9c. The
		// recorded call shows the station only; the bytes are in data.
		printer.printNormal(RECEIPT, "\u00e9\u00a3");
		printer.setCharacterSet(998);
		printer.printNormal(RECEIPT, "ok");

		List<ShadowTGCSMPOSDevice.Output> out = received(printer);
		assertEquals("printNormal[2]", out.get(0).call);
		assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0x9c}, out.get(0).data);
		assertArrayEquals(new byte[] {'o', 'k'}, out.get(1).data);
	}

	@Test
	public void anUnknownCharacterSetFallsBackToTheDefaultCharset() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		printer.setCharacterSet(4242);
		printer.printNormal(RECEIPT, "\u00e9t\u00e9");
		// 4242 is not in the shadow's character set list. The expected bytes are the platform
		// default encoding of the string, so the test holds whatever that default is.
		assertArrayEquals("\u00e9t\u00e9".getBytes(), received(printer).get(0).data);
	}

	@Test
	public void barcodeCutTransactionRotationAndSlipHandling() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		printer.transactionPrint(RECEIPT, 11);
		printer.printBarCode(RECEIPT, "0123456789", 110, 50, 300, -2, -13);
		printer.rotatePrint(SLIP, 258);
		printer.transactionPrint(RECEIPT, 12);
		printer.cutPaper(90);
		// In the shadow, endInsertion sets SlpEmpty to false and endRemoval sets it back to true.
		// changePrintSide stores the side that getSlpPrintSide then reads.
		printer.beginInsertion(5000);
		printer.endInsertion();
		assertFalse(printer.getSlpEmpty());
		printer.changePrintSide(2);
		assertEquals(2, printer.getSlpPrintSide());
		printer.beginRemoval(5000);
		printer.endRemoval();
		assertTrue(printer.getSlpEmpty());

		assertEquals(Arrays.asList("transactionPrint[2, 11]", "printBarCode[2, 0123456789, 110, 50, 300, -2, -13]",
				"rotatePrint[4, 258]", "transactionPrint[2, 12]", "cutPaper[90]", "beginInsertion[5000]",
				"endInsertion[]", "changePrintSide[2]", "beginRemoval[5000]", "endRemoval[]"), calls(printer));
	}

	/** 16x8: the left half black, but for one white pixel at row 0, column 0. */
	static Bitmap pattern() {
		Bitmap bmp = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 16; x++) {
				bmp.setPixel(x, y, x < 8 && (x | y) != 0 ? Color.BLACK : Color.WHITE);
			}
		}
		return bmp;
	}

	@Test
	public void bitmapIsPackedOneBitAPixelRowByRowForTheReceipt() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		printer.printBitmap(RECEIPT, pattern(), 0, -2);

		ShadowTGCSMPOSDevice.Output out = received(printer).get(0);
		assertEquals("printBitmap[2, -2, 16, 8]", out.call);
		byte f = (byte) 0xff;
		// Two bytes a row, most significant bit first, black as 1. Row 0 is 0x7f because only x 0
		// is white, rows 1 to 7 are 0xff, and each second byte, columns 8 to 15, is 0.
		assertArrayEquals(new byte[] {0x7f, 0, f, 0, f, 0, f, 0, f, 0, f, 0, f, 0, f, 0}, out.data);
	}

	@Test
	public void slipStationTakesTheBandLayout() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		// column 0 lacks row 0 only; bit n of a column byte is row n of the band
		byte f = (byte) 0xff;
		// One byte per column, 16 in all: columns 1 to 7 are 0xff and the white right half gives
		// the eight zeros.
		assertArrayEquals(new byte[] {(byte) 0xfe, f, f, f, f, f, f, f, 0, 0, 0, 0, 0, 0, 0, 0},
				printer.loadBitmap(SLIP, pattern(), 0, new TGCSMPOS4610Printer.ImageDimensions()));

		Bitmap dot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		dot.eraseColor(Color.WHITE);
		dot.setPixel(0, 0, Color.BLACK);
		// A single black pixel at row 0 sets only bit 0 of the first column, the low bit, whereas
		// the receipt layout puts x 0 in the high bit.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0},
				printer.loadBitmap(SLIP, dot, 0, new TGCSMPOS4610Printer.ImageDimensions()));
	}

	@Test
	public void bitmapIsScaledToTheStationAndKeepsItsAspect() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		TGCSMPOS4610Printer.ImageDimensions dimen = new TGCSMPOS4610Printer.ImageDimensions();
		Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
		byte[] data = printer.loadBitmap(RECEIPT, wide, 0, dimen);
		// Width 0 takes the receipt line width of 576 dots. The height keeps the 2:1 aspect, 500 *
		// 576 / 1000 = 288, and at one bit a pixel the data is 576 * 288 / 8 = 20736 bytes.
		assertEquals(576, dimen.width);
		assertEquals(288, dimen.height);
		assertEquals(576 * 288 / 8, data.length);

		assertFails(106, () -> printer.loadBitmap(RECEIPT, wide, 600, dimen));

		// a side the aspect step takes below 8 is clamped to 8 after it
		assertEquals(576, printer.loadBitmap(RECEIPT, Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888), 0, dimen).length);
		// The 1000x10 bitmap's height, 10 * 576 / 1000 = 5.76, is clamped to 8, giving 576 * 8 / 8
		// = 576 bytes. The 8x4 one below likewise gets height 8 and 8 * 8 / 8 = 8 bytes.
		assertEquals(8, dimen.height);
		assertEquals(8, printer.loadBitmap(RECEIPT, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 8, dimen).length);
	}

	@Test
	public void bitmapFromAFileAndFromMemory() throws Exception {
		TGCSMPOS4610Printer printer = enabledPrinter();
		File file = File.createTempFile("logo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			pattern().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printer.printBitmap(RECEIPT, file.getPath(), 0, -2);

		TGCSMPOS4610Printer.ImageDimensions dimen = new TGCSMPOS4610Printer.ImageDimensions();
		byte[] packed = printer.loadBitmap(RECEIPT, pattern(), 0, dimen);
		printer.printMemoryBitmap(RECEIPT, packed, 0, dimen.width, -2);

		// The decoded PNG and the in-memory bitmap pack to the same bytes. Handing back the array
		// and width that loadBitmap produced prints the same 16x8 image.
		List<ShadowTGCSMPOSDevice.Output> out = received(printer);
		assertEquals("printBitmap[2, -2, 16, 8]", out.get(0).call);
		assertArrayEquals(packed, out.get(0).data);
		assertEquals("printBitmap[2, -2, 16, 8]", out.get(1).call);
		assertArrayEquals(packed, out.get(1).data);

		assertFails(109, () -> printer.printBitmap(RECEIPT, new File(file.getParent(), "missing.png").getPath(), 0, -2));
		file.delete();

		// data of another size than the last one packed, or with none packed before, is as wide as
		// the width given and as high as its length gives
		printer.printMemoryBitmap(RECEIPT, new byte[32], 0, 16, -2);
		// 32 bytes at width 16 give 32 * 8 / 16 = 16 rows. On a fresh printer, 8 bytes at width 8
		// give 8 rows.
		assertEquals("printBitmap[2, -2, 16, 16]", received(printer).get(2).call);
		TGCSMPOS4610Printer fresh = enabledPrinter();
		fresh.printMemoryBitmap(RECEIPT, new byte[8], 0, 8, -2);
		assertEquals("printBitmap[2, -2, 8, 8]", received(fresh).get(0).call);
	}
}
