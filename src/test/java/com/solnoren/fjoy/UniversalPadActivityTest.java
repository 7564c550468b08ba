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
public class UniversalPadActivityTest {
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
	public void buttonsKnobKeysAndTiltReachThePeer() throws IOException {
		pad.start(UniversalPadActivity.class);
		assertEquals(R.drawable.upad_light_green, pad.lamp(R.id.imvLight_upad));
		pad.press(R.id.btA);
		pad.state(s -> bit(s[5], 3));
		pad.release(R.id.btA);
		pad.state(s -> !bit(s[5], 3));
		pad.press(R.id.btSelect);
		pad.state(s -> bit(s[6], 2));
		pad.release(R.id.btSelect);

		// Let a timer tick re-arm the once-per-tick send that drawn controls use.
		pad.quiet();
		// The knob pushed to the right edge: full X, no Y.
		pad.touch(R.id.btSteering, MotionEvent.ACTION_DOWN, 0, pad.at(R.id.btSteering, 0.95f, 0.5f));
		pad.state(s -> s[1] == 127 && s[2] == 0);
		pad.touch(R.id.btSteering, MotionEvent.ACTION_UP, 0, pad.at(R.id.btSteering, 0.95f, 0.5f));
		pad.state(s -> s[1] == 0);

		pad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		pad.state(s -> bit(s[5], 6));

		pad.view(R.id.toggleButton1).performClick();
		Client.idle();
		pad.tilt(0f, -3.5f, 9.8f);
		assertEquals(-63, pad.state(s -> s[3] != 0)[3]);

		shadowOf(pad.socket).getInputStreamFeeder().close();
		Client.waitUntil(() -> pad.lamp(R.id.imvLight_upad) == R.drawable.upad_light_red);
	}
}
