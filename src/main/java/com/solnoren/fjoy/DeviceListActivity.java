/*
 * Carries only the Bundle key for a device address; the class has no screen logic of its own.
 */
package com.solnoren.fjoy;

import android.app.Activity;

/**
 * Holds the extra under which a device address travels to MyService; the device list itself is
 * the system's device picker, so nothing starts this screen.
 */
public class DeviceListActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
