/*
 * Turns touches on an on-screen pad, the two volume keys and the device's tilt into a seven-byte
 * controller state, and hands it to a bound local service through Messengers. Touch views post
 * BUTTON_PRESSED and BUTTON_UNPRESSED to mHandler on the main thread, which sets or clears bits,
 * while a Timer thread adds tilt and Z-axis jerks every 5 ms and clears the pad once nothing is
 * touched. Both paths change the shared conditions array under the activity's monitor and send
 * through sendMessageToServiceAndCheck, which writes only states that changed. The service sends
 * back accelerometer readings and connection state, which drive the tilt gauges and the status
 * light.
 */
package com.solnoren.fjoy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SimplePadActivity extends MultiTouchActivity {
	private static final String TAG = "SimplePadActivity";
	private SensorManager mSensorManager;
	private PowerManager.WakeLock wl;
	private Sensor mAccelerometerSensor;
	private TouchButton btY, btZ, btX, btA, btB, btC, btStart;
	private ImageView imvLight;
	private ArrowsTouchButton btSteering;
	/**
	 * Seven-byte controller state sent to the service: [1] and [2] are the arrow pad's axes at
	 * -127, 0 or 127, [3] is the tilt value, [5] holds bits 0 to 5 for A, B, C, X, Y, Z and bit 6
	 * for a volume key, and [6] holds bit 0 for the other volume key, bit 1 for Start and bit 6
	 * for the Z jerk.
	 */
	private byte conditions[];
	public static String CONTROLLER_CONDITIONS = "controller_conditions";
	private AdView adview;
	/**
	 * Tilt that maps to full scale: onTimerTick scales acY by 127 / maxYacc, so 7 here gives the
	 * limit of 127.
	 */
	private double maxYacc = 7d, minYacc = -7d;
	private boolean zMovePress = false;
	public static final int SIZE_BYTE_ARRAY = 7;
	/**
	 * Holds the previous and the current acZ so each tick can compare two samples; it is filled in
	 * onCreate before the timer starts.
	 */
	private double[] zMove;
	/**
	 * Counts the timer ticks the Z-jerk button has been held, and is reset to 0 on each new jerk.
	 */
	private int zMoveCounter;

	private double acX, acY, acZ;
	private Timer timer = new Timer();
	/**
	 * Set on every timer tick and cleared after a send, so non-urgent sends (emerg false) go out
	 * at most once per tick, while button sends pass with emerg true.
	 */
	private boolean sendConfirm = true;
	private Vibrator vibrator;
	private double nullYpoint;
	/**
	 * Largest distance any sample may have from the average on each axis for checkOrientation to
	 * count the device as lying still.
	 */
	private final double accelerDeviation = 0.3;

	private ToggleButton tgAccelerometer;
	/**
	 * Parallel lists of accelerometer samples, one per checkOrientation call; the same index in
	 * each list is the same moment.
	 */
	private ArrayList<Double> historyX, historyY, historyZ;
	/**
	 * Chosen by the toggle button; onStart and onStop read it, and it stays true across onStop so
	 * the sensor can be turned back on.
	 */
	private boolean isAccelerometerOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conditions = new byte[SIZE_BYTE_ARRAY];

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		setContentView(R.layout.simple_pad);
		// The result stays RESULT_CANCELED, since this class never sets another.
		setResult(RESULT_CANCELED);

		tgAccelerometer = (ToggleButton) findViewById(R.id.spad_toggleButton1);
		tgAccelerometer
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isVibrate)
							vibrator.vibrate(50);

						if (isChecked) {
							// The listener fires only on a real state change. The lock is also
							// released in onStop and taken again in onStart, so it is released
							// here and in onDestroy only if it is still held.
							wl.acquire();
							isAccelerometerOn = true;
							// If the service is not bound or connected yet, this call returns
							// without sending, so the sensor request is lost.
							sendMessageEnableSensor(true,
									"accelerometer_states");
						} else {
							if (wl.isHeld())
								wl.release();
							isAccelerometerOn = false;
							sendMessageEnableSensor(false,
									"accelerometer_states");
						}
					}
				});

		accelerLeft = (AccelerStatesLeft) findViewById(R.id.spad_imv_acceler_left);
		accelerLeft.setZOrderOnTop(true);
		accelerLeft.getHolder().setFormat(PixelFormat.TRANSPARENT);

		accelerRight = (AccelerStatesRight) findViewById(R.id.spad_imv_acceler_right);
		accelerRight.setZOrderOnTop(true);
		accelerRight.getHolder().setFormat(PixelFormat.TRANSPARENT);

		btSteering = (ArrowsTouchButton) findViewById(R.id.spad_btArrows);
		btSteering.setZOrderOnTop(true);
		btSteering.getHolder().setFormat(PixelFormat.TRANSPARENT);
		btSteering.setOnTouchListener(this);
		btSteering.setHandler(mHandler);
		btA = (TouchButton) findViewById(R.id.spad_btA);
		btA.setOnTouchListener(this);
		btA.setHandler(mHandler);
		btB = (TouchButton) findViewById(R.id.spad_btB);
		btB.setOnTouchListener(this);
		btB.setHandler(mHandler);
		btC = (TouchButton) findViewById(R.id.spad_btC);
		btC.setOnTouchListener(this);
		btC.setHandler(mHandler);
		btX = (TouchButton) findViewById(R.id.spad_btX);
		btX.setOnTouchListener(this);
		btX.setHandler(mHandler);
		btY = (TouchButton) findViewById(R.id.spad_btY);
		btY.setOnTouchListener(this);
		btY.setHandler(mHandler);
		btZ = (TouchButton) findViewById(R.id.spad_btZ);
		btZ.setOnTouchListener(this);
		btZ.setHandler(mHandler);
		btStart = (TouchButton) findViewById(R.id.spad_btStart);
		btStart.setOnTouchListener(this);
		btStart.setHandler(mHandler);
		imvLight = (ImageView) findViewById(R.id.spad_imvLight_upad);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Keeps the first accelerometer in the list; if there is none, the field stays null.
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		if (sensors.size() > 0) {
			for (Sensor sensor : sensors) {
				switch (sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					if (mAccelerometerSensor == null)
						mAccelerometerSensor = sensor;
					break;
				}
			}
		}

		adview = (AdView) findViewById(R.id.adViewSimple);
		// A missing "ad_time" reads as 0, so the first launch always passes the two-hour check.
		final long currentTime = System.currentTimeMillis();
		final long savedTime = PreferenceManager.getDefaultSharedPreferences(
				SimplePadActivity.this).getLong("ad_time", 0l);
		// Ads are only requested again two hours after one was opened
		if (currentTime - savedTime > 7200000L) {
			AdRequest re = new AdRequest();
			adview.loadAd(re);
		}

		adview.setAdListener(new AdListener() {

			@Override
			public void onReceiveAd(Ad arg0) {

			}

			@Override
			public void onPresentScreen(Ad arg0) {
				// Once an ad opens its screen, the banner is hidden and destroyed, and the time is
				// saved so the next two hours of launches skip the request.
				adview.setVisibility(View.INVISIBLE);
				adview.destroyDrawingCache();
				adview.destroy();

				final long currentTime = System.currentTimeMillis();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(SimplePadActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("ad_time", currentTime);
				editor.commit();

			}

			@Override
			public void onLeaveApplication(Ad arg0) {

			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {

			}

			@Override
			public void onDismissScreen(Ad arg0) {

			}
		});

		zMove = new double[2];
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		historyX = new ArrayList<Double>();
		historyY = new ArrayList<Double>();
		historyZ = new ArrayList<Double>();

		doBindService();

		// Runs on the Timer's background thread every 5 ms, not on the UI thread. The same
		// conditions array is also changed by mHandler on the main thread; both take the
		// activity's lock.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				onTimerTick();
			}
		}, 0L, 5);
		// Both tasks run on the one Timer thread, so checkOrientation never runs at the same time
		// as onTimerTick.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				checkOrientation();
			}
		}, 0L, 3000);

	}

	@Override
	public void onStart() {
		super.onStart();
		// isAccelerometerOn survives onStop, so the screen lock and the sensor are taken again
		// when the screen returns to the foreground.
		if (isAccelerometerOn) {
			wl.acquire();
			sendMessageEnableSensor(true, "accelerometer_states");
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isAccelerometerOn) {
			// Releases the screen lock and turns the sensor off without clearing
			// isAccelerometerOn, so onStart can restore both later.
			wl.release();
			sendMessageEnableSensor(false, "accelerometer_states");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wl.isHeld())
			wl.release();
		// Cancelling the Timer stops both repeating tasks before the service is unbound.
		timer.cancel();
		doUnbindService();
	}

	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent event) {
		boolean GasPress = false;
		// Snapshot of the state before the key is applied, so sendMessageToServiceAndCheck can
		// tell whether anything changed.
		byte check[] = new byte[SIZE_BYTE_ARRAY];
		for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
			check[i] = conditions[i];
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Volume keys act as two extra buttons; their roles swap in reverse landscape
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (!isReverseLandscape) {
				if (action == KeyEvent.ACTION_UP) {
					// The seven-bit masks give 63 and 64; 63 AND clears bit 6 on release and 64 OR
					// sets it on press, so a press turns 0x01 into 0x41 and a release turns it
					// back.
					conditions[5] = (byte) (Byte.parseByte("0111111", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}

				if (action == KeyEvent.ACTION_DOWN) {
					conditions[5] = (byte) (Byte.parseByte("1000000", 2) | conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
			} else {
				if (action == KeyEvent.ACTION_UP) {
					conditions[6] = (byte) (Byte.parseByte("1111110", 2) & conditions[6]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}

				if (action == KeyEvent.ACTION_DOWN) {
					conditions[6] = (byte) (Byte.parseByte("0000001", 2) | conditions[6]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
			}
			// Returning true consumes the volume key, so it doesn't go on to the usual key
			// handling; both down and up events end here.
			GasPress = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (!isReverseLandscape) {
				if (action == KeyEvent.ACTION_UP) {
					conditions[6] = (byte) (Byte.parseByte("1111110", 2) & conditions[6]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}

				if (action == KeyEvent.ACTION_DOWN) {
					conditions[6] = (byte) (Byte.parseByte("0000001", 2) | conditions[6]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
			} else {
				if (action == KeyEvent.ACTION_UP) {
					conditions[5] = (byte) (Byte.parseByte("0111111", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}

				if (action == KeyEvent.ACTION_DOWN) {
					conditions[5] = (byte) (Byte.parseByte("1000000", 2) | conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
			}
			GasPress = true;
			break;
		default:
			// Every other key goes on to the normal handling.
			return super.dispatchKeyEvent(event);
		}
		return GasPress;
	}

	/**
	 * Runs every 5 ms under the activity's lock and builds the tilt, the Z-jerk bit and the idle
	 * reset into conditions, then sends if anything changed; any Throwable is logged so the
	 * repeating task keeps running.
	 */
	private synchronized void onTimerTick() {
		try {

			// Opens this tick's slot for a non-urgent send.
			sendConfirm = true;

			byte[] check = new byte[SIZE_BYTE_ARRAY];

			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];
			int Rz = 0;

			if (isAccelerometerOn) {
				// A short jerk along Z holds a button for a few ticks
				if (zMovePress) {

					// Trace: the jerk tick sets the counter to 0, the next seven ticks raise it to
					// 7, and the tick after that clears bit 6, so the press lasts about 40 ms.
					if (zMoveCounter > 6) {
						conditions[6] = (byte) (Byte.parseByte("0111111", 2) & conditions[6]);
						zMovePress = false;
					} else {
						zMoveCounter++;
					}

				}

				zMove[0] = zMove[1];
				zMove[1] = acZ;
				// A rise of more than 25 between two ticks counts as a jerk; it sets bit 6 of
				// conditions[6] and restarts the hold count.
				if (zMove[1] > zMove[0] + 25) {
					conditions[6] = (byte) (Byte.parseByte("1000000", 2) | conditions[6]);
					zMovePress = true;
					zMoveCounter = 0;
				}

				// Example: acY 3.5 with maxYacc 7 gives 63.5, cast to 63; acY 9 gives 163, clamped
				// to 127; in reverse landscape the sign flips.
				Rz = (int) (((acY + nullYpoint) * 127d) / maxYacc);
				if (Rz > 127)
					Rz = 127;
				if (Rz < -127)
					Rz = -127;
				if (isReverseLandscape)
					Rz = -Rz;
				accelerLeft.drawState(Rz);
				accelerRight.drawState(Rz);
			} else {
				accelerLeft.drawState(0);
				accelerRight.drawState(0);
			}

			// Rz is clamped to -127..127 or stays 0, so it always fits a byte; when the sensor is
			// off this writes 0.
			conditions[3] = Byte.parseByte(String.valueOf(Rz));

			// With no touch and no Z-jerk hold, the pad goes idle: the axes are zeroed, [4] is set
			// to 4, only the volume-key bits 6 of [5] and 0 of [6] are kept, and the arrow view is
			// reset.
			if (!isTouched && !zMovePress) {
				conditions[0] = Byte.parseByte("0000000", 2);
				conditions[1] = Byte.parseByte("0000000", 2);
				conditions[2] = Byte.parseByte("0000000", 2);
				conditions[4] = Byte.parseByte("0000100", 2);
				conditions[5] = (byte) (Byte.parseByte("1000000", 2) & conditions[5]);
				conditions[6] = (byte) (Byte.parseByte("0000001", 2) & conditions[6]);
				btSteering.resetControl();
			}

			// Non-urgent send, so it uses this tick's sendConfirm slot.
			sendMessageToServiceAndCheck(check, conditions,
					CONTROLLER_CONDITIONS, false);

		} catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	// Turns the accelerometer off when the device has lain still for a while
	private void checkOrientation() {
		try {
			if (isAccelerometerOn) {
				historyX.add(acX);
				historyY.add(acY);
				historyZ.add(acZ);
				// The list holds at most 60 samples taken 3 s apart, about three minutes; the test
				// runs only once the list is full.
				if (historyX.size() > (60)) {
					historyX.remove(0);
					historyY.remove(0);
					historyZ.remove(0);

					double resetX = 0, resetY = 0, resetZ = 0;

					for (int i = 0; i < historyX.size(); i++) {
						resetX += historyX.get(i);
						resetY += historyY.get(i);
						resetZ += historyZ.get(i);
					}
					resetX /= historyX.size();
					resetY /= historyX.size();
					resetZ /= historyX.size();
					// Any sample more than 0.3 from its axis average ends the check. Example: an X
					// average of 0.1 with a sample of 0.5 fails because 0.1 < 0.5 - 0.3.
					for (int i = 0; i < historyX.size(); i++) {
						if (resetX > (historyX.get(i) + accelerDeviation)
								|| resetX < (historyX.get(i) - accelerDeviation)) {
							return;
						}
						if (resetY > (historyY.get(i) + accelerDeviation)
								|| resetY < (historyY.get(i) - accelerDeviation)) {
							return;
						}
						if (resetZ > (historyZ.get(i) + accelerDeviation)
								|| resetZ < (historyZ.get(i) - accelerDeviation)) {
							return;
						}
					}
					// The toggle is a view, so it is changed on the UI thread; its listener then
					// releases the screen lock and turns the sensor off.
					runOnUiThread(new Runnable() {
						public void run() {
							tgAccelerometer.setChecked(false);
						}
					});
					// New lists start a fresh three-minute window when the sensor comes back on.
					historyX = new ArrayList<Double>();
					historyY = new ArrayList<Double>();
					historyZ = new ArrayList<Double>();
				}
			}
		} catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}

	}

	// Maps the touch point on the arrows pad to one of eight directions
	private boolean calculate_steering(float X, float Y, float maxX, float maxY) {
		byte[] check = new byte[5];
		for (int i = 0; i < 5; i++)
			check[i] = conditions[i];
		// Measures from the pad's centre and flips Y so that up is positive.
		float dx = X - maxX / 2f;
		float dy = -(Y - maxY / 2f);

		double R = Math.sqrt(dx * dx + dy * dy);
		// Touches inside a dead zone of one sixth of the width centre the pad; with a width of 300
		// that is a radius of 50.
		if (R < maxX / 6f) {
			conditions[1] = Byte.parseByte("0");
			conditions[2] = Byte.parseByte("0");
		} else {
			// atan2 gives -180 to 180 degrees, split into eight 45-degree sectors. Example: a
			// touch at (250, 50) on a 300 by 300 pad gives dx 100, dy 100 and angle 45, so [1] =
			// 127 and [2] = -127.
			double angle = Math.toDegrees(Math.atan2(dy, dx));

			if (angle <= 22.5 && angle > -22.5) {
				conditions[1] = Byte.parseByte("127");
				conditions[2] = Byte.parseByte("0");
			} else if (angle <= 67.5 && angle > 22.5) {
				conditions[1] = Byte.parseByte("127");
				conditions[2] = Byte.parseByte("-127");
			} else if (angle <= 112.5 && angle > 67.5) {
				conditions[1] = Byte.parseByte("0");
				conditions[2] = Byte.parseByte("-127");
			} else if (angle <= 157.5 && angle > 112.5) {
				conditions[1] = Byte.parseByte("-127");
				conditions[2] = Byte.parseByte("-127");
			} else if ((angle <= 180 && angle > 157.5)
					|| (angle <= -157.5 && angle >= -180)) {
				conditions[1] = Byte.parseByte("-127");
				conditions[2] = Byte.parseByte("0");
			} else if (angle <= -112.5 && angle > -157.5) {
				conditions[1] = Byte.parseByte("-127");
				conditions[2] = Byte.parseByte("127");
			} else if (angle <= -67.5 && angle > -112.5) {
				conditions[1] = Byte.parseByte("0");
				conditions[2] = Byte.parseByte("127");
			} else if (angle <= -22.5 && angle > -67.5) {
				conditions[1] = Byte.parseByte("127");
				conditions[2] = Byte.parseByte("127");
			}

			// Vibrates only when the sector changes, by comparing the first five bytes with the
			// snapshot.
			boolean a = true;
			for (int i = 0; i < 5; i++) {
				if (check[i] != conditions[i]) {
					a = false;
					break;
				}
			}
			if (!a) {
				if (isVibrate)
					vibrator.vibrate(30);
			}

		}

		// Always returns true, so the caller always tries to send.
		return true;
	}


	/**
	 * Receives messages from the service on the main thread: accelerometer readings go into acX,
	 * acY and acZ for the timer tasks, and connection changes switch the status light.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyService.MESSAGE_ACCELER_STATES: // accelerometer values
				float[] acc = msg.getData().getFloatArray(
						"accelerometer_states");
				// The array is read without a length check, so the service must send at least
				// three values.
				acX = acc[0];
				acY = acc[1];
				acZ = acc[2];
				break;
			case MyService.MSG_CONNECTED_DEVICE_NAME: // ready for connect
				imvLight.setImageResource(R.drawable.upad_light_green);
				break;
			case MyService.MESSAGE_DISCONNECTED: // not ready for connect
				imvLight.setImageResource(R.drawable.upad_light_red);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}


	/**
	 * Passed as replyTo in every outgoing message so the service can answer through
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	Messenger mService = null;
	boolean mIsBound;
	/**
	 * mService is set only between connect and disconnect; every send method returns early while
	 * it is null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			mService = new Messenger(service);

			try {
				// register as client
				Message msg = Message.obtain(null, MyService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Registers first and then asks for status, so the light shows the service's
				// current state as soon as the activity connects.
				sendMsgToServiceAndReqStatus(); 
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private void sendMsgToServiceAndReqStatus() {
		if (!mIsBound || mService == null)
			return;
		try {
			// request status
			Message msg = Message.obtain(null, MyService.MESSAGE_REQUEST_STATUS, 0, 0);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The key names the boolean in the Bundle; this class always passes "accelerometer_states".
	 */
	private void sendMessageEnableSensor(boolean isEnable, String key) {
		if (!mIsBound || mService == null)
			return;
		try {
			Bundle b = new Bundle();
			b.putBoolean(key, isEnable);

			// enable or disable sensor
			Message msg = Message.obtain(null, MyService.MESSAGE_TURN_ON_ACCELEROMETER, 0, 0);
			msg.replyTo = mMessenger;
			msg.setData(b);
			mService.send(msg);
		} catch (RemoteException e) {
		}

	}

	// Sends the controller state only when it changed since dataBefore
	private void sendMessageToServiceAndCheck(byte[] dataBefore,
			byte[] dataAfter, String key, boolean emerg) {
		// mIsBound becomes true as soon as binding is requested, so the null check on mService is
		// what blocks sends until the connection is up.
		if (!mIsBound || mService == null)
			return;
		if (sendConfirm || emerg) {
			boolean a = true;
			try {
				// Compares only the length of dataBefore, so the snapshot sets how many bytes are
				// checked.
				for (int i = 0; i < dataBefore.length; i++) {
					if (dataBefore[i] != dataAfter[i]) {
						a = false;
						break;
					}
				}
				// An unchanged state returns before sendConfirm is cleared, so that tick's slot
				// stays open.
				if (a)
					return;
				Bundle b = new Bundle();
				b.putByteArray(key, dataAfter);
				// controller state
				Message msg = Message.obtain(null, MyService.MESSAGE_WRITE, 0, 0);
				msg.replyTo = mMessenger;
				msg.setData(b);
				mService.send(msg);
			} catch (RemoteException e) {
			}
			// Cleared even when sending throws RemoteException.
			sendConfirm = false;
		}
	}

	void doBindService() {
		bindService(new Intent(SimplePadActivity.this, MyService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// Set right away, before onServiceConnected, so doUnbindService can still undo a bind that
		// never connected.
		mIsBound = true;
	}

	/**
	 * Unregisters before unbinding, while the Messenger still works; the RemoteException is
	 * ignored so unbindService still runs.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister client
					Message msg = Message.obtain(null, MyService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			unbindService(mConnection);
			mIsBound = false;

		}
	}

	/**
	 * Gets press and release events from the touch views, where arg1 is the view's id and the
	 * Bundle has the touch point for the arrows.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The timer thread changes the same bytes, so both take the activity's lock.
			synchronized (SimplePadActivity.this) {
			byte check[] = new byte[SIZE_BYTE_ARRAY];
			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];
			switch (msg.what) {
			case BUTTON_PRESSED:
				// For the arrows, arg2 == 1 adds a vibration; the steering send is non-urgent, so
				// it is limited to one per timer tick.
				if (msg.arg1 == btSteering.getId()) {
					if ((msg.arg2 == 1) && isVibrate)
						vibrator.vibrate(50);
					Bundle b = msg.getData();
					boolean bl = calculate_steering(b.getFloat(POINT_X),
							b.getFloat(POINT_Y), b.getFloat(MAX_POINT_X),
							b.getFloat(MAX_POINT_Y));
					if (bl)
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, false);
				} else {

					if (isVibrate)
						vibrator.vibrate(50);

					// Each button ORs in its own bit, A as 1 up to Z as 32 in conditions[5] and
					// Start as 2 in conditions[6], and sends at once with emerg true.
					if (msg.arg1 == btA.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000001", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btB.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000010", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btC.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000100", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btX.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0001000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btY.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0010000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btZ.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0100000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btStart.getId()) {
						conditions[6] = (byte) (Byte.parseByte("0000010", 2) | conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					}
				}

				break;
			case BUTTON_UNPRESSED:
				// Releasing the arrows centres both axes at once, while each button's mask clears
				// only its own bit.
				if (msg.arg1 == btSteering.getId()) {
					conditions[1] = Byte.parseByte("0");
					conditions[2] = Byte.parseByte("0");
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else {
					if (msg.arg1 == btA.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111110", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btB.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111101", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btC.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111011", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btX.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1110111", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btY.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1101111", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btZ.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1011111", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btStart.getId()) {
						conditions[6] = (byte) (Byte.parseByte("1111101", 2) & conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					}
				}
				break;
			default:
				break;
			}
			}
		}
	};

	/**
	 * Message codes for mHandler; arg1 carries the view id.
	 */
	public static final int BUTTON_PRESSED = 1;
	public static final int BUTTON_UNPRESSED = 2;
	public static final int BUTTON_CLICKED = 3;
	public static String POINT_X = "position_x";
	public static String POINT_Y = "position_y";
	public static String MAX_POINT_X = "max_position_x";
	public static String MAX_POINT_Y = "max_position_y";
	private AccelerStatesLeft accelerLeft;
	private AccelerStatesRight accelerRight;
}
