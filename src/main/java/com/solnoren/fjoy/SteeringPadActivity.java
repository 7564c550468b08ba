/*
 * Runs a full-screen game pad that packs touch buttons, a slide control, the volume keys and
 * accelerometer tilt into a seven-byte conditions array and sends it to MyService through a bound
 * Messenger. Touch controls post BUTTON_PRESSED or BUTTON_UNPRESSED messages to mHandler, volume
 * keys arrive in dispatchKeyEvent, and a java.util.Timer calls onTimerTick every 5 ms to write the
 * tilt value and reset idle controls. Each writer snapshots the array, changes bits while holding
 * the activity's lock, and calls sendMessageToServiceAndCheck, which sends only when some byte
 * differs. The service returns accelerometer readings and connection state to IncomingHandler, and
 * a 3 s task releases the wake lock once the device has lain still.
 */
package com.solnoren.fjoy;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The isVibrate, isReverseLandscape and isTouched flags read below are not declared in this class
 * and come from MultiTouchActivity.
 */
public class SteeringPadActivity extends MultiTouchActivity {

	private static final String TAG = SteeringPadActivity.class.getSimpleName();

	/**
	 * Bundle key under which the whole conditions array is sent with MESSAGE_WRITE; the POINT and
	 * MAX_POINT keys name the floats the slide control puts in its message Bundle.
	 */
	public static String CONTROLLER_CONDITIONS = "controller_conditions";
	public static String POINT_X = "position_x";
	public static String POINT_Y = "position_y";
	public static String MAX_POINT_X = "max_position_x";
	public static String MAX_POINT_Y = "max_position_y";

	/** determined by controller_conditions byte array */
	public static final int SIZE_BYTE_ARRAY = 7;
	/**
	 * Used as msg.what by the touch controls; for the slide, arg2 equal to BUTTON_PRESSED marks
	 * the first touch, which is the only slide message that vibrates.
	 */
	public static final int BUTTON_PRESSED = 1;
	public static final int BUTTON_UNPRESSED = 2;
	public static final int BUTTON_CLICKED = 3;
	/**
	 * Largest distance, in the sensor's units, that any one sample may sit from the window average
	 * in checkOrientation for the device to count as still.
	 */
	private static final double accelerDeviation = 0.3;

	/** BUTTONS */
	private AccelerSlideButton btSteering;
	private TouchButton btA;
	private TouchButton btB;
	private TouchButton btC;
	private TouchButton btD;
	private TouchButton btN;
	private TouchButton btStop;
	private ImageView imvLight;

	/** gameController conditions */
	private byte[] conditions;

	/** Movement sensors */
	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor;

	private boolean isAccelerometerOn = false;
	/**
	 * Written by IncomingHandler on the main thread and read by the timer thread.
	 */
	private double acX, acY, acZ;
	private double nullYpoint;
	/**
	 * Divisor for the tilt scale: acY of 7 maps to the full steer of 127.
	 */
	private double maxYacc = 7.0;
	private double minYacc = -7.0;
	/**
	 * zMove keeps the previous and current acZ. zMoveCounter counts ticks since a jump, and
	 * zMovePress tells whether the jump bit is being held.
	 */
	private double[] zMove;
	private int zMoveCounter;
	private boolean zMovePress = false;

	private AdView adview;

	/**
	 * Last detent zone, 0 to 4, reached by the slide, so that vibration fires only on entering a
	 * new zone.
	 */
	private int slideZone = 0;

	/**
	 * One Timer runs both tasks on a single background thread, so onTimerTick and checkOrientation
	 * never overlap each other, though they do run alongside the main thread.
	 */
	private Timer timer = new Timer();

	/**
	 * Parallel per-axis sample windows of at most 60 entries for still detection.
	 */
	private ArrayList<Double> historyX;
	private ArrayList<Double> historyY;
	private ArrayList<Double> historyZ;

	private AccelerStatesLeft accelerLeft;
	private AccelerStatesRight accelerRight;

	// Wake Lock
	private PowerManager.WakeLock wl;

	// Vibrator
	private Vibrator vibrator;

	/**
	 * Allows one non-forced send per timer tick: onTimerTick sets it and every send attempt clears
	 * it.
	 */
	private boolean sendConfirm = true;

	/**
	 * Runs on the main thread; arg1 is the id of the view that posted, and the lock is shared with
	 * dispatchKeyEvent and onTimerTick.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The timer thread changes the same bytes, so both take the activity's lock.
			synchronized (SteeringPadActivity.this) {
			// Snapshot taken before any change so the sender can tell whether a byte actually
			// moved.
			byte[] check = new byte[SIZE_BYTE_ARRAY];
			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];

			switch (msg.what) {
			case BUTTON_PRESSED:
				// Slide updates are sent without force, so at most one gets through between timer
				// ticks.
				if (msg.arg1 == btSteering.getId()) {
					if (msg.arg2 == BUTTON_PRESSED && isVibrate)
						vibrator.vibrate(50);
					Bundle bundle = msg.getData();
					boolean action = calculate_steering(
							bundle.getFloat(POINT_X), bundle.getFloat(POINT_Y),
							bundle.getFloat(MAX_POINT_X),
							bundle.getFloat(MAX_POINT_Y));
					// calculate_steering returns true on every path, so this send is limited only
					// by the throttle and the byte comparison.
					if (action)
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, false);
				} else {
					if (isVibrate)
						vibrator.vibrate(50);
					if (msg.arg1 == btA.getId()) {
						// "0000010" is 2, so the OR sets only A's bit; the other buttons use 4, 8,
						// 16 and 1, and every button send is forced past the throttle.
						conditions[5] = (byte) (Byte.parseByte("0000010", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btB.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000100", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btC.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0001000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btD.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0010000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btN.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000001", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btStop.getId()) {
						// Stop both forces the slide byte to full 127 and sets bit 32 of byte 6.
						conditions[0] = Byte.parseByte("127");
						conditions[6] = (byte) (Byte.parseByte("0100000", 2) | conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					}
				}
				break;
			case BUTTON_UNPRESSED:
				if (msg.arg1 == btSteering.getId()) {
					// Lifting the finger from the slide returns byte 0 to 0.
					conditions[0] = Byte.parseByte("0");
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btA.getId()) {
					// "1111101" is 125, so the AND clears only A's bit; bit 7 is cleared too, but
					// no OR here ever sets it because every OR value is below 128.
					conditions[5] = (byte) (Byte.parseByte("1111101", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btB.getId()) {
					conditions[5] = (byte) (Byte.parseByte("1111011", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btC.getId()) {
					conditions[5] = (byte) (Byte.parseByte("1110111", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btD.getId()) {
					conditions[5] = (byte) (Byte.parseByte("1101111", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btN.getId()) {
					conditions[5] = (byte) (Byte.parseByte("1111110", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else if (msg.arg1 == btStop.getId()) {
					// Releasing Stop zeroes byte 0 even if the slide is still being held.
					conditions[0] = Byte.parseByte("0");
					conditions[6] = (byte) (Byte.parseByte("1011111", 2) & conditions[6]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All bytes start at 0 except byte 4, which gets the same value 4 that onTimerTick
		// restores when idle.
		conditions = new byte[SIZE_BYTE_ARRAY];
		conditions[4] = Byte.parseByte("0000100", 2);
		// We keep the screen on.
		PowerManager myPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onStart and onStop, or until checkOrientation
		// releases it.
		wl = myPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");

		setContentView(R.layout.steering_pad);
		setResult(RESULT_CANCELED);

		accelerLeft = (AccelerStatesLeft) this
				.findViewById(R.id.steerpad_imv_acceler_left);
		// These controls are SurfaceViews; drawing them on top with a transparent format lets the
		// layout beneath show through.
		accelerLeft.setZOrderOnTop(true);
		// necessary to make transparent surface view background
		accelerLeft.getHolder().setFormat(PixelFormat.TRANSPARENT);
		accelerRight = (AccelerStatesRight) this
				.findViewById(R.id.steerpad_imv_acceler_right);
		accelerRight.setZOrderOnTop(true);
		// necessary to make transparent surface view background
		accelerRight.getHolder().setFormat(PixelFormat.TRANSPARENT);

		btSteering = (AccelerSlideButton) this
				.findViewById(R.id.steerpad_btAcceler);
		btSteering.setZOrderOnTop(true);
		// necessary to make transparent surface view background
		btSteering.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// Each control reports touches to the activity's listener and posts its pressed and
		// released messages to mHandler.
		btSteering.setOnTouchListener(this);
		btSteering.setHandler(mHandler);

		btA = (TouchButton) this.findViewById(R.id.steerpad_btA);
		btA.setOnTouchListener(this);
		btA.setHandler(mHandler);

		btB = (TouchButton) this.findViewById(R.id.steerpad_btB);
		btB.setOnTouchListener(this);
		btB.setHandler(mHandler);

		btC = (TouchButton) this.findViewById(R.id.steerpad_btC);
		btC.setOnTouchListener(this);
		btC.setHandler(mHandler);

		btD = (TouchButton) this.findViewById(R.id.steerpad_btD);
		btD.setOnTouchListener(this);
		btD.setHandler(mHandler);

		btN = (TouchButton) this.findViewById(R.id.steerpad_btN);
		btN.setOnTouchListener(this);
		btN.setHandler(mHandler);

		btStop = (TouchButton) this.findViewById(R.id.steerpad_btStop);
		btStop.setOnTouchListener(this);
		btStop.setHandler(mHandler);

		imvLight = (ImageView) this.findViewById(R.id.steerpad_imvLight);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Keeps only the first accelerometer listed; the readings that drive tilt come from the
		// service's messages.
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		if (sensors.size() > 0) {
			for (Sensor sensor : sensors) {
				switch (sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					if (mAccelerometerSensor == null) {
						mAccelerometerSensor = sensor;
					}
					break;
				}
			}
		}

		adview = (AdView) findViewById(R.id.adViewSteering);
		long curr_time = System.currentTimeMillis();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		long saved_time = sharedPref.getLong("ad_time", 0);
		// Loads an ad only if more than two hours (7,200,000 ms) have passed since the stored
		// ad_time; with no stored time the default 0 makes it load.
		if (curr_time - saved_time > 2 * 3600000) {
			AdRequest re = new AdRequest();
			adview.loadAd(re);
		}
		adview.setAdListener(new AdListener() {

			@Override
			public void onReceiveAd(Ad arg0) {
			}

			@Override
			public void onPresentScreen(Ad arg0) {
				// Once an ad opens its full screen it is hidden and destroyed, and the current
				// time is saved, starting the next two-hour pause.
				adview.setVisibility(View.INVISIBLE);
				adview.destroyDrawingCache();
				adview.destroy();
				long current_time = System.currentTimeMillis();
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(SteeringPadActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putLong("ad_time", current_time);
				editor.commit();
			}

			@Override
			public void onLeaveApplication(Ad arg0) {
			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			}

			@Override
			public void onDismissScreen(Ad arg0) {
			}

		});

		// Both slots start at 0.0, so the first tick compares the first acZ against 0.
		zMove = new double[2];

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		historyX = new ArrayList<Double>();
		historyY = new ArrayList<Double>();
		historyZ = new ArrayList<Double>();

		// Binding completes later in onServiceConnected; until then mService is null and every
		// send method silently does nothing.
		doBindService();

		// Starts at once and repeats every 5 ms; fixed-rate scheduling runs late executions back
		// to back to keep the rate.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				SteeringPadActivity.this.onTimerTick();
			}
		}, 0, 5L);
		
		// Still-device check every 3000 ms on the same timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				SteeringPadActivity.this.checkOrientation();
			}
		}, 0, 3000L);
	}

	@Override
	public void onStart() {
		super.onStart();
		wl.acquire();
		// Sent each start; if the service is not yet connected the message is dropped, and
		// onTimerTick keeps asking until readings arrive.
		sendMessageEnableSensor(true, "accelerometer_states");
	}

	/** Called when the activity is resumed. */
	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	/** Called when the activity is paused. */
	@Override
	public synchronized void onPause() {
		super.onPause();
		// Applies the zoom animations to the transition away from this screen.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

	}

	/** Called when the activity is stopped. */
	@Override
	public void onStop() {
		super.onStop();
		// Checks isHeld because checkOrientation may already have released the lock.
		if (wl.isHeld()) {
			wl.release();
		}
		// Asks the service to stop accelerometer messages while the pad is not visible.
		sendMessageEnableSensor(false, "accelerometer_states");
	}

	/** Called when the activity gets destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wl.isHeld()) {
			wl.release();
		}
		// Cancelling stops both timer tasks before the service binding is dropped.
		timer.cancel();
		doUnbindService();
	}

	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are handled here and not passed to super, so the activity does no further
		// handling of them.
		boolean hasConsumed = true;
		byte[] check = new byte[SIZE_BYTE_ARRAY];
		for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
			check[i] = conditions[i];

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// In normal landscape Volume Up drives bit 64 of byte 5 and Volume Down bit 1 of byte
			// 6; reverse landscape swaps the two roles.
			if (!isReverseLandscape) {
				if (action == KeyEvent.ACTION_UP) {
					conditions[5] = (byte) (Byte.parseByte("0111111", 2) & conditions[5]);
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				}
				// Key repeats send ACTION_DOWN again, but the bit is already set, so the
				// comparison finds no change and nothing is sent.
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
			break;
		default:
			// Every other key goes to the superclass, whose result is returned.
			hasConsumed = super.dispatchKeyEvent(event);
		}
		return hasConsumed;
	}

	/**
	 * Update steering from the accelerometer and send changed conditions.
	 */
	private synchronized void onTimerTick() {
		try {
			// Repeated on every 5 ms tick until IncomingHandler receives the first reading.
			if (!isAccelerometerOn) {
				sendMessageEnableSensor(true, "accelerometer_states");
			}
			// Reopens the throttle; if this tick's own send goes out it closes it again, blocking
			// slide updates until the next tick.
			sendConfirm=true;
			byte[] check = new byte[SIZE_BYTE_ARRAY];
			// Stays 0 without readings, so byte 3 is then 0.
			int steer = 0;
			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];
			if (isAccelerometerOn) {
				if (zMovePress) {
					// The jump bit stays set for eight ticks, about 40 ms: the counter is 0 at the
					// jump, rises on each of the next seven ticks, and at 7 the eighth tick clears
					// it.
					if (zMoveCounter > 6) {
						conditions[6] = (byte) (Byte.parseByte("0111111", 2) & conditions[6]);
						zMovePress = false;
					} else
						zMoveCounter++;
				}
				zMove[0] = zMove[1];
				zMove[1] = acZ;
				// A rise of more than 25 in acZ between two ticks 5 ms apart counts as a jump; a
				// new jump restarts the count.
				if (zMove[1] > zMove[0] + 25) {
					conditions[6] = (byte) (Byte.parseByte("1000000", 2) | conditions[6]);
					zMovePress = true;
					zMoveCounter = 0;
				}

				// nullYpoint is added as an offset before scaling. With acY 3.5, 127*3.5/7 = 63.5
				// gives 63; acY 9 gives 163, clamped to 127.
				steer = (int) (127 * (acY + nullYpoint) / maxYacc);
				if (steer > 127)
					steer = 127;
				if (steer < -127)
					steer = -127;
				// Negated so tilt keeps its sense when the screen is turned over.
				if (isReverseLandscape)
					steer = -steer;
				accelerLeft.drawState(steer);
				accelerRight.drawState(steer);
			} else {
				accelerLeft.drawState(0);
				accelerRight.drawState(0);
			}
			// Clamping keeps steer in -127..127, so the parse always fits a byte.
			conditions[3] = Byte.parseByte(String.valueOf(steer));
			// With no finger down and no jump held, bytes 0 to 2 are cleared and byte 4 restored.
			// Only the volume-key bits survive (64 in byte 5, 1 in byte 6), because no touch
			// releases them. Skipped during a jump because the byte 6 mask would end the jump bit
			// early.
			if (!isTouched && !zMovePress) {
				conditions[0] = Byte.parseByte("0000000", 2);
				conditions[1] = Byte.parseByte("0000000", 2);
				conditions[2] = Byte.parseByte("0000000", 2);
				conditions[4] = Byte.parseByte("0000100", 2);
				conditions[5] = (byte) (Byte.parseByte("1000000", 2) & conditions[5]);
				conditions[6] = (byte) (Byte.parseByte("0000001", 2) & conditions[6]);
				btSteering.resetControl();
			}
			// The throttle was just reopened, so this send goes out whenever the tick's bytes
			// differ from the snapshot.
			sendMessageToServiceAndCheck(check, conditions, CONTROLLER_CONDITIONS, false);
		} catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	/**
	 * Not synchronized, so it takes no lock while reading the accelerometer fields the main thread
	 * writes.
	 */
	private void checkOrientation() {
		try {
			if (isAccelerometerOn) {
				historyX.add(acX);
				historyY.add(acY);
				historyZ.add(acZ);
				// The 61st sample is trimmed back to 60 and only then checked, so the first check
				// comes about 180 s after readings begin.
				if (historyX.size() > 60) {
					historyX.remove(0);
					historyY.remove(0);
					historyZ.remove(0);
				} else
					return;
				double avrX, avrY, avrZ;
				avrX = 0;
				avrY = 0;
				avrZ = 0;
				for (int i = 0; i < historyX.size(); i++) {
					avrX += historyX.get(i);
					avrY += historyY.get(i);
					avrZ += historyZ.get(i);
				}
				avrX = avrX / historyX.size();
				avrY = avrY / historyX.size();
				avrZ = avrZ / historyX.size();
				// Returns at the first sample farther than 0.3 from the average on any axis; an X
				// average of 0.1 with a sample at 0.5 differs by 0.4 and means moving.
				for (int i = 0; i < historyX.size(); i++) {
					if (avrX > historyX.get(i) + accelerDeviation
							|| avrX < historyX.get(i) - accelerDeviation
							|| avrY > historyY.get(i) + accelerDeviation
							|| avrY < historyY.get(i) - accelerDeviation
							|| avrZ > historyZ.get(i) + accelerDeviation
							|| avrZ < historyZ.get(i) - accelerDeviation)
						return;
				}
				// device has lain still, let the screen turn off
				wl.release();
				// Fresh lists mean another full 60-sample window, about three minutes, before the
				// next check.
				historyX = new ArrayList<Double>();
				historyY = new ArrayList<Double>();
				historyZ = new ArrayList<Double>();
			}
		} catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	/**
	 * Maps the slide's touch Y to byte 0 and vibrates at detent zones; called with mHandler's lock
	 * held.
	 */
	private boolean calculate_steering(float X, float Y, float maxX, float maxY) {
		// Snapshot of only the first five bytes, used to decide whether the detent check runs.
		byte[] check = new byte[SIZE_BYTE_ARRAY - 2];
		for (int i = 0; i < SIZE_BYTE_ARRAY - 2; i++)
			check[i] = conditions[i];
		float normX = X - (maxX / 2);
		float normY = (Y - maxY);
		float zoneY = (maxY - (maxY / 4));
		// With maxY 400, zoneY is 300: Y 400 gives 0, Y 200 gives -84.67 and so -84, and any Y at
		// or below 100 clamps to -127.
		float outY = 127 * normY / zoneY;
		int accelerY = (int) (outY);
		if (accelerY > 127)
			accelerY = 127;
		if (accelerY < -127)
			accelerY = -127;

		conditions[0] = Byte.parseByte(String.valueOf(accelerY));
		// Despite its name, the flag ends false when any of the five bytes changed, so the zone
		// block runs only on a real change.
		boolean hasChanged = true;
		for (int i = 0; i < SIZE_BYTE_ARRAY - 2; i++) {
			if (check[i] != conditions[i])
				hasChanged = false;
		}
		if (!hasChanged) {
			// Zones are -127 (4), -97..-94 (3), -65..-62 (2) and -33..-30 (1). Entering a zone
			// other than the last vibrates 30 ms; any other value resets to 0, so re-entering a
			// zone vibrates again.
			if (accelerY == -127) {
				if (isVibrate && slideZone != 4)
					vibrator.vibrate(30);
				slideZone = 4;
			} else if (accelerY >= -97 && accelerY <= -94) {
				if (isVibrate && slideZone != 3)
					vibrator.vibrate(30);
				slideZone = 3;
			} else if (accelerY >= -65 && accelerY <= -62) {
				if (isVibrate && slideZone != 2)
					vibrator.vibrate(30);
				slideZone = 2;
			} else if (accelerY >= -33 && accelerY <= -30) {
				if (isVibrate && slideZone != 1)
					vibrator.vibrate(30);
				slideZone = 1;
			} else
				slideZone = 0;
		}
		return true;
	}

	/**
	 * Handle messages from MyService.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyService.MSG_CONNECTED_DEVICE_NAME:
				// The status light turns green when the service reports a connected device name
				// and red on disconnect.
				imvLight.setImageResource(R.drawable.upad_light_green);
				break;
			case MyService.MESSAGE_DISCONNECTED:
				imvLight.setImageResource(R.drawable.upad_light_red);
				break;
			case MyService.MESSAGE_ACCELER_STATES:
				// accelerometer values from the service
				isAccelerometerOn = true;
				Bundle b = msg.getData();
				// The same "accelerometer_states" string serves as the key of the enable flag sent
				// to the service.
				float[] f = b.getFloatArray("accelerometer_states");
				acX = f[0];
				acY = f[1];
				acZ = f[2];
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/** Messenger for communicating with service. */
	Messenger mService = null;
	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;

	/**
	 * Messenger handed to the service for its replies.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Asks for the current status; the reply comes back to IncomingHandler and sets the light.
	 */
	private void sendMsgToServiceAndReqStatus() {
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null, MyService.MESSAGE_REQUEST_STATUS, 0, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one boolean under the sensor name, with false meaning off as in onStop.
	 */
	private void sendMessageEnableSensor(boolean isEnable, String sensor) {
		if (mIsBound && mService != null) {
			try {
				Bundle b = new Bundle();
				b.putBoolean(sensor, isEnable);
				Message msg = Message.obtain(null, MyService.MESSAGE_TURN_ON_ACCELEROMETER, 0, 0);
				msg.replyTo = mMessenger;
				msg.setData(b);
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
	}

	private void sendMessageToServiceAndCheck(byte[] dataBefore,
			byte[] dataAfter, String TYPE, boolean force) {
		boolean isEqual = true;
		// Forced sends (buttons, Stop, volume keys) bypass the throttle, while slide and tick
		// sends need sendConfirm to be true.
		if (mIsBound && mService != null && (sendConfirm||force)) {
			try {
				for (int i = 0; i < dataBefore.length; i++) {
					if (dataBefore[i] != dataAfter[i])
						isEqual = false;
				}
				// An unchanged array returns before clearing sendConfirm, so the throttle slot
				// stays open for the next caller.
				if (isEqual)
					return;
				Bundle b = new Bundle();
				b.putByteArray(TYPE, dataAfter);
				Message msg = Message.obtain(null, MyService.MESSAGE_WRITE, 0, 0);
				msg.replyTo = mMessenger;
				msg.setData(b);
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
			// Cleared after any send attempt, including one that failed with RemoteException.
			sendConfirm=false;
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wrap the raw IBinder in a Messenger to talk to the service.
			mService = new Messenger(service);

			try {
				// Registers with replyTo first so the service knows where to send replies, then
				// requests status.
				Message msg = Message.obtain(null, MyService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				sendMsgToServiceAndReqStatus();
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// The connection with the service has been lost.
			mService = null;
		}
	};

	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, MyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set right away without checking bindService's result, so being bound does not mean the
		// service is connected.
		mIsBound = true;
	}

	void doUnbindService() {
		// Unregisters before unbinding so the service stops replying to this Messenger.
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, MyService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);

				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

}
