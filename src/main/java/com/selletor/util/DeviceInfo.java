/*
 * Writes a snapshot of the device to the Android log under one tag: the SDK version string, build
 * properties, screen size, installed package names, running processes with their PIDs, and the
 * runtime's current heap size. The instance only holds the context passed in at construction, and
 * the single logging method reads every value at call time, so nothing is cached between calls.
 */
package com.selletor.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.util.List;

public class DeviceInfo {
	
	private static final String APP_TAG = "DEVICE_INFO";
	private static final String SDK_DRIVER_VERSION = "1.3.11";
	/**
	 * Must be an Activity whenever printDeviceInformation runs, because the display lookup casts
	 * it; any other Context type throws ClassCastException at that point.
	 */
	private Context context;

	public DeviceInfo(Context cont) {
		context = cont;
	}

	public void printDeviceInformation() {

		Log.i(APP_TAG, "MOBILE SDK VERSION : " + SDK_DRIVER_VERSION);
		Log.i(APP_TAG, "###### COLLECTING INFORMATION ######");
		Log.i(APP_TAG, "Build.ID " + Build.ID);
		Log.i(APP_TAG, "Build.USER " + Build.USER);
		Log.i(APP_TAG, "Build.SERIAL " + Build.SERIAL);
		Log.i(APP_TAG, "Build.BOARD " + Build.BOARD);
		Log.i(APP_TAG, "Build.BOOTLOADER " + Build.BOOTLOADER);
		Log.i(APP_TAG, "Build.BRAND " + Build.BRAND);
		Log.i(APP_TAG, "Build.DEVICE " + Build.DEVICE);
		Log.i(APP_TAG, "Build.DISPLAY " + Build.DISPLAY);
		Log.i(APP_TAG, "Build.HARDWARE " + Build.HARDWARE);
		Log.i(APP_TAG, "Build.HOST " + Build.HOST);
		Log.i(APP_TAG, "Build.MANUFACTURER " + Build.MANUFACTURER);
		Log.i(APP_TAG, "Build.MODEL " + Build.MODEL);
		Log.i(APP_TAG, "Build.PRODUCT " + Build.PRODUCT);
		Log.i(APP_TAG, "Build.VERSION.CODENAME " + Build.VERSION.CODENAME);
		Log.i(APP_TAG, "Build.VERSION.INCREMENTAL "
				+ Build.VERSION.INCREMENTAL);
		Log.i(APP_TAG, "Build.VERSION.RELEASE " + Build.VERSION.RELEASE);
		Log.i(APP_TAG, "Build.VERSION.SDK " + Build.VERSION.SDK_INT);
		Log.i(APP_TAG, "Build.VERSION.RELEASE " + Build.VERSION.RELEASE);
		// Screen size comes from the activity's window manager; getSize fills the Point in place,
		// with x as width and y as height in pixels.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		Log.i(APP_TAG, "Display Resolution (W/H): " + size.x + " " + size.y);

		// GET_META_DATA also requests each app's meta-data, though only the package name is logged
		// below.
		List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		Log.i(APP_TAG, "###### Installed packages ######");
		for (ApplicationInfo packageInfo : packages) {
			Log.i(APP_TAG, "- - - " + packageInfo.packageName);
		}

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am
				.getRunningAppProcesses();

		Log.i(APP_TAG, "###### Running applications ######");
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			Log.i(APP_TAG, "* * " + procInfo.processName + " PID: " + procInfo.pid);
		}

		// totalMemory is the heap this process has currently reserved, not the device's RAM, so
		// the figure can grow as the runtime expands its heap.
		Runtime runtime = Runtime.getRuntime();
		Log.i(APP_TAG,"Total memory in JVM (bytes) : "+ runtime.totalMemory());

	}

}
