/*
 * Drives a receipt and slip printer through native calls, each keyed by this device's instanceID.
 * Print operations check the device state, let the native side validate their arguments, and then
 * wrap the arguments and a native output ID in a POSAsyncMethod subclass that is handed to
 * addAsyncMethod together with the current async flag; that object's work() makes the actual
 * native print call. Images go through a longer path: a file is decoded with a sample size chosen
 * from the station's image bounds, scaled to fit those bounds in multiples of 8, turned to
 * grayscale and thresholded into one bit per dot. For stations without bit 2 set, the bits are
 * also rearranged into vertical 8-dot columns. The last converted size is kept in imagedim, which
 * printMemoryBitmap later compares against raw byte arrays.
 */
package com.selletor.tgcsapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.selletor.util.ByteEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class TGCSMPOS4610Printer extends TGCSMPOSDevice 
{
	/**
	 * Written only by loadBitmap(int, Bitmap, int, ImageDimensions), which stores the caller's
	 * dimen object itself rather than a copy, and read by printMemoryBitmap to tell whether a byte
	 * array matches the last image converted.
	 */
	protected ImageDimensions imagedim = null;
	
	/**
	 * Every native method below takes the instanceID inherited from the device base class as its
	 * first argument.
	 */
	protected native void jnicutPaper(int instanceID, int percentage);
	protected native void jniprintBarcode(int instanceID, int station, String data, int symbology, int height, int width, int alignment, int textPosition);
	protected native void jniprintNormal(int instanceID, int station, byte[] data);
	protected native void jniprintBitmap(int instanceID, int station, int alignment, int width, int height, byte[] data);
	protected native void jnitransactionPrint(int instanceID, int station, int control);
	protected native void jnirotatePrint(int instanceID, int station, int rotation);

	protected native void jniprinterDocBeginInsertion(int instanceID, int timeout);
	protected native void jniprinterDocEndInsertion(int instanceID);
	protected native void jniprinterDocBeginRemoval(int instanceID, int timeout);
	protected native void jniprinterDocEndRemoval(int instanceID);

	protected native void jnichangePrintSide(int instanceID, int side);
	
	protected native boolean jnigetAsyncMode(int instanceID);
	protected native void jnisetAsyncMode(int instanceID, boolean value);
	
	protected native boolean jnigetCapSlpLeft90(int instanceID);
	protected native boolean jnigetSlpPresent(int instanceID);
	protected native boolean jnigetCapSlpRight90(int instanceID);
	protected native boolean jnigetCapSlpRotate180(int instanceID);
	protected native boolean jnigetCoverOpen(int instanceID);
	
	protected native int jnigetErrorLevel(int instanceID);
	
	protected native int jnigetCharacterSet(int instanceID);
	protected native void jnisetCharacterSet(int instanceID, int value);
	protected native String jnigetCharacterSetList(int instanceID);

	protected native boolean jnigetFlagWhenIdle(int instanceID);
	protected native void jnisetFlagWhenIdle(int instanceID, boolean value, int queueCount);

	protected native int jnigetMapMode(int instanceID);
	protected native void jnisetMapMode(int instanceID, int value);

	protected native int jnigetRecLineChars(int instanceID);
	protected native void jnisetRecLineChars(int instanceID, int value);
	protected native String jnigetRecLineCharList(int instanceID);
	
	protected native int jnigetRecLineHeight(int instanceID);
	protected native void jnisetRecLineHeight(int instanceID, int value);
		
	protected native int jnigetRecLineWidth(int instanceID);
	protected native boolean jnigetRecEmpty(int instanceID);

	protected native String jnigetSlipLineCharsList(int instanceID); 
	protected native int jnigetSlipLineChars(int instanceID);
	protected native void jnisetSlipLineChars(int instanceID, int value);
	protected native int jnigetSlipLineHeight(int instanceID);
	protected native void jnisetSlipLineHeight(int instanceID, int value);
	protected native int jnigetSlipLineSpacing(int instanceID);
	protected native void jnisetSlipLineSpacing(int instanceID, int value);
	protected native int jnigetSlipPrintSide(int instanceID);
	protected native boolean jnigetSlipEmpty(int instanceID);
	
	/**
	 * The validation calls run before an operation is wrapped and queued, so bad arguments are
	 * reported by the native side at call time rather than when work() runs.
	 */
	protected native void jniValidateAttributesPercentage(int instanceID, int percentage);
	protected native void jniValidateAttributesBarCode(int instanceID, int station, String data, int symbology, int height, int width, int alignment, int textPosition);
	protected native void jniValidateAttributesWidth(int instanceID, int station, int width);
	protected native void jniValidateAttributesAlignmentPrintBitmap(int instanceID, int aligment);
	protected native void jniValidateAttributesStation(int instanceID, int station);
	protected native void jniValidateAttributesTransaction(int instanceID, int control);
	protected native void jniValidateAttributesRotation(int instanceID, int station, int rotation);
	protected native void jniValidateImageDimensions(int instanceID, int station, int width, int height);
	protected native void jniValidateAttributesPrintNormal(int instanceID, int station, byte[] data);
	
	/**
	 * These set how the native side controls output IDs for rotation and transaction mode; callers
	 * invoke them before jniGetOutputIDControlled so the ID read afterwards follows the new
	 * setting.
	 */
	protected native void jniSetOuptutIDControlRotation(int instanceID, int station, int rotation);
	protected native void jniSetOuptutIDControlTransaction(int instanceID, int station, int control);
	
	protected native int jniGetOutputIDControlled(int instanceID, int station);
	
	/**
	 * Gives 0 in synchronous mode; in async mode it takes the next ID from the base class's
	 * jniincGetOutputID.
	 */
	protected int _buildOutputID(boolean basync) throws TGCSMPOSException
	{
		if (!basync)
		{
			return 0;
		}
		else
		{
			return jniincGetOutputID(instanceID);
		}
	}
	
	/**
	 * Rebuilt from the current character set on every printNormal call, so a setCharacterSet
	 * change applies to the next line printed.
	 */
	protected ByteEncoder byteEncoder;
	private ByteEncoder createByteEncoder(int characterSet) throws UnsupportedEncodingException 
	{
		return new ByteEncoder(characterSet);
	}

	/**
	 * The percentage is validated natively before the cut is queued.
	 */
	public void cutPaper(int percentage) throws TGCSMPOSException
	{
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesPercentage(instanceID, percentage);
		// output ID is taken from the receipt station (2)
		addAsyncMethod(new POSAsyncMethodCutPaper(instanceID, jniGetOutputIDControlled(instanceID, 2), percentage), getAsyncMode());
	} 
	
	/**
	 * Holds the percentage until the queued call runs; instanceID comes from the enclosing device.
	 */
	private class POSAsyncMethodCutPaper extends POSAsyncMethod
	{
		private int percentage;
		public POSAsyncMethodCutPaper(int _instanceID, int _outputID, int _percentage)
		{
			super(_instanceID, _outputID);
			percentage = _percentage;
		}
		@Override
		public void work() { jnicutPaper(instanceID, percentage); }
	}

	/**
	 * The station is validated on its own first, then all barcode arguments together.
	 */
	public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws TGCSMPOSException
	{		
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesStation(instanceID, station);
		jniValidateAttributesBarCode(instanceID, station, data, symbology, height, width, alignment, textPosition);
		addAsyncMethod(new POSAsyncMethodPrintBarCode(instanceID, jniGetOutputIDControlled(instanceID, station), station, data, symbology, height, width, alignment, textPosition), getAsyncMode());
	}

	/**
	 * Copies every barcode argument so the queued call prints exactly what was validated.
	 */
	private class POSAsyncMethodPrintBarCode extends POSAsyncMethod {
		private int station;
		private String data;
		private int symbology;
		private int height;
		private int width;
		private int alignment;
		private int textPosition;
		public POSAsyncMethodPrintBarCode(int _instanceID, int _outputID, int _station, String _data, int _symbology, int _height, int _width, int _alignment, int _textPosition) {
			super(_instanceID, _outputID);
			station =_station;
			data = _data;
			symbology = _symbology;
			height = _height;
			width = _width;
			alignment = _alignment;
			textPosition = _textPosition;
		}
		@Override
		public void work() { jniprintBarcode(instanceID, station, data, symbology, height, width, alignment, textPosition); }
	}
	
	/**
	 * The text is encoded to bytes here, at call time, with the character set in force now, so the
	 * queued job carries bytes rather than the String.
	 */
	public void printNormal(int station, String data) throws TGCSMPOSException  {
		deviceOpenClaimEnabledCheck();
		byte[] dataBytes;
		try	{
			byteEncoder = createByteEncoder(getCharacterSet());
			dataBytes = byteEncoder.getBytes(data);
		}
		catch(UnsupportedEncodingException e)
		{
			// If the character set has no Java encoding, the platform's default charset is used
			// instead of failing the call.
			Log.d("TGCSMPOSAPI","Errror Characterset not supported "+e.getMessage());
			dataBytes = data.getBytes();
		}
		jniValidateAttributesPrintNormal(instanceID, station, dataBytes);
		addAsyncMethod(new POSAsyncMethodPrintNormal(instanceID, jniGetOutputIDControlled(instanceID, station), station, dataBytes), getAsyncMode());
	} 
	
	/**
	 * Carries the already-encoded bytes for the queued native text call.
	 */
	private class POSAsyncMethodPrintNormal extends POSAsyncMethod {
		private int station;
		private byte[] data;
		public POSAsyncMethodPrintNormal(int _instanceID, int _outputID, int _station, byte[] _data) {
			super(_instanceID, _outputID);
			station =_station;
			data = _data;
		}
		@Override
		public void work() { jniprintNormal(instanceID, station, data); }
	}
	
	/**
	 * Decodes the file first, sized to the station's bounds, and then goes through the Bitmap
	 * overload; a missing file raises TGCSMPOSException 109 from loadBitmap.
	 */
	public void printBitmap(int station, String fileName, int width, int alignment) throws IOException, TGCSMPOSException {
		printBitmap(station, loadBitmap(station, fileName), width, alignment);
	}

	/**
	 * Only station, width and alignment are checked here; the pixel conversion is deferred to the
	 * queued job's work(), so conversion errors surface there.
	 */
	public void printBitmap(int station,Bitmap bmp, int width, int alignment)  throws TGCSMPOSException
	{
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesStation(instanceID, station);
		jniValidateAttributesWidth(instanceID, station, width);
		jniValidateAttributesAlignmentPrintBitmap(instanceID, alignment);		
		addAsyncMethod(new POSAsyncMethodPrintBitmap(instanceID, jniGetOutputIDControlled(instanceID, station), station, bmp, width, alignment), getAsyncMode());
	}
	
	public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws TGCSMPOSException
	{
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesStation(instanceID, station);
		jniValidateAttributesWidth(instanceID, station, width);
		jniValidateAttributesAlignmentPrintBitmap(instanceID, alignment);		
		// imagedim is the size of the last bitmap loadBitmap packed. Data of another size is taken
		// as packed width dots wide, as high as its length gives, so that width must be given.
		ImageDimensions dimen = imagedim;
		// With no earlier image, or one whose packed size differs, the height comes from the
		// length: width 384 and 4800 bytes give 4800 * 8 / 384 = 100 rows.
		if (data != null && (dimen == null || dimen.width * dimen.height / 8 != data.length)) {
			if (width <= 0)
				throw new TGCSMPOSException(TGCSMPOSException.POS_E_ILLEGAL, 0, "Illegal width value");
			dimen = new ImageDimensions();
			dimen.width = width;
			// Integer division drops trailing bytes that do not fill a whole row of width dots.
			dimen.height = data.length * 8 / width;
		}
		addAsyncMethod(new POSAsyncMethodPrintMemoryBitmap(instanceID, jniGetOutputIDControlled(instanceID, station), station, data, width, alignment,dimen), getAsyncMode());	
	}

	/**
	 * Keeps the source Bitmap and converts it only when the job runs; dimen is filled by that
	 * conversion and then gives the width and height sent to the printer.
	 */
	private class POSAsyncMethodPrintBitmap extends POSAsyncMethod {
		 
		private int station;
		private Bitmap bmp;
		private int width;
		private int alignment;
		private byte[] _data = null;
		ImageDimensions dimen = new ImageDimensions();
		public POSAsyncMethodPrintBitmap(int _instanceID, int _outputID, int _station, Bitmap _bmp, int _width, int _alignment)
		{
			super(_instanceID, _outputID);
			station =_station;
			bmp = _bmp;
			width = _width;
			alignment = _alignment;
		}
		/**
		 * The _data null check makes the conversion happen once, even if prepareImage is reached
		 * again.
		 */
		protected void prepareImage() throws TGCSMPOSException {
			if (_data == null) {				
				_data = TGCSMPOS4610Printer.this.loadBitmap(station, bmp, width, dimen);
			}
		}
		@Override
		public void work() throws TGCSMPOSException 
		{ 
			boolean taketime = false;
			if (taketime)
			{
				Date start = new Date(), end;
				prepareImage();
				end = new Date();
				long diff = end.getTime() - start.getTime();
				start = new Date();
				jniprintBitmap(instanceID, station, alignment, dimen.width,dimen.height,_data);		
				end = new Date();
				diff = end.getTime() - start.getTime();						
			}
			else
			{
				// Conversion runs on the queued path, so imagedim is updated only when this job
				// actually executes.
				prepareImage();
				jniprintBitmap(instanceID, station, alignment, dimen.width,dimen.height,_data);	
			}
		}
	}
	
	/**
	 * Prints bytes that are already packed, using the dimensions printMemoryBitmap settled on; the
	 * bmp and width fields are not read in work().
	 */
	private class POSAsyncMethodPrintMemoryBitmap extends POSAsyncMethod {
		 
		private int station;
		private Bitmap bmp;
		private int width;
		private int alignment;
		private byte[] data = null;
		ImageDimensions dimens = null;
		
		public POSAsyncMethodPrintMemoryBitmap(int _instanceID, int _outputID, int _station, byte[] _data, int _width, int _alignment, ImageDimensions dimen)
		{
			super(_instanceID, _outputID);
			station =_station;
			data = _data;
			width = _width;
			alignment = _alignment;
			dimens=dimen;
		}
		@Override
		public void work() throws TGCSMPOSException
		{
			// A null array queues a job that prints nothing.
			if (data != null) {	
					jniprintBitmap(instanceID, station, alignment, dimens.width,dimens.height,data);
			}
		}
	}
	public void transactionPrint(int station, int control) throws TGCSMPOSException
	{
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesStation(instanceID, station);
		jniValidateAttributesTransaction(instanceID, control);
		// The control value reaches the native side before the output ID is read, so the queued
		// job gets an ID taken after that change.
		jniSetOuptutIDControlTransaction(instanceID, station,control);
		addAsyncMethod(new POSAsyncMethodTransactionPrint(instanceID, jniGetOutputIDControlled(instanceID, station), station, control), getAsyncMode());
	} 
	
	
	private class POSAsyncMethodTransactionPrint extends POSAsyncMethod
	{
		private int station;
		private int control; 
		public POSAsyncMethodTransactionPrint(int _instanceID, int _outputID, int _station, int _control)
		{
			super(_instanceID, _outputID);
			station = _station;
			control = _control;
		}
		@Override
		public void work() { jnitransactionPrint(instanceID, station, control); }
	}
	
	public void rotatePrint(int station, int rotation) throws TGCSMPOSException
	{
		deviceOpenClaimEnabledCheck();
		jniValidateAttributesRotation(instanceID, station, rotation);
		jniSetOuptutIDControlRotation(instanceID, station, rotation);
		// For rotation value 259 the job carries output ID 0 instead of an ID read from the native
		// side.
		addAsyncMethod(new POSAsyncMethodRotatePrint(instanceID, 
				(rotation == 259) ? 0 : jniGetOutputIDControlled(instanceID, station),
				station, rotation), getAsyncMode());
	} 
	
	
	private class POSAsyncMethodRotatePrint extends POSAsyncMethod
	{
		private int station;
		private int rotation; 
		public POSAsyncMethodRotatePrint(int _instanceID, int _outputID, int _station, int _rotation)
		{
			super(_instanceID, _outputID);
			station = _station;
			rotation = _rotation;
		}
		@Override
		public void work() { jnirotatePrint(instanceID, station, rotation); }
	}
	
	/**
	 * Unlike the print methods, the insertion and removal calls skip deviceOpenClaimEnabledCheck
	 * and the queue, calling the native side at once.
	 */
	public void beginInsertion(int timeout) throws TGCSMPOSException
	{
		jniprinterDocBeginInsertion(instanceID, timeout); 
	} 
	
	public void endInsertion() throws TGCSMPOSException
	{
		jniprinterDocEndInsertion(instanceID);
	} 
	
	public void beginRemoval(int timeout) throws TGCSMPOSException
	{
		jniprinterDocBeginRemoval(instanceID, timeout); 
	}
	
	public void endRemoval() throws TGCSMPOSException
	{
		jniprinterDocEndRemoval(instanceID); 
	}
	
	/**
	 * Also called directly, with no state check and no queueing.
	 */
	public void changePrintSide(int side) throws TGCSMPOSException
	{
		jnichangePrintSide(instanceID, side); 
	} 

	/**
	 * Returns false for every data event.
	 */
	@Override
	protected boolean filterPOSDataEvent(POSDataEvent event) 
	{
		return false;
	}

	@Override
	protected boolean filterPOSErrorEvent(POSErrorEvent event) {
		return super.filterPOSErrorEvent(event); 
	} 
	
	@Override
	protected boolean filterPOSStatusUpdateEvent(POSStatusUpdateEvent event){
		// Status values 0 and 1 return false; every other status is decided by the base class.
		switch(event.getStatus())
		{
		case 0:
			return false;
		case 1:
			return false;
		}
		return super.filterPOSStatusUpdateEvent(event);
	}
	
	@Override
	protected boolean filterPOSOutputCompleteEvent(POSOutputCompleteEvent event){
		return super.filterPOSOutputCompleteEvent(event);
	}
	
	public boolean getAsyncMode() throws TGCSMPOSException
	{
		return jnigetAsyncMode(instanceID);
	}
	/**
	 * The native mode is set first, then the base class's async manager is set up for the same
	 * value.
	 */
	public void setAsyncMode(boolean value) throws TGCSMPOSException 
	{
		jnisetAsyncMode(instanceID, value);
		setupAsyncMgr(value);
	}
	
	
	public boolean getCapSlpLeft90() throws TGCSMPOSException { return jnigetCapSlpLeft90(instanceID); }
	public boolean getCapSlpPresent() throws TGCSMPOSException { return jnigetSlpPresent(instanceID); }
	public boolean getCapSlpRight90() throws TGCSMPOSException { return false; } // not supported on the 4610
	public boolean getCapSlpRotate180() throws TGCSMPOSException { return false; } // not supported on the 4610
	public boolean getCoverOpen() throws TGCSMPOSException { return jnigetCoverOpen(instanceID); }	
	public int getErrorLevel() throws TGCSMPOSException { return jnigetErrorLevel(instanceID); }
	
	public int getCharacterSet() throws TGCSMPOSException {
		return jnigetCharacterSet(instanceID); 
		}
	
	public void setCharacterSet(int value) throws TGCSMPOSException {
		jnisetCharacterSet(instanceID, value); 
	}
	
	public String getCharacterSetList() throws TGCSMPOSException {
		return jnigetCharacterSetList(instanceID); 
	}
	
	public boolean getFlagWhenIdle() throws TGCSMPOSException { return jnigetFlagWhenIdle(instanceID); }
	public void setFlagWhenIdle(boolean value) throws TGCSMPOSException {
		// Sends the base class's current async queue count together with the flag.
		jnisetFlagWhenIdle(instanceID, value, getAsyncQueueCount()); 
	}
	
	public int getMapMode() throws TGCSMPOSException { return jnigetMapMode(instanceID); }
	
	public void setMapMode(int value) throws TGCSMPOSException {
		jnisetMapMode(instanceID, value); 
	}
	
	public int getRecLineChars() throws TGCSMPOSException { return jnigetRecLineChars(instanceID); }
	
	public void setRecLineChars(int value) throws TGCSMPOSException {
		jnisetRecLineChars(instanceID, value); 
	}

	public String getRecLineCharsList() throws TGCSMPOSException { return jnigetRecLineCharList(instanceID);	}

	public int getRecLineHeight() throws TGCSMPOSException { return jnigetRecLineHeight(instanceID);}
	
	public void setRecLineHeight(int value) throws TGCSMPOSException {
		jnisetRecLineHeight(instanceID, value);
	}
	
	public int getRecLineWidth() throws TGCSMPOSException { return jnigetRecLineWidth(instanceID); }
	public boolean getRecEmpty() throws TGCSMPOSException {	return jnigetRecEmpty(instanceID); }
	public String getSlpLineCharsList() throws TGCSMPOSException { return jnigetSlipLineCharsList(instanceID); }
	public int getSlpLineChars() throws TGCSMPOSException { return jnigetSlipLineChars(instanceID); }
	
	public void setSlpLineChars(int value) throws TGCSMPOSException {
		jnisetSlipLineChars(instanceID, value); }
	
	public int getSlpLineHeight() throws TGCSMPOSException { return jnigetSlipLineHeight(instanceID); }

	public void setSlpLineHeight(int value) throws TGCSMPOSException {
		jnisetSlipLineHeight(instanceID, value); }
	
	public int getSlpLineSpacing() throws TGCSMPOSException { return jnigetSlipLineSpacing(instanceID); }
	
	public void setSlpLineSpacing(int value) throws TGCSMPOSException {
		jnisetSlipLineSpacing(instanceID, value); }
	
	public int getSlpPrintSide() throws TGCSMPOSException { return jnigetSlipPrintSide(instanceID); }
	public boolean getSlpEmpty() throws TGCSMPOSException { return jnigetSlipEmpty(instanceID); }
	

	// Decodes image files with a sample size that keeps them near the requested bounds
	static class BitmapLoader {
		/**
		 * Only shrinks: the sample size stays 1 unless the image exceeds a bound, and the shorter
		 * original side sets it. For example, 2000x1500 against 576x904 takes the height branch,
		 * round(1500 / 904) = 2.
		 */
		public static int getScale(int orig_width, int orig_height, int req_width, int req_height) {
			int scale = 1;
			if (orig_width > req_width || orig_height > req_height) {
				if (orig_width < orig_height) {
					scale = Math.round((float) orig_width / (float) req_width);
				} else {
					scale =  Math.round((float) orig_height / (float) req_height);
				}
			}
			return scale;
		}

		/**
		 * The first decode only reads the image size into outWidth and outHeight;
		 * inJustDecodeBounds is reset so the options can then decode pixels.
		 */
		public static BitmapFactory.Options getOptions(String path, int req_width, int req_height) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = getScale(options.outWidth, options.outHeight, req_width, req_height);
			options.inJustDecodeBounds = false;
			return options;
		}

		/**
		 * Decodes the file twice, first for its size and then for the pixels at the chosen sample
		 * size.
		 */
		public static Bitmap loadBitmap(String path, int req_width, int req_height) {
			BitmapFactory.Options options = getOptions(path, req_width, req_height);
			return BitmapFactory.decodeFile(path, options);
		}
	}

	/**
	 * A mutable width and height pair that the bitmap methods fill in as an out-parameter; the
	 * fields are public as well as having setters.
	 */
	public static class ImageDimensions
	{
		public int width;
		public int height;
		public void setHeight(int h)
		{
			height= h;
		}
		public int getHeight()
		{
			return height;
		}
		
		public void setWidth(int w)
		{
			width = w;
		}
		public int getWidth()
		{
			return width;
		}
	}

	/**
	 * Writes the length in brackets followed by each byte as unpadded lowercase hex with a
	 * trailing space, so {0x0A, (byte) 0xFF} becomes "[2]a ff ".
	 */
	public static String toFormatedHexString(byte[] byteArray)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(byteArray.length);
		sb.append("]");
		for(int i=0; i < (byteArray.length); i++)
		{
			sb.append(Integer.toHexString(0xFF & byteArray[i])+" ");   // some binary value will have to be converted to unsigned from signed byte
		}
		return sb.toString();
	}
	
	/**
	 * Clamps the sum to the 0 to 255 channel range: 200 + 100 gives 255, and 10 + (-30) gives 0.
	 */
	protected int add_and_truncate(int a, int b)
	{
		if (a + b < 0) return 0;
		if (a + b > 255) return 255;
		return (a + b); 
	}
	
	/**
	 * Picks white or black by squared RGB distance, ignoring alpha; on a tie white wins because
	 * the comparison is strict. Mid gray 128 is 3 * 127² = 48387 from white and 3 * 128² = 49152
	 * from black, so it maps to white.
	 */
	protected int find_closest_palette_color(int pixel) {
		// One more than 3 * 255 * 255, so the first palette entry is always closer than this
		// starting value.
		int minDist = 195076;
		int[] palette = {0xffffffff,  0XFF000000};
		int rd, gd, bd, choiceIndex = 0;
		
		for(int i = 0; i < palette.length; ++i)  {
			rd = Color.red(pixel) - Color.red(palette[i]);
			gd = Color.green(pixel) - Color.green(palette[i]);
			bd = Color.blue(pixel) - Color.blue(palette[i]);
			int distSq = rd * rd + gd * gd + bd * bd;
			if( distSq < minDist ) {
				choiceIndex = i;
				minDist = distSq;
			}
		}
		return palette[choiceIndex];
	}
	
	/**
	 * Turns row-major packed bits, each byte holding 8 horizontal dots with the MSB on the left,
	 * into bands of 8 rows. In each band every output byte holds one dot column, with bit b taken
	 * from row 8y + b, so the band's top row lands in the least significant bit. Both sides must
	 * be multiples of 8 for every source byte to be read.
	 */
	protected byte[] convertForDI(byte[] src, int _w, int _h) {
		byte[] result = new byte[(_w * _h)/8];
		int result_index = 0;
		for ( int y = 0; y < _h / 8; ++y) {
			for (int x = 0; x < _w / 8; ++x) {
				// Each band of 8 rows is _w bytes in both layouts, and each source byte column x
				// produces 8 consecutive output bytes.
				result_index = y * _w + x * 8;
				for ( int k = 0; k < 8; ++k ) {
					// Source row 8y + 7 - k, byte column x; the shifts below move dot l of that
					// byte into bit 7 - k of output byte result_index + l.
					int offset = (y * _w) + x + ( (_w / 8) * (7 - k) );
					byte value = src[offset];
					int l = 0;
					for ( ; l < 8; ++l ) {
						// an int mask, so that a byte's sign does not spread into the other bits
						int bDIMask = 0x80 >> (l % 8);
						if ( l < k) {
							result[result_index] |= (value & bDIMask) >> (k - l);
						} else {
							result[result_index] |= (value & bDIMask) << (l - k);
						}
						++result_index;
					}
					// Steps back to the first of the 8 output bytes so the next source row ORs its
					// bit into the same bytes.
					result_index -= l;   // RESET
				}
			}
		}
		return result;
	}
	
	/**
	 * Draws the image through a color matrix that writes 0.3 R + 0.59 G + 0.11 B into all three
	 * channels and keeps alpha unchanged.
	 */
	private Bitmap getGrayscale(Bitmap src)
	{
		float[] gsColorMatrix = 
		{0.3f, 0.59f, 0.11f, 0, 0,
		 0.3f, 0.59f, 0.11f, 0, 0,
		 0.3f, 0.59f, 0.11f, 0, 0,
		 0, 0, 0, 1, 0};
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(gsColorMatrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(src, 0, 0, paint);
		return dest;
	}

	/**
	 * Fits the image inside the station bounds, keeping its aspect ratio with both sides multiples
	 * of 8 and at least 8. It then thresholds the image to 1 bit per dot, stores the final size in
	 * dimen and imagedim, and returns (w * h) / 8 bytes. Example: a 1000x500 image at width 0 with
	 * bounds 576x904 gives w = 576, h = 500; since 0.576 < 1.0, h = 576 * 500 / 1000 = 288, so
	 * 20736 bytes are produced.
	 */
	public byte[] loadBitmap(int station, Bitmap orgBMap, int width, ImageDimensions dimen) throws TGCSMPOSException {
		byte[] data = null;
		int orgWidth = orgBMap.getWidth();
		int orgHeight = orgBMap.getHeight();

		// -11 keeps the bitmap's own width
		int tmpW = (width == -11) ? orgWidth : width;
		// Scale to fit inside station area
		ImageDimensions bounds = new ImageDimensions();
		getImgBoundaryForStation(station, bounds);
		
		int w, h;
		// The raw width is compared, so 0 and -11 always pass this check.
		if (width > bounds.width)
			throw new TGCSMPOSException(TGCSMPOSException.POS_E_ILLEGAL, 0, "Illegal width value");
		// Width 0 means the widest image the station allows.
		if (width == 0) 
			tmpW = getMaxBitmapWidthForStation(station);
		w = Math.max(8, Math.min(tmpW, bounds.width));
		h = Math.max(8, Math.min(bounds.height, orgHeight));
		if ( orgWidth == 0 ) orgWidth = 1;
		if ( orgHeight == 0) orgHeight = 1; //safety net against DIV/0 exceptions
		// The side with the smaller scale factor fixes the size, and the other is derived from it
		// in integer arithmetic so the image stays inside both bounds.
		if ((float) w / orgWidth < (float) h / orgHeight) {
			h = (w * orgHeight) / orgWidth;
		} else {
			w = (h * orgWidth) / orgHeight;
		}
		// Both sides are clamped to at least 8 after the aspect step, so the byte packing and the
		// 8-row DI groups always have one full byte or band.
		w = Math.max(8, w);
		h = Math.max(8, h);
		// Rounds each side down to a multiple of 8, which the byte packing and convertForDI both
		// rely on.
		while (w%8 != 0){
			w--;
		}
		while (h%8 !=0){
			h--;
		}
		// With filtering off, the resize samples the nearest pixel rather than blending
		// neighbours.
		Bitmap scaled = Bitmap.createScaledBitmap(orgBMap, w, h, false);
		
		if (!scaled.isMutable()){
			scaled = orgBMap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if(scaled != null)
		{
			scaled = getGrayscale(scaled);
			int _w = scaled.getWidth();
			int _h = scaled.getHeight();
			data = new byte[(_w * _h) / 8];
			int index = 0;
			int[] pixels = new int[_w * _h];
			
			scaled.getPixels(pixels, 0,_w, 0, 0, _w, _h);
			for(int hy = 0; hy < _h; ++hy) {
				int idx = hy * _w;
				// Each output byte packs 8 horizontal dots, with the leftmost dot ending up in the
				// MSB because of the shift before each add.
				for(int wx = 0; wx < _w; wx += 8) {    // byte-aligned
					byte val = 0;
					for(int k = 0; k < 8; ++k) {
						val <<= 1;
						if(wx + k < _w) {							
							int p = pixels[idx+wx+k];			
							// threshold with luminosity
							double b = 0.3 * Color.red(p) + 0.59 * Color.green(p) + 0.11 * Color.blue(p);
							// A dark dot (luminosity below 128) sets its bit; light dots leave it
							// 0.
							if (b < 128) {
								val += 1;
							}
						}
					}
					data[index++] = val;
				}
			}
			pixels = null;
			if ((station & 2) == 0) {
				// stations other than the receipt take the DI bit layout
				data = convertForDI(data, _w, _h);
			}
			dimen.width = _w;
			dimen.height = _h;
			// The same object the caller passed is kept, so later printMemoryBitmap calls compare
			// against this size.
			imagedim = dimen;
		}
		else
		{
			Log.e("TGCSAPI", "Unable to scale bitmap!");
		}
		return data;
	}
	
	/**
	 * Station bit 4 gives a fixed 472; otherwise the receipt line width is read with map mode 1,
	 * and the previous mode is restored afterwards so the caller's units are not changed.
	 */
	protected int getMaxBitmapWidthForStation(int station) throws TGCSMPOSException {
		if ((station & 4) > 0){
			return 472;
		} else {
			int maxRecWidth = 0;
			int curMapMode = getMapMode();
			// read the line width in dots
			setMapMode(1);
			maxRecWidth = getRecLineWidth(); 
			setMapMode(curMapMode);
			return maxRecWidth;
		}
	}
	
	/**
	 * Station bit 4 gets a fixed 40-dot height. For other stations the height is the number of
	 * rows whose packed bytes, plus 18, fit in 65535: with a 576-dot line, 65517 * 8 / 576 = 909,
	 * which is rounded down to 904.
	 */
	protected void getImgBoundaryForStation(int station, ImageDimensions dimen) throws TGCSMPOSException 
	{
		if ((station & 4) > 0) {
			dimen.width = getMaxBitmapWidthForStation(station);
			dimen.height = 40;
		} else {
			final int ADMIN_BYTES = 18;
			final int MAX_IMAGE_SIZE = 65535;
			int maxWidth = getMaxBitmapWidthForStation(station);
			// The height uses the width before it is rounded down to a multiple of 8.
			int maxHeight = (MAX_IMAGE_SIZE - ADMIN_BYTES) * 8 / maxWidth;
			while (maxWidth%8 != 0){
				maxWidth--;
			}
			while (maxHeight%8 !=0){
				maxHeight--;
			}		
			dimen.width = maxWidth;
			dimen.height = maxHeight;
		}
	}
	
	/**
	 * Decodes with a sample size aimed at the station bounds; the exact fit is done later by
	 * loadBitmap(int, Bitmap, int, ImageDimensions).
	 */
	protected Bitmap loadBitmap(int station, String fName) throws IOException, TGCSMPOSException {
		File f = new File(fName);
		if (f.exists()) {
			ImageDimensions boundary = new ImageDimensions();
			getImgBoundaryForStation(station, boundary);
			return BitmapLoader.loadBitmap(fName, boundary.width, boundary.height);
		} else {
			throw new TGCSMPOSException(109, 0, "POS_E_NOEXIST(109, 0)");
		}
	}
	
	/**
	 * Same decode, followed by the conversion; for a missing file it returns no data, because the
	 * exception is raised instead.
	 */
	protected byte[] loadBitmap(int station, String fName, int width, ImageDimensions dimen) throws IOException, TGCSMPOSException {
		File f = new File(fName);
		byte[] data = null;
		if (f.exists()) {
			ImageDimensions boundary = new ImageDimensions();
			getImgBoundaryForStation(station, boundary);
			Bitmap orgBMap = BitmapLoader.loadBitmap(fName, boundary.width, boundary.height);
			data = loadBitmap(station, orgBMap, width, dimen);
		} else {
			// opening the missing file raises the FileNotFoundException
			FileInputStream fis = new FileInputStream(f);
			fis.close();
		}
		return data;
	}

	
}
