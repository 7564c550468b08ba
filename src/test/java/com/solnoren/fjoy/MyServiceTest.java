/*
 * Drives MyService only through messages. Each test binds a new service instance and registers
 * client as a listener. It then picks the shadow device, sends a message kind, or plays the peer
 * by reading the socket's output sink or closing its input feeder. send always idles the main
 * looper afterwards, so replies already posted are in client.received, while replies from the
 * Bluetooth threads need client.await.
 */
package com.solnoren.fjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** MyService bound as the screens bind it; Robolectric's Bluetooth shadows play the remote device. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Client client = new Client();
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private Sensor accelerometer;
	private Messenger service;

	@Before
	public void bind() throws IOException {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		device = Client.robot();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadows hand every RFCOMM connect the same socket.
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		MyService created = Robolectric.buildService(MyService.class).create().get();
		service = new Messenger(created.onBind(new Intent(context, MyService.class)));
		// Every test starts with client registered, so it hears all later reports.
		send(Message.obtain(null, MyService.MSG_REGISTER_CLIENT));
	}

	private void send(Message msg) {
		msg.replyTo = client.messenger;
		try {
			service.send(msg);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		Client.idle();
	}

	private void pickDevice() {
		Client.pick(device);
		// Returns only after the connect has succeeded and the service has passed the name to its
		// clients.
		client.await(MyService.MSG_CONNECTED_DEVICE_NAME);
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification is looked up under id 1; its content text shows the
		// connection status.
		ShadowNotification notification = shadowOf(shadowOf(nm).getNotification(1));
		return notification.getContentText().toString();
	}

	private void sendState(byte[] state) {
		Message msg = Message.obtain(null, MyService.MESSAGE_WRITE);
		Bundle b = new Bundle();
		// The controller state travels as a byte array under the pad's CONTROLLER_CONDITIONS key.
		b.putByteArray(UniversalPadActivity.CONTROLLER_CONDITIONS, state);
		msg.setData(b);
		send(msg);
	}

	@Test
	public void pickedDeviceConnectsAndClientsHearConnectingThenConnected() {
		assertEquals("not connected", notificationText());
		pickDevice();
		// The first message after picking is MESSAGE_CONNECTING, and it already carries the picked
		// device's name.
		assertEquals(MyService.MESSAGE_CONNECTING, client.received.get(0).what);
		assertEquals("Robot", client.received.get(0).getData().getString(MyService.DEVICE_NAME));
		assertEquals("Robot", client.last(MyService.MSG_CONNECTED_DEVICE_NAME).getData().getString(MyService.DEVICE_NAME));
		assertTrue(notificationText().endsWith("Robot"));
	}

	@Test
	public void controllerStateIsWrittenOnlyWhileConnected() throws IOException {
		InputStream peer = shadowOf(socket).getOutputStreamSink();
		sendState(new byte[] {9, 9, 9, 9, 9, 9, 9});
		// A state sent before any connection never reaches the peer, because
		// BluetoothService.write drops it while not connected.
		assertEquals(0, peer.available());
		pickDevice();
		byte[] state = {0, 127, -127, 5, 4, 1, 2};
		sendState(state);
		byte[] written = new byte[7];
		// After connecting, the seven bytes arrive unchanged and in order, negative values
		// included.
		assertEquals(7, peer.read(written));
		assertArrayEquals(state, written);
	}

	@Test
	public void failedConnectTellsClientsUnableToConnect() throws IOException {
		// The shadow's connect throws this once the socket is closed.
		shadowOf(socket).setConnectException(new IOException("refused"));
		// Closing the socket makes the next connect throw, so picking the device goes down the
		// failure path.
		socket.close();
		Client.pick(device);
		Message failed = client.await(MyService.MESSAGE_UNABLE_TO_CONNECT);
		// The failure reaches clients with a toast text, and the notification falls back to the
		// not-connected text.
		assertEquals("unable to connect", failed.getData().getString(MyService.TOAST));
		assertEquals("not connected", notificationText());
	}

	@Test
	public void droppedConnectionTellsClientsAndResetsNotification() throws IOException {
		pickDevice();
		// Closing the feeder ends the socket's input, so the reading thread's loop stops and the
		// loss is reported.
		shadowOf(socket).getInputStreamFeeder().close();
		Message lost = client.await(MyService.MESSAGE_DISCONNECTED);
		assertEquals("connection lost", lost.getData().getString(MyService.TOAST));
		assertEquals("not connected", notificationText());
	}

	@Test
	public void statusRequestWhileConnectedAnswersWithDeviceName() {
		pickDevice();
		// Clearing first ensures the name checked comes from the reply to this request, not from
		// the earlier connect.
		client.received.clear();
		send(Message.obtain(null, MyService.MESSAGE_REQUEST_STATUS));
		assertEquals("Robot", client.await(MyService.MSG_CONNECTED_DEVICE_NAME).getData().getString(MyService.DEVICE_NAME));
	}

	@Test
	public void addressMessageConnects() {
		// MESSAGE_DEVICE_NAME is sent to the service with an address under DeviceListActivity's
		// key, and the test expects a connect to that address.
		Message msg = Message.obtain(null, MyService.MESSAGE_DEVICE_NAME);
		Bundle b = new Bundle();
		b.putString(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Client.ROBOT_ADDRESS);
		msg.setData(b);
		send(msg);
		assertEquals("Robot", client.await(MyService.MSG_CONNECTED_DEVICE_NAME).getData().getString(MyService.DEVICE_NAME));
	}

	@Test
	public void bluetoothStatusMessageTurnsAdapterOffAndOn() {
		// arg1 carries the adapter state the client asks for.
		send(Message.obtain(null, MyService.MSG_BLUETOOTH_STATUS_CHANGE, BluetoothAdapter.STATE_OFF, 0));
		assertFalse(adapter.isEnabled());
		send(Message.obtain(null, MyService.MSG_BLUETOOTH_STATUS_CHANGE, BluetoothAdapter.STATE_ON, 0));
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void accelerometerReadingsReachClientsOnlyWhileTurnedOn() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Message on = Message.obtain(null, MyService.MESSAGE_TURN_ON_ACCELEROMETER);
		Bundle b = new Bundle();
		b.putBoolean(MyService.ACCELER_STATES, true);
		on.setData(b);
		send(on);
		float[] values = {1.5f, -3f, 9.8f};
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(1).build());
		// The readings must arrive unchanged, so the comparison allows no difference.
		assertArrayEquals(values, client.await(MyService.MESSAGE_ACCELER_STATES).getData().getFloatArray(MyService.ACCELER_STATES), 0f);

		Message off = Message.obtain(null, MyService.MESSAGE_TURN_ON_ACCELEROMETER);
		// An empty Bundle, without the ACCELER_STATES flag, turns the accelerometer off and leaves
		// no listener registered.
		off.setData(new Bundle());
		send(off);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
