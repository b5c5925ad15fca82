package driverstub;

import com.selletor.tgcsapi.ConfiguredDevice;
import com.selletor.tgcsapi.POSErrorEvent;
import com.selletor.tgcsapi.POSOutputCompleteEvent;
import com.selletor.tgcsapi.TGCSMPOSDevice;
import com.selletor.tgcsapi.TGCSMPOSException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native driver library tgcscpplib, which can't be had here: a Robolectric shadow
 * of the jni methods of TGCSMPOSDevice. It keeps each registered instance's state and properties,
 * records the output it is given, and hands the device its events as the driver does.
 */
@Implements(TGCSMPOSDevice.class)
public class ShadowTGCSMPOSDevice {

	/** One output the printer received: the call with its arguments, and its bytes if any. */
	public static final class Output {
		public final String call;
		public final byte[] data;

		Output(String call, byte[] data) {
			this.call = call;
			this.data = data;
		}

		@Override
		public String toString() {
			return call + (data == null ? "" : " " + data.length + " bytes");
		}
	}

	/** The driver's state of one registered instance. */
	public static final class Instance {
		public final String name;
		public final TGCSMPOSDevice device;
		public boolean registered = true, opened, claimed, enabled, dataEventEnabled, asyncMode;
		public final List<Output> outputs = new ArrayList<Output>();
		final Map<String, Object> properties = new HashMap<String, Object>();
		final LinkedList<Integer> pendingOutputIDs = new LinkedList<Integer>();
		int lastOutputID;
		String failedCall;
		int failedOutputID;

		Instance(String name, TGCSMPOSDevice device) {
			this.name = name;
			this.device = device;
		}

		public Object get(String property) {
			return properties.containsKey(property) ? properties.get(property) : DEFAULTS.get(property);
		}
	}

	/** Plausible values of a receipt/slip printer for the properties that nothing has set. */
	static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();
	static {
		DEFAULTS.put("CharacterSet", 437);
		DEFAULTS.put("CharacterSetList", "437,850,858,1252,997,998,999");
		DEFAULTS.put("MapMode", 1);
		DEFAULTS.put("RecLineChars", 44);
		DEFAULTS.put("RecLineCharsList", "44,56");
		DEFAULTS.put("RecLineHeight", 24);
		DEFAULTS.put("RecLineWidth", 576);
		DEFAULTS.put("RecEmpty", false);
		DEFAULTS.put("SlpLineChars", 60);
		DEFAULTS.put("SlpLineCharsList", "60,75");
		DEFAULTS.put("SlpLineHeight", 24);
		DEFAULTS.put("SlpLineSpacing", 30);
		DEFAULTS.put("SlpPrintSide", 1);
		DEFAULTS.put("SlpEmpty", true);
		DEFAULTS.put("CapSlpLeft90", true);
		DEFAULTS.put("CapSlpPresent", true);
		DEFAULTS.put("CoverOpen", false);
		DEFAULTS.put("ErrorLevel", 1);
		DEFAULTS.put("FlagWhenIdle", false);
	}

	static final Map<Integer, Instance> instances = new HashMap<Integer, Instance>();
	static int instanceCounter = 0;
	static int failNextOutput = 0;
	static String[] configuredDevices = new String[0];
	/** The file the last loadMICRExceptionFile call named. */
	public static String micrExceptionFile;

	@RealObject
	TGCSMPOSDevice realDevice;

	@Resetter
	public static synchronized void reset() {
		instances.clear();
		instanceCounter = 0;
		failNextOutput = 0;
		configuredDevices = new String[0];
		micrExceptionFile = null;
	}

	/** The driver's state of the instance the device registered last. */
	public static synchronized Instance of(TGCSMPOSDevice device) {
		Instance found = null;
		for (Instance i : instances.values()) {
			if (i.device == device && (found == null || i.registered)) {
				found = i;
			}
		}
		return found;
	}

	/** Makes the next output fail; in async mode the device gets an error event with this response. */
	public static synchronized void failNextOutput(int errorResponse) {
		failNextOutput = errorResponse;
	}

	static synchronized Instance state(int instanceID) throws TGCSMPOSException {
		Instance i = instances.get(instanceID);
		if (i == null || !i.registered) {
			throw new TGCSMPOSException(TGCSMPOSException.POS_E_CLOSED, 0, "POS_E_CLOSED(101, 0)");
		}
		return i;
	}

	static void set(int instanceID, String property, Object value) throws TGCSMPOSException {
		state(instanceID).properties.put(property, value);
	}

	static Object get(int instanceID, String property) throws TGCSMPOSException {
		return state(instanceID).get(property);
	}

	/** Records a call that is no output: directIO, clearInput, slip insertion and removal... */
	static void record(int instanceID, String call, Object... args) throws TGCSMPOSException {
		Instance i = state(instanceID);
		synchronized (i) {
			i.outputs.add(new Output(call + Arrays.toString(args), null));
		}
	}

	/**
	 * Records one output; in async mode it ends with an output complete event for its output id,
	 * or, when a test made it fail, with an error event and a thrown exception.
	 */
	static void output(int instanceID, boolean takesOutputID, String call, byte[] data, Object... args) throws TGCSMPOSException {
		Instance i = state(instanceID);
		String signature = call + Arrays.toString(args);
		String callAndBytes = signature + Arrays.toString(data);
		int outputID = 0;
		int fail;
		synchronized (ShadowTGCSMPOSDevice.class) {
			fail = failNextOutput;
			failNextOutput = 0;
		}
		synchronized (i) {
			if (i.asyncMode && takesOutputID) {
				// a retry of the output that failed (same call, same bytes) keeps its output id
				if (callAndBytes.equals(i.failedCall)) {
					outputID = i.failedOutputID;
				} else if (!i.pendingOutputIDs.isEmpty()) {
					outputID = i.pendingOutputIDs.poll();
				}
			}
			i.failedCall = null;
			if (fail != 0) {
				i.failedCall = callAndBytes;
				i.failedOutputID = outputID;
			} else {
				i.outputs.add(new Output(signature, data));
			}
		}
		if (fail != 0) {
			if (i.asyncMode) {
				i.device.handleEvent(new POSErrorEvent(i.device, 1, fail));
				if (fail == 12) {
					// once the error event is handled, a flush drops the buffered outputs: their
					// ids are not handed out
					synchronized (i) {
						i.pendingOutputIDs.clear();
					}
				}
			}
			throw new TGCSMPOSException(111, 0, "POS_E_FAILURE(111, 0)");
		}
		if (i.asyncMode) {
			i.device.handleEvent(new POSOutputCompleteEvent(i.device, outputID));
		}
	}

	@Implementation
	public static String getVersion() {
		return "tgcscpplib stand-in 1.0";
	}

	/** Each line that is not blank or a # comment names a configured device by its first word. */
	@Implementation
	public static void loadConfigurationFile(String fileName) throws TGCSMPOSException {
		List<String> names = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					names.add(line.split("[\\s=,]", 2)[0]);
				}
			}
		} catch (IOException e) {
			throw new TGCSMPOSException(109, 0, "POS_E_NOEXIST(109, 0) " + fileName);
		}
		synchronized (ShadowTGCSMPOSDevice.class) {
			configuredDevices = names.toArray(new String[0]);
		}
	}

	@Implementation
	protected static synchronized ConfiguredDevice[] getConfiguredDevices() {
		ConfiguredDevice[] devices = new ConfiguredDevice[configuredDevices.length];
		for (int i = 0; i < devices.length; i++) {
			devices[i] = new ConfiguredDevice(configuredDevices[i]);
		}
		return devices;
	}

	@Implementation
	public static synchronized void loadMICRExceptionFile(String fileName) {
		micrExceptionFile = fileName;
	}

	@Implementation
	protected void preRegisterInstance(int vid) {
	}

	@Implementation
	protected int registerInstance(String deviceName, int vid) {
		synchronized (ShadowTGCSMPOSDevice.class) {
			int instanceID = ++instanceCounter;
			instances.put(instanceID, new Instance(deviceName, realDevice));
			return instanceID;
		}
	}

	@Implementation
	protected void deRegisterInstance(int instanceID, int vid) throws TGCSMPOSException {
		state(instanceID).registered = false;
	}

	@Implementation
	protected void openCheck(int instanceID) {
	}

	@Implementation
	protected void openClaimEnableCheck(int instanceID) {
	}

	@Implementation
	protected int jniincGetOutputID(int instanceID) throws TGCSMPOSException {
		Instance i = state(instanceID);
		synchronized (i) {
			return ++i.lastOutputID;
		}
	}

	@Implementation
	protected int jnigetOutputID(int instanceID) throws TGCSMPOSException {
		return state(instanceID).lastOutputID;
	}

	@Implementation
	protected void jniopen(int instanceID, String deviceName) throws TGCSMPOSException {
		state(instanceID).opened = true;
	}

	@Implementation
	protected void jniclose(int instanceID) throws TGCSMPOSException {
		state(instanceID).opened = false;
	}

	@Implementation
	protected void jniclaim(int instanceID, int timeout) throws TGCSMPOSException {
		state(instanceID).claimed = true;
	}

	@Implementation
	protected void jnirelease(int instanceID) throws TGCSMPOSException {
		state(instanceID).claimed = false;
	}

	@Implementation
	protected void jnidirectIO(int instanceID, int command, int data) throws TGCSMPOSException {
		record(instanceID, "directIO", command, data);
	}

	@Implementation
	protected void jniclearInput(int instanceID) throws TGCSMPOSException {
		record(instanceID, "clearInput");
	}

	@Implementation
	protected void jniclearOutput(int instanceID) throws TGCSMPOSException {
		Instance i = state(instanceID);
		synchronized (i) {
			i.pendingOutputIDs.clear();
		}
		record(instanceID, "clearOutput");
	}

	@Implementation
	protected boolean jnigetClaimed(int instanceID) throws TGCSMPOSException {
		return state(instanceID).claimed;
	}

	@Implementation
	protected boolean jnigetDeviceEnabled(int instanceID) throws TGCSMPOSException {
		return state(instanceID).enabled;
	}

	@Implementation
	protected void jnisetDeviceEnabled(int instanceID, boolean deviceEnabled) throws TGCSMPOSException {
		state(instanceID).enabled = deviceEnabled;
	}

	@Implementation
	protected boolean jnigetDataEventEnabled(int instanceID) throws TGCSMPOSException {
		return state(instanceID).dataEventEnabled;
	}

	@Implementation
	protected void jnisetDataEventEnabled(int instanceID, boolean dataEventEnabled) throws TGCSMPOSException {
		state(instanceID).dataEventEnabled = dataEventEnabled;
	}

	@Implementation
	protected String jnigetPhysicalDeviceName(int instanceID) throws TGCSMPOSException {
		return state(instanceID).name;
	}
}
