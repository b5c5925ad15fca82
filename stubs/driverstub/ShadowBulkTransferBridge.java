package driverstub;

import com.selletor.hid.android.BulkTransferBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the part of the native driver library tgcscpplib that takes what BulkTransferBridge
 * reads from the printer: a Robolectric shadow of its jni methods that records the status and data
 * buffers handed to it, per device id.
 */
@Implements(BulkTransferBridge.class)
public class ShadowBulkTransferBridge {
	static final Map<Integer, List<byte[]>> statusData = new HashMap<Integer, List<byte[]>>();
	static final Map<Integer, List<byte[]>> bufferedData = new HashMap<Integer, List<byte[]>>();

	@Resetter
	public static synchronized void reset() {
		statusData.clear();
		bufferedData.clear();
	}

	/** The status buffers handed to jniparseStatusData for this device id, in order. */
	public static synchronized List<byte[]> statusData(int deviceId) {
		return new ArrayList<byte[]>(listOf(statusData, deviceId));
	}

	/** The packets handed to jnibufferData for this device id, in order. */
	public static synchronized List<byte[]> bufferedData(int deviceId) {
		return new ArrayList<byte[]>(listOf(bufferedData, deviceId));
	}

	static List<byte[]> listOf(Map<Integer, List<byte[]>> map, int deviceId) {
		if (!map.containsKey(deviceId)) {
			map.put(deviceId, new ArrayList<byte[]>());
		}
		return map.get(deviceId);
	}

	@Implementation
	protected void jnibufferData(int deviceId, byte[] buffer) {
		synchronized (ShadowBulkTransferBridge.class) {
			listOf(bufferedData, deviceId).add(buffer.clone());
		}
	}

	@Implementation
	protected void jniparseStatusData(int deviceId, byte[] buffer) {
		synchronized (ShadowBulkTransferBridge.class) {
			listOf(statusData, deviceId).add(buffer.clone());
		}
	}

	@Implementation
	protected void jniSamsungWrite(int deviceId, int op) {
	}

	@Implementation
	protected void jniSamsungRead(int deviceId, int op) {
	}
}
