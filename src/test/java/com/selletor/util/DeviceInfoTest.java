/*
 * Builds an activity under Robolectric, has DeviceInfo log its report, and checks a few of the
 * lines that ShadowLog captured under the DEVICE_INFO tag.
 */
package com.selletor.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void printDeviceInformationLogsFromAnActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new DeviceInfo(activity).printDeviceInformation();

		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEVICE_INFO")) {
			lines.add(item.msg);
		}
		assertTrue(lines.contains("MOBILE SDK VERSION : 1.3.11"));
		assertTrue(lines.contains("###### Running applications ######"));
		// The memory total must be the last line logged. The resolution is matched anywhere in the
		// joined list, since its values follow the label.
		assertTrue(lines.get(lines.size() - 1).startsWith("Total memory in JVM (bytes) : "));
		assertTrue(lines.toString().contains("Display Resolution (W/H): "));
	}
}
