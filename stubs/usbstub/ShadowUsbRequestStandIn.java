package usbstub;

import static org.robolectric.shadow.api.Shadow.extract;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for a USB request to the printer or cash drawer (see UsbStandIn): queue() hands the
 * request to its connection, whose requestWait completes it: an IN request then takes what was
 * queued for its endpoint, an OUT request is recorded.
 */
@Implements(UsbRequest.class)
public class ShadowUsbRequestStandIn {
	@RealObject
	UsbRequest realRequest;
	ShadowUsbConnection connection;
	UsbEndpoint endpoint;
	ByteBuffer buffer;
	int length;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		// as on Android, a request needs an endpoint
		endpoint.getAddress();
		this.connection = extract(connection);
		this.endpoint = endpoint;
		return true;
	}

	/**
	 * Frees nothing, unlike Android, which releases the request's native resources.
	 */
	@Implementation
	protected void close() {
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		this.buffer = buffer;
		this.length = Math.min(length, buffer.remaining());
		connection.queue(realRequest);
		return true;
	}

	/** Called by requestWait: an OUT request is recorded, an IN request takes the device's answer. */
	void complete() {
		byte[] data = new byte[length];
		if ((endpoint.getAddress() & 0x80) == 0) {
			buffer.duplicate().get(data);
			connection.standIn.record(new UsbStandIn.Transfer(0, 0, 0, 0, endpoint.getAddress(), data));
		} else {
			int count = connection.read(endpoint.getAddress(), data, length, -1);
			if (count > 0) {
				buffer.put(data, 0, count);
			}
		}
	}
}
