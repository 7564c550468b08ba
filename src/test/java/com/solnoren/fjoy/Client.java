/*
 * Stands in for a screen bound to MyService. Its Messenger's handler runs on the main looper and
 * keeps a copy of every message. The static helpers set up the shadow Bluetooth peer, deliver the
 * device picker's result and pump the main looper until a condition holds. Tests send with replyTo
 * set to messenger, then wait for a message kind with await.
 */
package com.solnoren.fjoy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A client of MyService that records what it is sent; runs the main looper while threads work. */
class Client {
	final List<Message> received = new ArrayList<Message>();
	final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message after handling it, so only a copy can be kept.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			received.add(copy);
		}
	});

	static final String ROBOT_ADDRESS = "00:11:22:33:AA:BB";

	/** Turns the adapter on and gives the paired peer, named "Robot". */
	static BluetoothDevice robot() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ROBOT_ADDRESS);
		shadowOf(device).setName("Robot");
		return device;
	}

	/** The system's device picker reports the device the user picked. */
	static void pick(BluetoothDevice device) {
		Intent picked = new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
		picked.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(picked);
	}

	/** Runs MyService as the app does, so that the screens' bindService reaches it. */
	static MyService runService() {
		Application app = RuntimeEnvironment.getApplication();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(new Intent(app, MyService.class)));
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier condition) {
		// Gives up after five seconds. Between checks it sleeps 5 ms so the Bluetooth threads can
		// run.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling first delivers what background threads have posted to the main looper before
			// the condition is checked.
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Message await(int what) {
		waitUntil(() -> last(what) != null);
		return last(what);
	}

	Message last(int what) {
		// The search runs from the end, so the newest message of that kind wins.
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).what == what)
				return received.get(i);
		return null;
	}
}
