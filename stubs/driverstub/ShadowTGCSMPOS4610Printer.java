package driverstub;

import com.selletor.tgcsapi.TGCSMPOS4610Printer;
import com.selletor.tgcsapi.TGCSMPOSException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the printer part of the native driver library tgcscpplib: a Robolectric shadow of
 * the jni methods of TGCSMPOS4610Printer. Output is recorded per instance (see
 * ShadowTGCSMPOSDevice.of), properties read back what their setters set, and the validate and
 * check methods accept: the Java side does the state checks.
 */
@Implements(TGCSMPOS4610Printer.class)
public class ShadowTGCSMPOS4610Printer extends ShadowTGCSMPOSDevice {

	@Implementation
	protected void jnicutPaper(int instanceID, int percentage) throws TGCSMPOSException {
		output(instanceID, true, "cutPaper", null, percentage);
	}

	@Implementation
	protected void jniprintBarcode(int instanceID, int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws TGCSMPOSException {
		output(instanceID, true, "printBarCode", null, station, data, symbology, height, width, alignment, textPosition);
	}

	@Implementation
	protected void jniprintNormal(int instanceID, int station, byte[] data) throws TGCSMPOSException {
		output(instanceID, true, "printNormal", data, station);
	}

	@Implementation
	protected void jniprintBitmap(int instanceID, int station, int alignment, int width, int height, byte[] data) throws TGCSMPOSException {
		output(instanceID, true, "printBitmap", data, station, alignment, width, height);
	}

	@Implementation
	protected void jnitransactionPrint(int instanceID, int station, int control) throws TGCSMPOSException {
		output(instanceID, true, "transactionPrint", null, station, control);
	}

	@Implementation
	protected void jnirotatePrint(int instanceID, int station, int rotation) throws TGCSMPOSException {
		// rotation 259 is queued with output id 0
		output(instanceID, rotation != 259, "rotatePrint", null, station, rotation);
	}

	@Implementation
	protected void jniprinterDocBeginInsertion(int instanceID, int timeout) throws TGCSMPOSException {
		record(instanceID, "beginInsertion", timeout);
	}

	@Implementation
	protected void jniprinterDocEndInsertion(int instanceID) throws TGCSMPOSException {
		record(instanceID, "endInsertion");
		set(instanceID, "SlpEmpty", false);
	}

	@Implementation
	protected void jniprinterDocBeginRemoval(int instanceID, int timeout) throws TGCSMPOSException {
		record(instanceID, "beginRemoval", timeout);
	}

	@Implementation
	protected void jniprinterDocEndRemoval(int instanceID) throws TGCSMPOSException {
		record(instanceID, "endRemoval");
		set(instanceID, "SlpEmpty", true);
	}

	@Implementation
	protected void jnichangePrintSide(int instanceID, int side) throws TGCSMPOSException {
		record(instanceID, "changePrintSide", side);
		set(instanceID, "SlpPrintSide", side);
	}

	@Implementation
	protected boolean jnigetAsyncMode(int instanceID) throws TGCSMPOSException {
		return state(instanceID).asyncMode;
	}

	@Implementation
	protected void jnisetAsyncMode(int instanceID, boolean value) throws TGCSMPOSException {
		state(instanceID).asyncMode = value;
	}

	@Implementation
	protected boolean jnigetCapSlpLeft90(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "CapSlpLeft90");
	}

	@Implementation
	protected boolean jnigetSlpPresent(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "CapSlpPresent");
	}

	@Implementation
	protected boolean jnigetCapSlpRight90(int instanceID) {
		return false;
	}

	@Implementation
	protected boolean jnigetCapSlpRotate180(int instanceID) {
		return false;
	}

	@Implementation
	protected boolean jnigetCoverOpen(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "CoverOpen");
	}

	@Implementation
	protected int jnigetErrorLevel(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "ErrorLevel");
	}

	@Implementation
	protected int jnigetCharacterSet(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "CharacterSet");
	}

	@Implementation
	protected void jnisetCharacterSet(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "CharacterSet", value);
	}

	@Implementation
	protected String jnigetCharacterSetList(int instanceID) throws TGCSMPOSException {
		return (String) get(instanceID, "CharacterSetList");
	}

	@Implementation
	protected boolean jnigetFlagWhenIdle(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "FlagWhenIdle");
	}

	@Implementation
	protected void jnisetFlagWhenIdle(int instanceID, boolean value, int queueCount) throws TGCSMPOSException {
		set(instanceID, "FlagWhenIdle", value);
	}

	@Implementation
	protected int jnigetMapMode(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "MapMode");
	}

	@Implementation
	protected void jnisetMapMode(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "MapMode", value);
	}

	@Implementation
	protected int jnigetRecLineChars(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "RecLineChars");
	}

	@Implementation
	protected void jnisetRecLineChars(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "RecLineChars", value);
	}

	@Implementation
	protected String jnigetRecLineCharList(int instanceID) throws TGCSMPOSException {
		return (String) get(instanceID, "RecLineCharsList");
	}

	@Implementation
	protected int jnigetRecLineHeight(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "RecLineHeight");
	}

	@Implementation
	protected void jnisetRecLineHeight(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "RecLineHeight", value);
	}

	/** In dots, whatever the map mode: the printer code sets map mode 1 (dots) to read it. */
	@Implementation
	protected int jnigetRecLineWidth(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "RecLineWidth");
	}

	@Implementation
	protected boolean jnigetRecEmpty(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "RecEmpty");
	}

	@Implementation
	protected String jnigetSlipLineCharsList(int instanceID) throws TGCSMPOSException {
		return (String) get(instanceID, "SlpLineCharsList");
	}

	@Implementation
	protected int jnigetSlipLineChars(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "SlpLineChars");
	}

	@Implementation
	protected void jnisetSlipLineChars(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "SlpLineChars", value);
	}

	@Implementation
	protected int jnigetSlipLineHeight(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "SlpLineHeight");
	}

	@Implementation
	protected void jnisetSlipLineHeight(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "SlpLineHeight", value);
	}

	@Implementation
	protected int jnigetSlipLineSpacing(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "SlpLineSpacing");
	}

	@Implementation
	protected void jnisetSlipLineSpacing(int instanceID, int value) throws TGCSMPOSException {
		set(instanceID, "SlpLineSpacing", value);
	}

	@Implementation
	protected int jnigetSlipPrintSide(int instanceID) throws TGCSMPOSException {
		return (Integer) get(instanceID, "SlpPrintSide");
	}

	@Implementation
	protected boolean jnigetSlipEmpty(int instanceID) throws TGCSMPOSException {
		return (Boolean) get(instanceID, "SlpEmpty");
	}

	@Implementation
	protected void jniValidateAttributesPercentage(int instanceID, int percentage) {
	}

	@Implementation
	protected void jniValidateAttributesBarCode(int instanceID, int station, String data, int symbology, int height, int width, int alignment, int textPosition) {
	}

	@Implementation
	protected void jniValidateAttributesWidth(int instanceID, int station, int width) {
	}

	@Implementation
	protected void jniValidateAttributesAlignmentPrintBitmap(int instanceID, int aligment) {
	}

	@Implementation
	protected void jniValidateAttributesStation(int instanceID, int station) {
	}

	@Implementation
	protected void jniValidateAttributesTransaction(int instanceID, int control) {
	}

	@Implementation
	protected void jniValidateAttributesRotation(int instanceID, int station, int rotation) {
	}

	@Implementation
	protected void jniValidateImageDimensions(int instanceID, int station, int width, int height) {
	}

	@Implementation
	protected void jniValidateAttributesPrintNormal(int instanceID, int station, byte[] data) {
	}

	@Implementation
	protected void jniSetOuptutIDControlRotation(int instanceID, int station, int rotation) {
	}

	@Implementation
	protected void jniSetOuptutIDControlTransaction(int instanceID, int station, int control) {
	}

	/** In async mode each output takes the next output id; synchronous output has id 0. */
	@Implementation
	protected int jniGetOutputIDControlled(int instanceID, int station) throws TGCSMPOSException {
		Instance i = state(instanceID);
		synchronized (i) {
			if (!i.asyncMode) {
				return 0;
			}
			i.pendingOutputIDs.add(++i.lastOutputID);
			return i.lastOutputID;
		}
	}
}
