/*
 * Reads the vibrate, orientation and fullscreen settings in onCreate and routes multi-finger
 * touches to the pads' controls. onTouch turns each event's coordinates into screen coordinates
 * and picks the control under a finger when it goes down. It remembers that control by pointer id
 * in fingers and replays the finger's later moves and its up to the same control, even after the
 * finger slides off it. isTouched is recomputed after every event from the number of held
 * controls.
 */
package com.solnoren.fjoy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Base of the pads. It applies the settings and, as the touch listener of every control, lets
 * several controls be held at once: each finger's down, move and up go to the control under
 * that finger as the control's own ACTION_DOWN, ACTION_MOVE and ACTION_UP in its coordinates.
 */
public class MultiTouchActivity extends Activity implements View.OnTouchListener {
	protected boolean isVibrate = true;
	protected boolean isReverseLandscape = false;
	// True while any finger rests on a control; read by the pads' timer threads.
	protected volatile boolean isTouched = false;
	// The control each finger (pointer id) went down on.
	private final SparseArray<View> fingers = new SparseArray<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isVibrate = prefs.getBoolean(Preferences.PREF_VIBRATE, true);
		isReverseLandscape = prefs.getBoolean(Preferences.PREF_ORIENTATION, false);
		// Below this API level the requested orientation is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
			setRequestedOrientation(isReverseLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (prefs.getBoolean(Preferences.PREF_FULLSCREEN, false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int[] origin = new int[2];
		// The event's coordinates are relative to v, so adding v's screen origin gives screen
		// points; for example, v at (0,100) with a finger at (50,20) gives (50,120).
		v.getLocationOnScreen(origin);
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			View control = controlAt(origin[0] + event.getX(index), origin[1] + event.getY(index));
			// A finger that lands on no control is not remembered, so its moves and its up are
			// ignored.
			if (control != null) {
				fingers.put(event.getPointerId(index), control);
				forward(control, MotionEvent.ACTION_DOWN, event, index, origin);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			forwardEach(MotionEvent.ACTION_MOVE, event, origin);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			View released = fingers.get(event.getPointerId(index));
			if (released != null) {
				fingers.remove(event.getPointerId(index));
				forward(released, MotionEvent.ACTION_UP, event, index, origin);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Every finger is gone: release each held control.
			forwardEach(MotionEvent.ACTION_UP, event, origin);
			// The map is cleared only after forwardEach, which needs it to find each finger's
			// control.
			fingers.clear();
			break;
		}
		isTouched = fingers.size() > 0;
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}

	// Passes every finger that holds a control to that control.
	private void forwardEach(int action, MotionEvent event, int[] origin) {
		for (int i = 0; i < event.getPointerCount(); i++) {
			View held = fingers.get(event.getPointerId(i));
			if (held != null)
				forward(held, action, event, i, origin);
		}
	}

	// Passes one finger to a control as a single-pointer event in the control's coordinates.
	private void forward(View control, int action, MotionEvent event, int index, int[] origin) {
		int[] location = new int[2];
		control.getLocationOnScreen(location);
		// The copy keeps the gesture's down time and carries one pointer, so each control sees a
		// plain single-touch sequence. A finger at screen (50,120) on a control at (40,110)
		// arrives at (10,10).
		MotionEvent own = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action,
				origin[0] + event.getX(index) - location[0], origin[1] + event.getY(index) - location[1],
				event.getMetaState());
		control.onTouchEvent(own);
		// The copy comes from the pool and goes back once the control has handled it.
		own.recycle();
	}

	// The topmost control (a button, the arrows, the steering knob or the slider) at the screen point.
	private View controlAt(float x, float y) {
		ArrayList<View> controls = new ArrayList<View>();
		// Controls are gathered afresh on every down, so hidden controls and layout changes are
		// always current.
		collectControls(getWindow().getDecorView(), controls);
		int[] location = new int[2];
		// collectControls adds parents before children and earlier siblings before later ones, so
		// walking backwards meets the last-drawn, topmost control first.
		for (int i = controls.size() - 1; i >= 0; i--) {
			View control = controls.get(i);
			control.getLocationOnScreen(location);
			// Hidden controls are skipped, and the right and bottom edges are exclusive.
			if (control.isShown() && x >= location[0] && x < location[0] + control.getWidth()
					&& y >= location[1] && y < location[1] + control.getHeight())
				return control;
		}
		return null;
	}

	private void collectControls(View view, ArrayList<View> controls) {
		if (view instanceof TouchButton || view instanceof ArrowsTouchButton
				|| view instanceof SteeringTouchButton || view instanceof AccelerSlideButton)
			controls.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectControls(((ViewGroup) view).getChildAt(i), controls);
	}
}
