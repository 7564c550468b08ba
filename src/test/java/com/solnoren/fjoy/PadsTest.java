/*
 * Drives each of the four pad screens through PadHarness and checks the seven-byte state arrays
 * that reach the peer. The inputs are button presses and releases, volume keys, multi-touch on
 * drawn controls and accelerometer tilt. Each test starts one pad activity and acts on its views.
 * It then passes state(...) a predicate on the report and takes back the array that matched, so
 * the checks hold once a matching report arrives and not at a fixed moment. Byte 5 and byte 6
 * carry button bits, bytes 1 to 3 the axes.
 */
package com.solnoren.fjoy;

import static com.solnoren.fjoy.PadHarness.bit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
/** The four pads, each started as the app starts it and connected through MyService. */
public class PadsTest {
	private PadHarness pad;

	@Before
	public void connect() throws IOException {
		pad = new PadHarness();
	}

	@After
	public void finish() {
		pad.finish();
	}

	@Test
	public void simplePadButtonsKeysArrowsAndTiltReachThePeer() throws IOException {
		pad.start(SimplePadActivity.class);
		// The lamp is green before any input, so the link is up when the presses begin.
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.spad_imvLight_upad));
		pad.press(R.id.spad_btA);
		// On the simple pad, button A is bit 0 of byte 5.
		pad.state(s -> bit(s[5], 0));
		// Vibration is on by default, so a press vibrates; the settings test checks the opposite.
		assertTrue(shadowOf((Vibrator) pad.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		pad.release(R.id.spad_btA);
		pad.state(s -> !bit(s[5], 0));
		pad.press(R.id.spad_btStart);
		// Start is bit 1 of byte 6.
		pad.state(s -> bit(s[6], 1));
		pad.release(R.id.spad_btStart);

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// In normal orientation volume down is bit 0 of byte 6; reverse landscape gives that bit
		// to volume up.
		pad.state(s -> bit(s[6], 0));
		pad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);

		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		pad.quiet();
		// The point 5% across and halfway down is the left middle, which must give full left, X =
		// -127, with no Y.
		pad.touch(R.id.spad_btArrows, MotionEvent.ACTION_DOWN, 0, pad.at(R.id.spad_btArrows, 0.05f, 0.5f));
		pad.state(s -> s[1] == -127 && s[2] == 0);
		pad.quiet();
		// At the bottom middle Y is 127, so downward counts as positive, and X is back to 0.
		pad.touch(R.id.spad_btArrows, MotionEvent.ACTION_MOVE, 0, pad.at(R.id.spad_btArrows, 0.5f, 0.95f));
		pad.state(s -> s[1] == 0 && s[2] == 127);
		pad.touch(R.id.spad_btArrows, MotionEvent.ACTION_UP, 0, pad.at(R.id.spad_btArrows, 0.5f, 0.95f));
		pad.state(s -> s[2] == 0);

		pad.view(R.id.spad_toggleButton1).performClick();
		Client.idle();
		pad.tilt(0f, 3.5f, 9.8f);
		// The expected values fit 127 × reading / 7, truncated: a Y of 3.5 gives 63.5, sent as 63.
		assertEquals(63, pad.state(s -> s[3] != 0)[3]);

		// The tilt switch keeps the screen on only while the pad is in view.
		PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenLock.isHeld());
		pad.leave();
		assertFalse(screenLock.isHeld());
		pad.comeBack();
		assertTrue(screenLock.isHeld());

		pad.dropConnection(R.id.spad_imvLight_upad);
	}

	@Test
	public void twoControlsAreHeldAtOnce() throws IOException {
		pad.start(SimplePadActivity.class);
		// Every event in this test goes to btA's view, so B and the arrows register only if the
		// pad resolves each pointer by where it lies, not by the view that got the event.
		float[] a = pad.at(R.id.spad_btA, 0.5f, 0.5f);
		float[] b = pad.at(R.id.spad_btB, 0.5f, 0.5f);
		// 95% across and just above the middle is the right edge, so X must be 127.
		float[] arrows = pad.at(R.id.spad_btArrows, 0.95f, 0.45f);
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_DOWN, 0, a);
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_POINTER_DOWN, 1, a, b);
		pad.quiet();
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_POINTER_DOWN, 2, a, b, arrows);
		pad.state(s -> bit(s[5], 0) && bit(s[5], 1) && s[1] == 127);
		// Lifting pointer 2 clears X but leaves both buttons held.
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_POINTER_UP, 2, a, b, arrows);
		pad.state(s -> bit(s[5], 0) && bit(s[5], 1) && s[1] == 0);
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_POINTER_UP, 1, a, b);
		pad.state(s -> bit(s[5], 0) && !bit(s[5], 1));
		pad.touch(R.id.spad_btA, MotionEvent.ACTION_UP, 0, a);
		// Once the last pointer is up byte 5 is 0, so no button bit is left set.
		pad.state(s -> s[5] == 0);
	}

	@Test
	public void settingsApplyReverseLandscapeFullScreenAndNoVibration() {
		// commit() writes at once, so the pad reads all three settings while it starts.
		PreferenceManager.getDefaultSharedPreferences(pad.app).edit().putBoolean(Preferences.PREF_ORIENTATION, true)
				.putBoolean(Preferences.PREF_FULLSCREEN, true).putBoolean(Preferences.PREF_VIBRATE, false).commit();
		SimplePadActivity activity = pad.start(SimplePadActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		pad.press(R.id.spad_btA);
		pad.state(s -> bit(s[5], 0));
		assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		pad.release(R.id.spad_btA);

		// The volume keys swap roles and the tilt flips.
		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// In reverse landscape volume up sets bit 0 of byte 6, the bit volume down sets otherwise,
		// and leaves bit 6 of byte 5 clear.
		pad.state(s -> bit(s[6], 0) && !bit(s[5], 6));
		pad.view(R.id.spad_toggleButton1).performClick();
		Client.idle();
		pad.tilt(0f, 3.5f, 9.8f);
		// The same reading as in the first test now gives -63 instead of 63.
		assertEquals(-63, pad.state(s -> s[3] != 0)[3]);
	}

	@Test
	public void idlePadKeepsOnlyVolumeKeyBitsAndSendsNoRepeats() throws IOException {
		pad.start(SimplePadActivity.class);
		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// With volume up held alone the report is all zero except 4 in byte 4 and 64, bit 6, in
		// byte 5.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 4, 64, 0}, pad.state(s -> true));
		// quiet() must return true here, which the test name reads as a held key bringing no
		// repeated reports.
		assertTrue(pad.quiet());
		pad.press(R.id.spad_btC);
		pad.release(R.id.spad_btC);
		// After C goes up the report matches the volume-key one exactly, with bit 2 of byte 5 (C)
		// clear again.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 4, 64, 0}, pad.state(s -> !bit(s[5], 2)));
		assertTrue(pad.quiet());
	}

	@Test
	public void universalPadButtonsKnobKeysAndTiltReachThePeer() throws IOException {
		pad.start(UniversalPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.imvLight_upad));
		pad.press(R.id.btA);
		// On the universal pad A is bit 3 of byte 5, not bit 0 as on the simple pad.
		pad.state(s -> bit(s[5], 3));
		pad.release(R.id.btA);
		pad.state(s -> !bit(s[5], 3));
		pad.press(R.id.btSelect);
		// Select is bit 2 of byte 6.
		pad.state(s -> bit(s[6], 2));
		pad.release(R.id.btSelect);

		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		pad.quiet();
		// The knob pushed to the right edge: full X, no Y.
		pad.touch(R.id.btSteering, MotionEvent.ACTION_DOWN, 0, pad.at(R.id.btSteering, 0.95f, 0.5f));
		pad.state(s -> s[1] == 127 && s[2] == 0);
		pad.touch(R.id.btSteering, MotionEvent.ACTION_UP, 0, pad.at(R.id.btSteering, 0.95f, 0.5f));
		// Releasing the knob brings X back to 0.
		pad.state(s -> s[1] == 0);

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Volume up sets bit 6 of byte 5, as on the simple pad in normal orientation.
		pad.state(s -> bit(s[5], 6));

		pad.view(R.id.toggleButton1).performClick();
		Client.idle();
		pad.tilt(0f, -3.5f, 9.8f);
		// A Y of -3.5 gives -63: the sign follows the reading and no switch flip is involved.
		assertEquals(-63, pad.state(s -> s[3] != 0)[3]);

		pad.dropConnection(R.id.imvLight_upad);
	}

	@Test
	public void steeringPadButtonsSliderKeysAndTiltReachThePeer() throws IOException {
		pad.start(SteeringPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.steerpad_imvLight));
		pad.press(R.id.steerpad_btA);
		// On the steering pad A is bit 1 of byte 5.
		pad.state(s -> bit(s[5], 1));
		pad.release(R.id.steerpad_btA);
		pad.state(s -> !bit(s[5], 1));
		pad.press(R.id.steerpad_btStop);
		// Stop drives byte 0 to 127 and sets bit 5 of byte 6; release clears both.
		pad.state(s -> s[0] == 127 && bit(s[6], 5));
		pad.release(R.id.steerpad_btStop);
		pad.state(s -> s[0] == 0 && !bit(s[6], 5));

		pad.fullThrottleAndRelease();

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		pad.state(s -> bit(s[6], 0));

		// Tilt steering needs no switch: the pad asks for the accelerometer itself.
		pad.tilt(0f, 3.5f, 9.8f);
		assertEquals(63, pad.state(s -> s[3] != 0)[3]);

		pad.dropConnection(R.id.steerpad_imvLight);
	}

	@Test
	public void flightPadButtonsSliderKeysTiltAxesAndOrientationReachThePeer() throws IOException {
		pad.start(FlightPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.steerpad_imvLight));
		pad.press(R.id.steerpad_btN);
		// On the flight pad N is bit 0 of byte 5.
		pad.state(s -> bit(s[5], 0));
		pad.release(R.id.steerpad_btN);
		pad.state(s -> !bit(s[5], 0));

		pad.fullThrottleAndRelease();

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		pad.state(s -> bit(s[5], 6));

		// Byte 1 follows Y, byte 3 X and byte 2 the negated Z.
		pad.tilt(1.75f, 3.5f, -7f);
		byte[] state = pad.state(s -> s[1] != 0);
		assertEquals(63, state[1]);
		// Traced through 127 × reading / 7, truncated: X of 1.75 gives 31.75, sent as 31, and Z of
		// -7 negated gives 127.
		assertEquals(31, state[3]);
		assertEquals(127, state[2]);

		// The orientation event goes straight to the registered listeners, and the label must show
		// each value to two decimals, with two spaces after X's value.
		shadowOf(pad.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pad.orientation)
				.setValues(new float[] {1f, 2f, 3f}).setTimestamp(SystemClock.uptimeMillis()).build());
		Client.idle();
		assertEquals("X:1.00  Y:2.00 Z:3.00", ((TextView) pad.view(R.id.textView2)).getText().toString());
		// Back from another screen, the tilt still reaches the peer.
		pad.leave();
		pad.comeBack();
		// Only Y is nonzero, so byte 1 must come back as -63.
		pad.tilt(0f, -3.5f, 0f);
		assertEquals(-63, pad.state(s -> s[1] < 0)[1]);

		pad.dropConnection(R.id.steerpad_imvLight);
	}
}
