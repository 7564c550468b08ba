/*
 * Sets up and drives one pad screen against a real MyService and the shadow Bluetooth socket. The
 * constructor adds the sensors, starts the service, registers a watcher and picks the device,
 * returning only once the link is up. start then builds the pad and fires its surface callbacks;
 * touch, key and tilt feed input, while state reads what the peer received. start must come before
 * any call that uses the pad, and leave, comeBack and finish need the controller it sets.
 */
package com.solnoren.fjoy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Runs a pad as the app does: MyService connected to the shadow Bluetooth peer, the pad bound to
 * it, the controls' surfaces created as the system would, and fingers and keys on the window.
 */
class PadHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Both sensors are added to the shadow SensorManager in the constructor, before any pad is
	 * started.
	 */
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	final BluetoothSocket socket;
	private final InputStream peer;
	private ActivityController<? extends Activity> controller;
	private Activity pad;
	private byte[] last;
	/**
	 * Set on each ACTION_DOWN and reused by the later events of that gesture.
	 */
	private long downTime;

	PadHarness() throws IOException {
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(orientation);
		BluetoothDevice device = Client.robot();
		// This is the socket the service's connect will use, so peer reads exactly what the pad
		// writes.
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		peer = shadowOf(socket).getOutputStreamSink();
		MyService service = Client.runService();
		Client watcher = new Client();
		Message register = Message.obtain(null, MyService.MSG_REGISTER_CLIENT);
		register.replyTo = watcher.messenger;
		try {
			new Messenger(service.onBind(new Intent(app, MyService.class))).send(register);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		Client.pick(device);
		// Waiting for the name ensures the pad starts with the link already up.
		watcher.await(MyService.MSG_CONNECTED_DEVICE_NAME);
	}

	<T extends Activity> T start(Class<T> padClass) {
		controller = Robolectric.buildActivity(padClass).setup();
		pad = controller.get();
		Client.idle();
		// The fake holders never report a surface on their own, so their callbacks are called by
		// hand after setup; without this the controls would never hear that a surface exists.
		eachSurface(pad.getWindow().getDecorView(), SurfaceHolder.Callback::surfaceCreated);
		return padClass.cast(pad);
	}

	/** The system destroys the surfaces, then the screen. */
	void finish() {
		// The surfaces go first, then pause, stop and destroy run in lifecycle order.
		eachSurface(pad.getWindow().getDecorView(), SurfaceHolder.Callback::surfaceDestroyed);
		controller.pause().stop().destroy();
	}

	/** The user leaves the pad for another screen: it is paused and stopped. */
	void leave() {
		controller.pause().stop();
		Client.idle();
	}

	/** The user comes back to the pad: it is restarted, started and resumed. */
	void comeBack() {
		controller.restart().resume();
		Client.idle();
	}

	/** Tells each drawn control's surface callbacks what the system did with its surface. */
	private static void eachSurface(View view, BiConsumer<SurfaceHolder.Callback, SurfaceHolder> event) {
		if (view instanceof MySurfaceView)
			for (SurfaceHolder.Callback callback : shadowOf((MySurfaceView) view).getFakeSurfaceHolder().getCallbacks())
				event.accept(callback, ((MySurfaceView) view).getHolder());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				eachSurface(((ViewGroup) view).getChildAt(i), event);
	}

	/** Waits until the last state the peer got satisfies the check, and gives it. */
	byte[] state(Predicate<byte[]> check) {
		try {
			awaitState(check);
		} catch (AssertionError e) {
			// The last state seen is added to the failure, so a timeout shows what the peer did
			// get.
			throw new AssertionError("last state " + Arrays.toString(last), e);
		}
		return last;
	}

	private void awaitState(Predicate<byte[]> check) {
		Client.waitUntil(() -> {
			try {
				int n = peer.available();
				if (n > 0) {
					byte[] bytes = new byte[n];
					peer.read(bytes);
					// Everything waiting is read at once and only the final seven bytes are kept,
					// one state being seven bytes. For example, 21 waiting bytes keep bytes 14 to
					// 20, the newest of three states.
					last = Arrays.copyOfRange(bytes, n - 7, n);
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// last survives between calls, so a check can pass on a state read earlier when
			// nothing new arrives.
			return last != null && check.test(last);
		});
	}

	/** True when nothing more reaches the peer for 60 ms (a dozen timer ticks). */
	boolean quiet() throws IOException {
		try {
			Thread.sleep(60);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Client.idle();
		// Nothing is read here, so any bytes still waiting, even ones sent before the sleep, make
		// it false.
		return peer.available() == 0;
	}

	static boolean bit(byte value, int bit) {
		// Bits count from 0 at the lowest; bit(5, 2) masks with 4 and is true, while bit(5, 1) is
		// false.
		return (value & (1 << bit)) != 0;
	}

	/** The peer drops the connection: the pad's lamp turns red. */
	void dropConnection(int lampId) throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
		// It waits on the lamp's drawable rather than on a message, since the pad shows the loss
		// on its lamp.
		Client.waitUntil(() -> lamp(lampId) == R.drawable.upad_light_red);
	}

	View view(int id) {
		return pad.findViewById(id);
	}

	int lamp(int id) {
		// The drawable is identified by the resource it was created from.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The point at the given fraction of a view's width and height, in window coordinates. */
	float[] at(int id, float fx, float fy) {
		View v = view(id);
		// A zero width means the view has not been laid out, and every point would collapse onto
		// its corner.
		assertTrue(v.getWidth() > 0);
		int[] location = new int[2];
		v.getLocationInWindow(location);
		return new float[] {location[0] + v.getWidth() * fx, location[1] + v.getHeight() * fy};
	}

	/**
	 * One touch event as Android hands it to a pad written for its target SDK: every finger goes
	 * to the control that the first one touched, in its coordinates. points[i] is finger i in
	 * window coordinates; index is the finger that acts.
	 */
	void touch(int firstId, int action, int index, float[]... points) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		View first = view(firstId);
		int[] origin = new int[2];
		first.getLocationInWindow(origin);
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Points are made relative to the first view's window position, as that view would
			// receive them.
			coords[i].x = points[i][0] - origin[0];
			coords[i].y = points[i][1] - origin[1];
		}
		// The acting finger's index goes into the pointer index bits; ACTION_POINTER_DOWN (5) for
		// finger 1 gives 5 | 1 << 8 = 261.
		int masked = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), masked, points.length,
				properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// Dispatching to the first view lets its touch listener route each finger.
		first.dispatchTouchEvent(event);
		// Idling delivers whatever the controls posted to the main looper before the caller checks
		// the state.
		Client.idle();
	}

	void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN, 0, at(id, 0.5f, 0.5f));
	}

	void release(int id) {
		touch(id, MotionEvent.ACTION_UP, 0, at(id, 0.5f, 0.5f));
	}

	/**
	 * The Steering and Flight pads' accelerator slider: a quarter from the top is full throttle
	 * (byte 0 = -127), and letting go returns byte 0 to 0.
	 */
	void fullThrottleAndRelease() throws IOException {
		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		quiet();
		float[] quarter = at(R.id.steerpad_btAcceler, 0.5f, 0.25f);
		touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_DOWN, 0, quarter);
		// Waiting for full throttle before letting go ensures both values reach the peer and get
		// checked.
		state(s -> s[0] == -127);
		touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_UP, 0, quarter);
		state(s -> s[0] == 0);
	}

	void key(int action, int keyCode) {
		// The KeyEvent carries only an action and a code, and goes to the activity, so the pad's
		// own key handling sees it.
		pad.dispatchKeyEvent(new KeyEvent(action, keyCode));
		Client.idle();
	}

	void tilt(float x, float y, float z) {
		// Readings are stamped with uptime, so successive ones get increasing timestamps.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x, y, z}).setTimestamp(SystemClock.uptimeMillis()).build());
		Client.idle();
	}
}
