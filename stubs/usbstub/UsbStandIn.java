package usbstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the USB printer and cash drawer, which can't be had here: builds the device
 * (vendor 0x0F66; interface 1 with interrupt IN 0x82, interface 2 with bulk OUT 0x03 and bulk IN
 * 0x83, interface 0 without endpoints) on Robolectric's ShadowUsbManager, records what the host
 * sends it through ShadowUsbConnection and ShadowUsbRequestStandIn, and answers IN transfers from
 * what a test or example queued with answer(): a bulk IN transfer waits up to its timeout for it.
 */
public class UsbStandIn {
	public static final int VENDOR_ID = 0x0F66;
	public static final int INTERRUPT_IN = 0x82, BULK_OUT = 0x03, BULK_IN = 0x83, CONTROL = 0;

	/** One transfer the host sent: a control transfer's setup values, or an endpoint's bytes. */
	public static final class Transfer {
		public final int requestType, request, value, index, endpoint;
		public final byte[] data;

		Transfer(int requestType, int request, int value, int index, int endpoint, byte[] data) {
			this.requestType = requestType;
			this.request = request;
			this.value = value;
			this.index = index;
			this.endpoint = endpoint;
			this.data = data;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(endpoint == CONTROL
					? String.format("control(0x%02x, 0x%02x, 0x%04x, %d)", requestType, request, value, index)
					: String.format("bulk(0x%02x)", endpoint));
			for (byte b : data) {
				sb.append(String.format(" %02x", b));
			}
			return sb.toString();
		}
	}

	static final Map<String, UsbStandIn> plugged = new HashMap<String, UsbStandIn>();
	static int deviceCounter = 0;

	public final UsbDevice device;
	public final List<Transfer> sent = new ArrayList<Transfer>();
	public int openConnections = 0;
	/** False makes the device take no data: control OUT transfers fail, bulk OUT ones wait out their timeout and fail. */
	public volatile boolean takesData = true;
	final Map<Integer, LinkedList<byte[]>> answers = new HashMap<Integer, LinkedList<byte[]>>();

	UsbStandIn(UsbDevice device) {
		this.device = device;
	}

	static synchronized void reset() {
		plugged.clear();
		deviceCounter = 0;
	}

	static synchronized UsbStandIn of(UsbDevice device) {
		return plugged.get(device.getDeviceName());
	}

	/** Builds the device with this product id and plugs it in, with or without permission. */
	public static UsbStandIn plug(int productId, boolean permission) {
		UsbInterface[] interfaces = {
				new UsbInterface(0, 0, "hid", 3, 0, 0),
				new UsbInterface(1, 0, "status", 3, 0, 0),
				new UsbInterface(2, 0, "data", 0xff, 0, 0) };
		interfaces[0].setEndpoints(new UsbEndpoint[0]);
		interfaces[1].setEndpoints(new UsbEndpoint[] { new UsbEndpoint(INTERRUPT_IN, 3, 64, 10) });
		interfaces[2].setEndpoints(new UsbEndpoint[] { new UsbEndpoint(BULK_OUT, 2, 64, 0), new UsbEndpoint(BULK_IN, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
		configuration.setInterfaces(interfaces);
		UsbStandIn standIn;
		synchronized (UsbStandIn.class) {
			String name = String.format("/dev/bus/usb/001/%03d", ++deviceCounter);
			standIn = new UsbStandIn(new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "stand-in", "POS device",
					"1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(
					new IUsbSerialReader.Stub() {
						public String getSerial(String packageName) {
							return "0001";
						}
					}));
			plugged.put(name, standIn);
		}
		shadowOf(usbManager()).addOrUpdateUsbDevice(standIn.device, permission);
		return standIn;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Plugs the device in and sends the attach broadcast, as Android does. */
	public static UsbStandIn attach(int productId, boolean permission) {
		UsbStandIn standIn = plug(productId, permission);
		standIn.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		return standIn;
	}

	/** Unplugs the device and sends the detach broadcast. */
	public void detach() {
		// Open connections keep answering after this, unlike Android, where transfers on a
		// detached device fail.
		shadowOf(usbManager()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Queues bytes that the device answers on the next IN transfer of this endpoint (CONTROL for 0). */
	public synchronized void answer(int endpoint, byte[] data) {
		if (!answers.containsKey(endpoint)) {
			answers.put(endpoint, new LinkedList<byte[]>());
		}
		answers.get(endpoint).add(data);
		notifyAll();
	}

	/** What the host sent, in order. */
	public synchronized List<Transfer> sent() {
		return new ArrayList<Transfer>(sent);
	}

	/** The next answer queued for this endpoint, waiting for one up to timeout ms (0: until interrupted; negative: not at all). */
	synchronized byte[] nextAnswer(int endpoint, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		LinkedList<byte[]> queue;
		while ((queue = answers.get(endpoint)) == null || queue.isEmpty()) {
			long left = timeout == 0 ? 0 : end - System.currentTimeMillis();
			if (timeout < 0 || (timeout > 0 && left <= 0)) {
				return null;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return queue.poll();
	}

	synchronized void record(Transfer transfer) {
		sent.add(transfer);
	}
}
