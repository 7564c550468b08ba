package com.solnoren.fjoy;

import static com.solnoren.fjoy.PadHarness.bit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FlightPadActivityTest {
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
	public void buttonsSliderKeysTiltAxesAndOrientationReachThePeer() throws IOException {
		pad.start(FlightPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.steerpad_imvLight));
		pad.press(R.id.steerpad_btN);
		pad.state(s -> bit(s[5], 0));
		pad.release(R.id.steerpad_btN);
		pad.state(s -> !bit(s[5], 0));

		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		pad.quiet();
		pad.touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_DOWN, 0, pad.at(R.id.steerpad_btAcceler, 0.5f, 0.25f));
		pad.state(s -> s[0] == -127);
		pad.touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_UP, 0, pad.at(R.id.steerpad_btAcceler, 0.5f, 0.25f));
		pad.state(s -> s[0] == 0);

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		pad.state(s -> bit(s[5], 6));

		// Byte 1 follows Y, byte 3 X and byte 2 the negated Z.
		pad.tilt(1.75f, 3.5f, -7f);
		byte[] state = pad.state(s -> s[1] != 0);
		assertEquals(63, state[1]);
		assertEquals(31, state[3]);
		assertEquals(127, state[2]);

		shadowOf(pad.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pad.orientation)
				.setValues(new float[] {1f, 2f, 3f}).setTimestamp(SystemClock.uptimeMillis()).build());
		Client.idle();
		assertEquals("X:1.00  Y:2.00 Z:3.00", ((TextView) pad.view(R.id.textView2)).getText().toString());

		shadowOf(pad.socket).getInputStreamFeeder().close();
		Client.waitUntil(() -> pad.lamp(R.id.steerpad_imvLight) == R.drawable.upad_light_red);
	}
}
