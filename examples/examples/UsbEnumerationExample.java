package examples;

import com.selletor.hid.android.UsbEnumeration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import usbstub.UsbStandIn;

/**
 * Launches the UsbEnumeration activity beside the stand-in drawer, then with no device plugged,
 * and prints the activity's text and what the drawer received.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbEnumerationExample {

	@Test
	public void launch() {
		// true plugs the drawer with permission granted, so the activity can open it during setup.
		UsbStandIn drawer = UsbStandIn.plug(17717, true);
		UsbEnumeration activity = Robolectric.buildActivity(UsbEnumeration.class).setup().get();
		System.out.println("With the drawer plugged, the activity shows:\n" + activity.getTextView().getText());
		System.out.println("The drawer received:");
		for (UsbStandIn.Transfer transfer : drawer.sent()) {
			System.out.println("  " + transfer);
		}
		// Detaching makes the activity release the drawer, so the count printed should be 0.
		drawer.detach();
		System.out.println("Detached, the drawer has " + drawer.openConnections + " open connections");
	}

	@Test
	public void launchWithNoDevice() {
		UsbEnumeration activity = Robolectric.buildActivity(UsbEnumeration.class).setup().get();
		System.out.println("With no device plugged, the activity shows:\n" + activity.getTextView().getText());
	}
}
