/*
 * Turns a phone into a game pad whose state lives in a seven-byte array, which is sent to a bound
 * background service whenever it changes. Touch buttons post press and release messages to a
 * Handler that sets or clears bits, and the steering control's touch point is scaled to signed X
 * and Y bytes. Volume keys act as two more buttons, and a 5 ms timer adds the accelerometer tilt,
 * detects sharp Z jolts and resets the controls once no touch is active. A second task, every 3 s,
 * switches the accelerometer off after the device lies still for about three minutes. The timer,
 * the Handler and key dispatch all lock the activity while editing the array, and each compares a
 * snapshot with the result so unchanged state is not resent.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UniversalPadActivity extends MultiTouchActivity {
	/**
	 * Latest accelerometer readings, written on the main thread by IncomingHandler and read by the
	 * timer tasks.
	 */
	private double acX, acY, acZ;
	private boolean isAccelerometerOn = false;
	private AdView adview;

	private Sensor mAccelerometerSensor;
	private SensorManager mSensorManager;
	/**
	 * A single Timer thread runs both the 5 ms tick and the 3 s stillness check, so those two
	 * never run at the same time; it is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	private ToggleButton tgAccelerometer;
	/**
	 * Two-slot window: index 0 holds the previous tick's Z reading and index 1 the current one.
	 */
	private double[] zMove;
	private Vibrator vibrator;
	/**
	 * Screen-dim wake lock, held only while the accelerometer toggle is on and the activity is
	 * started.
	 */
	private PowerManager.WakeLock wl;
	private AccelerStatesLeft accelerLeft;
	private AccelerStatesRight accelerRight;
	private ImageView imvLight;
	private TextView tv1;
	private SteeringTouchButton btSteering;
	private TouchButton btSqr, btTri, btCirc, btX, btStart, btSelect;
	/**
	 * A Y reading equal to maxYacc maps to the full tilt value 127; for example, 3.5 gives 3.5 *
	 * 127 / 7 = 63.
	 */
	private double maxYacc = 7.0, minYacc = -7.0;
	/**
	 * Samples taken every 3 s by checkOrientation; once there are more than 60 entries the oldest
	 * is dropped, so the window spans about three minutes.
	 */
	private ArrayList<Double> historyX, historyY, historyZ;
	private static final String TAG = "UniversalPadActivity";
	/**
	 * Controller state sent to the service: bytes 1 and 2 carry steering X and Y, byte 3 the tilt,
	 * and bytes 5 and 6 one bit per button; every value stays within -127..127.
	 */
	private byte conditions[];
	/**
	 * Largest distance a sample may lie from the window average, on any axis, for the device to
	 * still count as lying still.
	 */
	private final double accelerDeviation = 0.3;
	/**
	 * True while the Z-jolt bit (64) in conditions[6] is set; it also blocks the idle reset so the
	 * press is not wiped before it is sent.
	 */
	private boolean zMovePress = false;

	private int zMoveCounter;
	/**
	 * Gate for non-forced sends: each tick sets it and the first send attempt that finds a change
	 * clears it, so at most one such send goes out per tick.
	 */
	private boolean sendConfirm = true;
	/**
	 * Offset added to the Y reading before scaling; starts at zero.
	 */
	private double nullYpoint;

	/**
	 * Message codes the buttons post to mHandler; BUTTON_CLICKED falls to the default case there
	 * and is ignored.
	 */
	public static final int BUTTON_PRESSED = 1;
	public static final int BUTTON_UNPRESSED = 2;
	public static final int BUTTON_CLICKED = 3;

	public static final int SIZE_BYTE_ARRAY = 7;
	/**
	 * Bundle keys: the first carries the byte array to the service, the others carry the steering
	 * touch point and the control's size.
	 */
	public static String CONTROLLER_CONDITIONS = "controller_conditions",
			POINT_X = "position_x", POINT_Y = "position_y",
			MAX_POINT_X = "max_position_x", MAX_POINT_Y = "max_position_y";
	/**
	 * Preference key holding the time an ad was last shown full screen.
	 */
	public static final String AD_TIME = "ad_time";
	public static final long timeAdDelay = 60000;
	/**
	 * onCreate loads an ad only when more than this has passed since AD_TIME; a missing AD_TIME
	 * reads as 0, so the first run always loads.
	 */
	public static final long timeDifference = 7200000; // 2 hours in msec

	/**
	 * Set as soon as bindService is called, before the connection arrives, so the send helpers
	 * also require mService to be non-null.
	 */
	boolean mIsBound;

	/**
	 * Runs every 5 ms on the timer thread under the activity lock it shares with mHandler and
	 * dispatchKeyEvent. It snapshots the array, updates the tilt and jolt state, applies the idle
	 * reset, then sends only if a byte differs. Setting sendConfirm first reopens the gate for one
	 * non-forced send in this tick.
	 */
	private synchronized void onTimerTick() {
		try {

			// Getting data
			sendConfirm = true;
			// This copy, taken before any change, is what sendMessageToServiceAndCheck compares
			// against.
			byte[] check = new byte[SIZE_BYTE_ARRAY];
			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];
			// Steering Calculation
			int Rz = 0;

			if (isAccelerometerOn) {
				// Release the button pressed by a sharp Z movement after a few ticks
				if (zMovePress) {
					// The press starts with the counter at 0 and each tick raises it until it
					// exceeds 6, so the bit clears on the eighth tick after the jolt, about 40 ms
					// at the nominal period.
					if (zMoveCounter > 6) {
						// Mask 0111111 (63) clears only bit 64 and leaves the other button bits as
						// they are.
						conditions[6] = (byte) (Byte
								.parseByte("0111111", 2) & conditions[6]);
						zMovePress = false;
					} else
						zMoveCounter++;
				}
				// Shift the window so the comparison below is always between consecutive ticks.
				zMove[0] = zMove[1];
				zMove[1] = acZ;
				// A rise of more than 25 in Z between two ticks counts as a jolt: bit 64 of
				// conditions[6] is set and the release countdown restarts.
				if (zMove[1] > zMove[0] + 25) {
					conditions[6] = (byte) (Byte.parseByte("1000000", 2) | conditions[6]);
					zMovePress = true;
					zMoveCounter = 0;
				}

				// Example: acY of 10 gives 10 * 127 / 7 = 181, which is clamped to 127 below; the
				// clamp keeps Rz inside a byte so the later parse cannot throw.
				Rz = (int) (((acY + nullYpoint) * 127) / maxYacc);

				if (Rz > 127)
					Rz = 127;
				if (Rz < -127)
					Rz = -127;
				// Reverse landscape negates the tilt, so 63 is sent as -63.
				if (this.isReverseLandscape)
					Rz = -Rz;
				// Both side indicators draw the same value; with the sensor off they draw 0 and Rz
				// stays 0, so byte 3 is zeroed.
				accelerLeft.drawState(Rz);
				accelerRight.drawState(Rz);

			} else {
				accelerLeft.drawState(0);
				accelerRight.drawState(0);
			}

			// Send command conditions
			conditions[3] = Byte.parseByte(String.valueOf(Rz));
			// With no touch and no pending jolt, the pad returns to rest: bytes 0 to 2 become 0,
			// byte 4 becomes 4, and bytes 5 and 6 keep only the volume-key bits (64 and 1),
			// because those keys are not touches.
			if (!this.isTouched && !zMovePress) {

				conditions[0] = Byte.parseByte("0000000", 2);
				conditions[1] = Byte.parseByte("0000000", 2);
				conditions[2] = Byte.parseByte("0000000", 2);
				conditions[4] = Byte.parseByte("0000100", 2);
				conditions[5] = (byte) (Byte.parseByte("1000000", 2) & conditions[5]);
				conditions[6] = (byte) (Byte.parseByte("0000001", 2) & conditions[6]);
				btSteering.resetControl();
			}
			// Not forced, so it is skipped when another send has already used this tick's gate.
			sendMessageToServiceAndCheck(check, conditions,
					CONTROLLER_CONDITIONS, false);

		} catch (Throwable t) { // you should always ultimately catch all
								// exceptions in timer tasks.
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	/**
	 * Runs every 3 s on the timer thread without the activity lock. While the accelerometer is on
	 * it records a sample and, once the window is full, checks whether every sample lies within
	 * accelerDeviation of the average on all three axes; if so, the toggle is switched off.
	 */
	private void checkOrientation() {
		try {

			if (isAccelerometerOn) {

				historyX.add(acX);
				historyY.add(acY);
				historyZ.add(acZ);

				// The check starts only when the 61st sample arrives, about three minutes after
				// sampling began, and then runs on each new sample.
				if (historyX.size() > 60) {
					historyX.remove(0);
					historyY.remove(0);
					historyZ.remove(0);
					double averageX = 0.0, averageY = 0.0, averageZ = 0.0;
					for (int i = 0; i < historyX.size(); i++) {
						averageX += historyX.get(i);
						averageY += historyY.get(i);
						averageZ += historyZ.get(i);
					}
					averageX /= historyX.size();
					averageY /= historyX.size();
					averageZ /= historyX.size();
					int i = 0;
					// Stops at the first sample outside the tolerance band, so i reaches the size
					// only when all 60 samples are inside it.
					while (i < historyX.size()) {
						if (averageX > historyX.get(i) + accelerDeviation
								|| averageX < historyX.get(i)
										- accelerDeviation
								|| averageY > historyY.get(i) + accelerDeviation
								|| averageY < historyY.get(i)
										- accelerDeviation
								|| averageZ > historyZ.get(i) + accelerDeviation
								|| averageZ < historyZ.get(i)
										- accelerDeviation)
							break;
						i++;
					}
					// The device has been lying still: switch the accelerometer off
					if (i == historyX.size()) {
						// The toggle is a view, so it is changed on the UI thread; its listener
						// then releases the wake lock and tells the service to stop the sensor.
						runOnUiThread(new Runnable() {
							public void run() {
								tgAccelerometer.setChecked(false);
							}
						});
						// Fresh lists restart the three-minute window, so a later re-enable is not
						// judged on old samples.
						historyX = new ArrayList<Double>();
						historyY = new ArrayList<Double>();
						historyZ = new ArrayList<Double>();
					}
				}

			}

		} catch (Throwable t) { // you should always ultimately catch all
								// exceptions in timer tasks.
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	/**
	 * Receives press and release messages from the touch controls, with arg1 holding the view id
	 * of the sender.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The timer thread changes the same bytes, so both take the activity's lock.
			synchronized (UniversalPadActivity.this) {

			// Snapshot taken before this message's change, compared inside
			// sendMessageToServiceAndCheck.
			byte[] check = new byte[SIZE_BYTE_ARRAY];
			for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
				check[i] = conditions[i];
			switch (msg.what) {
			case BUTTON_PRESSED:
				if (msg.arg1 == btSteering.getId()) {
					// The steering control vibrates only when arg2 is 1, while the other buttons
					// vibrate on every press.
					if ((msg.arg2 == 1) && (isVibrate))
						vibrator.vibrate(50);
					Bundle b = msg.getData();
					// Steering sends are not forced, so they share the per-tick gate with
					// onTimerTick.
					boolean needSend = calculate_steering(
							b.getFloat(POINT_X), b.getFloat(POINT_Y),
							b.getFloat(MAX_POINT_X), b.getFloat(MAX_POINT_Y));
					if (needSend)
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, false);
				} else {
					if (isVibrate)
						vibrator.vibrate(50);
					// Each button sets its own bit: in byte 5 btSqr 8, btTri 1, btCirc 2 and btX
					// 4; in byte 6 btStart 2 and btSelect 4. Presses are forced sends, so the tick
					// gate cannot drop them.
					if (msg.arg1 == btSqr.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0001000", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btTri.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000001", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btCirc.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000010", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btX.getId()) {
						conditions[5] = (byte) (Byte.parseByte("0000100", 2) | conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btStart.getId()) {
						conditions[6] = (byte) (Byte.parseByte("0000010", 2) | conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btSelect.getId()) {
						conditions[6] = (byte) (Byte.parseByte("0000100", 2) | conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					}
				}
				break;
			case BUTTON_UNPRESSED:

				// Releasing steering centres both axes at once instead of waiting for the idle
				// reset.
				if (msg.arg1 == btSteering.getId()) {
					conditions[1] = Byte.parseByte("0");
					conditions[2] = Byte.parseByte("0");
					sendMessageToServiceAndCheck(check, conditions,
							CONTROLLER_CONDITIONS, true);
				} else {
					// Each mask is the complement of the matching press bit; for example, 1110111
					// clears bit 8 for btSqr and keeps all others.
					if (msg.arg1 == btSqr.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1110111", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btTri.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111110", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btCirc.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111101", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btX.getId()) {
						conditions[5] = (byte) (Byte.parseByte("1111011", 2) & conditions[5]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btStart.getId()) {
						conditions[6] = (byte) (Byte.parseByte("1111101", 2) & conditions[6]);
						sendMessageToServiceAndCheck(check, conditions,
								CONTROLLER_CONDITIONS, true);
					} else if (msg.arg1 == btSelect.getId()) {
						conditions[6] = (byte) (Byte.parseByte("1111011", 2) & conditions[6]);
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
	 * Maps a touch at (X, Y) inside a control of size maxX by maxY to signed steering bytes around
	 * its centre, written to conditions[1] and [2], and always returns true. A touch closer to the
	 * centre than maxX / 15 counts as neutral and writes 0 to both bytes.
	 */
	private boolean calculate_steering(float X, float Y, float maxX, float maxY) {
		boolean isAngleChange;
		float Xbackup, Ybackup;
		Xbackup = X;
		Ybackup = Y;
		Xbackup -= maxX / 2;
		Ybackup -= maxY / 2;
		double R = Math.sqrt(Xbackup * Xbackup + Ybackup * Ybackup), mSin, mCos, angle, koeffX, koeffY;
		int Xpoint = 0, Ypoint = 0;
		// Dead zone example: with maxX of 300, any touch less than 20 pixels from the centre gives
		// 0, 0.
		if (R < (maxX / 15)) {
			conditions[1] = Byte.parseByte("0");
			conditions[2] = Byte.parseByte("0");
			isAngleChange = true;
		} else {
			mSin = Ybackup / R;
			mCos = Xbackup / R;
			angle = Math.toDegrees(Math.atan2(Ybackup, Xbackup));
			// A point one sixth of the size away from the centre reaches full scale: with maxX of
			// 300, koeffX = 127 / (150 - 100) = 2.54.
			koeffX = 127. / (maxX / 2 - maxX / 3);
			koeffY = 127. / (maxY / 2 - maxY / 3);
			if ((((angle > -45.) && (angle < 45.)) || (angle > 135.) || (angle < -135.)))
				Xpoint = (int) (Xbackup / mCos);
			else
				Xpoint = (int) (Xbackup / mSin);

			if (((angle > 45.) && (angle < 135.))
					|| ((angle > -135.) && (angle < -45.)))
				Ypoint = (int) (Ybackup / mSin);
			else
				Ypoint = (int) (Ybackup / mCos);

			// Both coordinates end up as the centre offset truncated toward zero, with its sign
			// kept.
			if (Ybackup >= 0)
				Ypoint = (int) Math.abs(Ybackup);
			else
				Ypoint = (int) -Math.abs(Ybackup);

			if (Xbackup >= 0)
				Xpoint = (int) Math.abs(Xbackup);
			else
				Xpoint = (int) -Math.abs(Xbackup);
			// The compound assignment truncates back to int: an offset of 30 with koeffX 2.54
			// gives 76, and an offset of 100 gives 254, which is clamped to 127 below.
			Xpoint *= koeffX;
			Ypoint *= koeffY;

			if (Xpoint > 127)
				Xpoint = 127;
			if (Xpoint < -127)
				Xpoint = -127;
			if (Ypoint > 127)
				Ypoint = 127;
			if (Ypoint < -127)
				Ypoint = -127;
			isAngleChange = true;

			// Send command conditions
			conditions[1] = Byte.parseByte(String.valueOf(Xpoint));
			conditions[2] = Byte.parseByte(String.valueOf(Ypoint));
		}

		return isAngleChange;
	}

	/**
	 * Builds the views, wires every button to mHandler and binds the service; both timer tasks
	 * start last, after every field they read has been set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conditions = new byte[SIZE_BYTE_ARRAY];
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		setContentView(R.layout.universal_pad);

		setResult(RESULT_CANCELED);

		tgAccelerometer = (ToggleButton) findViewById(R.id.toggleButton1);
		tgAccelerometer
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isVibrate)
							vibrator.vibrate(50);
						// Turning on keeps the screen awake and asks the service to stream
						// readings, which arrive as MESSAGE_ACCELER_STATES.
						if (isChecked) {
							// toggle is enabled

							wl.acquire();
							isAccelerometerOn = true;
							sendMessageEnableSensor(true,
									"accelerometer_states");
						} else {
							// toggle is disabled; onStop may have released the lock already

							if (wl.isHeld())
								wl.release();
							isAccelerometerOn = false;
							sendMessageEnableSensor(false,
									"accelerometer_states");
						}
					}
				});

		accelerLeft = (AccelerStatesLeft) findViewById(R.id.upad_imv_acceler_left);
		// These surfaces draw over the rest of the layout with a transparent background.
		accelerLeft.setZOrderOnTop(true);
		accelerLeft.getHolder().setFormat(PixelFormat.TRANSPARENT);
		accelerRight = (AccelerStatesRight) findViewById(R.id.upad_imv_acceler_right);
		accelerRight.setZOrderOnTop(true);
		accelerRight.getHolder().setFormat(PixelFormat.TRANSPARENT);
		tv1 = (TextView) findViewById(R.id.textView1);

		btSteering = (SteeringTouchButton) findViewById(R.id.btSteering);
		btSteering.setZOrderOnTop(true);
		btSteering.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// Every control reports touches to this activity and posts its press events to mHandler.
		btSteering.setOnTouchListener(this);
		btSteering.setHandler(mHandler);

		btSqr = (TouchButton) findViewById(R.id.btA);
		btSqr.setOnTouchListener(this);
		btSqr.setHandler(mHandler);

		btTri = (TouchButton) findViewById(R.id.btB);
		btTri.setOnTouchListener(this);
		btTri.setHandler(mHandler);

		btCirc = (TouchButton) findViewById(R.id.btC);
		btCirc.setOnTouchListener(this);
		btCirc.setHandler(mHandler);

		btX = (TouchButton) findViewById(R.id.btX);
		btX.setOnTouchListener(this);
		btX.setHandler(mHandler);

		btStart = (TouchButton) findViewById(R.id.btStart);
		btStart.setOnTouchListener(this);
		btStart.setHandler(mHandler);

		btSelect = (TouchButton) findViewById(R.id.btSelect);
		btSelect.setOnTouchListener(this);
		btSelect.setHandler(mHandler);

		imvLight = (ImageView) findViewById(R.id.imvLight_upad);

		// Initialize the sensorManager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Get a list of available sensors
		List<Sensor> deviceSensors = mSensorManager
				.getSensorList(Sensor.TYPE_ALL);
		// Keeps the first accelerometer in the list; any later ones are ignored.
		if (deviceSensors.size() > 0) {
			// Iterate through the sensor list and look for an Accelerometer
			for (Sensor sensor : deviceSensors) {
				switch (sensor.getType()) {
				// Check to see if the current sensor IS an Accelerometer
				case Sensor.TYPE_ACCELEROMETER:
					// Make sure we didn't already find one
					if (mAccelerometerSensor == null) {
						mAccelerometerSensor = sensor;
					}
					break;
				}
			}
		}

		adview = (AdView) findViewById(R.id.adViewUniversal);
		long currentTime = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(UniversalPadActivity.this);
		long savedTime = settings.getLong(AD_TIME, 0);
		if ((currentTime - savedTime) > timeDifference) {
			AdRequest re = new AdRequest();
			adview.loadAd(re);
		}
		adview.setAdListener(new AdListener() {

			public void onDismissScreen(Ad arg0) {
			}

			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			}

			public void onLeaveApplication(Ad arg0) {
			}

			// Once the ad opens full screen it is hidden and destroyed, and the time is stored so
			// no ad loads for the next two hours.
			public void onPresentScreen(Ad arg0) {
				adview.setVisibility(AdView.INVISIBLE);
				adview.destroyDrawingCache();
				adview.destroy();
				long currentTime = System.currentTimeMillis();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(UniversalPadActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(AD_TIME, currentTime);
				editor.commit();
			}

			public void onReceiveAd(Ad ad) {
			}
		});

		// Both slots start at 0, so on the first tick with the sensor on, any Z reading above 25
		// counts as a jolt.
		zMove = new double[2];

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Sensors of phone;
		historyX = new ArrayList<Double>();
		historyY = new ArrayList<Double>();
		historyZ = new ArrayList<Double>();

		// Binding is asynchronous: every send is skipped until onServiceConnected sets mService.
		doBindService();

		// Ticks every 5 ms from now; onTimerTick catches every Throwable, so one failure cannot
		// end the shared Timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				onTimerTick();
			}
		}, 0L, 5L);

		// Runs on the same Timer thread, so a stillness check and a tick never overlap.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				checkOrientation();
			}
		}, 0L, 3000L);

	}

	@Override
	public void onStart() {
		super.onStart();

		// The sensor stream and the screen lock are let go in onStop without touching the toggle,
		// so they are taken again here only if the toggle is still on.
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

	/**
	 * Releases the lock and stops the sensor stream while hidden, but keeps isAccelerometerOn so
	 * onStart can restore both and the toggle still shows on.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (isAccelerometerOn) {
			wl.release();
			sendMessageEnableSensor(false, "accelerometer_states");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer first stops both tasks before the service is unregistered and
		// unbound.
		timer.cancel();
		// The lock is held only while the toggle is on and the screen shows, so it is released here
		// only if still held.
		if (wl.isHeld()) {
			wl.release();
		}
		isAccelerometerOn = false;
		doUnbindService();
	}

	/**
	 * Volume keys act as two pad buttons and are consumed by returning true, so they do not change
	 * the volume; other keys go to the parent. A held key repeats ACTION_DOWN, but its bit is
	 * already set, so the comparison finds no change and nothing is resent.
	 */
	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		byte[] check = new byte[SIZE_BYTE_ARRAY];
		for (int i = 0; i < SIZE_BYTE_ARRAY; i++)
			check[i] = conditions[i];
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// In normal landscape, volume up drives bit 64 of byte 5 and volume down drives bit 1 of
		// byte 6; reverse landscape swaps the two keys.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (!isReverseLandscape) {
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
				break;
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
				break;
			}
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
				break;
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
				break;
			}
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Asks the service for its state, with replies addressed to mMessenger, whose handler turns
	 * the light green or red on connect and disconnect messages.
	 */
	private void sendMsgToServiceAndReqStatus() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// Request the current connection state
					Message msg = Message.obtain(null, MyService.MESSAGE_REQUEST_STATUS, 0, 0);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The boolean under key tells the service to start or stop the sensor; a failed send is
	 * ignored.
	 */
	private void sendMessageEnableSensor(boolean isEnable, String key) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Bundle b = new Bundle();
					b.putBoolean(key, isEnable);
					// Enable or disable the sensor in the service
					Message msg = Message.obtain(null, MyService.MESSAGE_TURN_ON_ACCELEROMETER, 0, 0);
					msg.replyTo = mMessenger;
					msg.setData(b);
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * Sends dataAfter only when bound and connected, when the tick gate is open or doAnyWay forces
	 * it, and when at least one byte differs from dataBefore. An unchanged array returns early and
	 * leaves sendConfirm as it is; any attempted send, even one that throws, closes the gate until
	 * the next tick.
	 */
	private void sendMessageToServiceAndCheck(byte[] dataBefore,
			byte[] dataAfter, String key, boolean doAnyWay) {
		if (mIsBound) {
			if (mService != null) {
				if (sendConfirm || doAnyWay) {
					try {
						boolean same = true;
						for (int i = 0; i < dataBefore.length; i++)
							if (dataBefore[i] != dataAfter[i])
								same = false;
						if (same)
							return;
						Bundle b = new Bundle();
						b.putByteArray(key, dataAfter);
						// Send the controller conditions
						Message msg = Message.obtain(null, MyService.MESSAGE_WRITE, 0, 0);
						msg.replyTo = mMessenger;
						msg.setData(b);
						mService.send(msg);
					} catch (RemoteException e) {
					}
					sendConfirm = false;
				}
			}
		}
	}

	// ServiceConnection для понимания bind/unbind-события
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mService = new Messenger(service);
			try {
				// Register this client with the service
				Message msg = Message.obtain(null, MyService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				sendMsgToServiceAndReqStatus();
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	/**
	 * Null until connected and again after a disconnect; every send helper checks it.
	 */
	Messenger mService = null;
	/**
	 * Created with the activity on the main thread, so replies from the service are handled there.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	void doBindService() {
		bindService(new Intent(this, MyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;

	}

	/**
	 * Unregisters before unbinding so the service stops addressing this messenger; does nothing
	 * when not bound.
	 */
	void doUnbindService() {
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

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MyService.MSG_CONNECTED_DEVICE_NAME: // connection state: green
				imvLight.setImageResource(R.drawable.upad_light_green);
				break;
			case MyService.MESSAGE_DISCONNECTED: // connection state: red
				imvLight.setImageResource(R.drawable.upad_light_red);
				break;
			// The readings are stored for the timer tasks, so the array must hold at least three
			// values.
			case MyService.MESSAGE_ACCELER_STATES: // accelerometer values
				Bundle bAcc = msg.getData();
				float[] changeAccState = bAcc.getFloatArray("accelerometer_states");
				acX = changeAccState[0];
				acY = changeAccState[1];
				acZ = changeAccState[2];

				break;
			default:
				super.handleMessage(msg);
			}

		}
	}
}
