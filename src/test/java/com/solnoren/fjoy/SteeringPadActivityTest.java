package com.solnoren.fjoy;

import static com.solnoren.fjoy.PadHarness.bit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SteeringPadActivityTest {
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
	public void buttonsSliderKeysAndTiltSteeringReachThePeer() throws IOException {
		pad.start(SteeringPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.steerpad_imvLight));
		pad.press(R.id.steerpad_btA);
		pad.state(s -> bit(s[5], 1));
		pad.release(R.id.steerpad_btA);
		pad.state(s -> !bit(s[5], 1));
		pad.press(R.id.steerpad_btStop);
		pad.state(s -> s[0] == 127 && bit(s[6], 5));
		pad.release(R.id.steerpad_btStop);
		pad.state(s -> s[0] == 0 && !bit(s[6], 5));

		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		pad.quiet();
		// The slider a quarter from the top is full throttle.
		pad.touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_DOWN, 0, pad.at(R.id.steerpad_btAcceler, 0.5f, 0.25f));
		pad.state(s -> s[0] == -127);
		pad.touch(R.id.steerpad_btAcceler, MotionEvent.ACTION_UP, 0, pad.at(R.id.steerpad_btAcceler, 0.5f, 0.25f));
		pad.state(s -> s[0] == 0);

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		pad.state(s -> bit(s[6], 0));

		// Tilt steering needs no switch: the pad asks for the accelerometer itself.
		pad.tilt(0f, 3.5f, 9.8f);
		assertEquals(63, pad.state(s -> s[3] != 0)[3]);

		shadowOf(pad.socket).getInputStreamFeeder().close();
		Client.waitUntil(() -> pad.lamp(R.id.steerpad_imvLight) == R.drawable.upad_light_red);
	}
}
