package usbstub;

import static org.robolectric.shadow.api.Shadow.extract;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Stand-in for a connection to the USB printer or cash drawer (see UsbStandIn): records control
 * transfers and bulk OUT bytes, answers IN transfers from what was queued for the device, and else
 * returns -1, a bulk IN transfer once its timeout is out; requestWait completes the requests
 * queued on the connection, in order.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
	UsbStandIn standIn;
	boolean open = true;
	final LinkedList<UsbRequest> queuedRequests = new LinkedList<UsbRequest>();

	@Resetter
	public static void reset() {
		UsbStandIn.reset();
	}

	@Implementation
	protected void __constructor__(UsbDevice device) {
		standIn = UsbStandIn.of(device);
		synchronized (standIn) {
			standIn.openConnections++;
		}
	}

	@Implementation
	protected void close() {
		synchronized (standIn) {
			if (open) {
				open = false;
				standIn.openConnections--;
			}
		}
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// Ignores interface and force and succeeds while open; Android can fail the claim.
		return open;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return open;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		boolean in = (requestType & 0x80) != 0;
		standIn.record(new UsbStandIn.Transfer(requestType & 0xff, request & 0xff, value & 0xffff, index,
				UsbStandIn.CONTROL, in ? new byte[0] : Arrays.copyOf(buffer, length)));
		// Timeout is ignored: a control IN with nothing queued fails at once, where Android waits
		// up to it.
		return in ? read(UsbStandIn.CONTROL, buffer, length, -1) : standIn.takesData ? length : -1;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if ((endpoint.getAddress() & 0x80) == 0) {
			if (!standIn.takesData) {
				// nothing is ever answered on an OUT endpoint: this waits out the timeout
				standIn.nextAnswer(endpoint.getAddress(), timeout);
				return -1;
			}
			standIn.record(new UsbStandIn.Transfer(0, 0, 0, 0, endpoint.getAddress(), Arrays.copyOf(buffer, length)));
			return length;
		}
		return read(endpoint.getAddress(), buffer, length, timeout);
	}

	/** Takes the device's answer, waiting for it as UsbStandIn.nextAnswer does. */
	int read(int endpoint, byte[] buffer, int length, int timeout) {
		byte[] answer = open ? standIn.nextAnswer(endpoint, timeout) : null;
		if (answer == null) {
			return -1;
		}
		int count = Math.min(length, answer.length);
		System.arraycopy(answer, 0, buffer, 0, count);
		return count;
	}

	void queue(UsbRequest request) {
		synchronized (queuedRequests) {
			queuedRequests.add(request);
		}
	}

	@Implementation
	protected UsbRequest requestWait() {
		UsbRequest request;
		synchronized (queuedRequests) {
			request = queuedRequests.poll();
		}
		if (request != null) {
			((ShadowUsbRequestStandIn) extract(request)).complete();
		}
		return request;
	}
}
