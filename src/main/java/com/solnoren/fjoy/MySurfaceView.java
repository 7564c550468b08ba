/*
 * Adds no drawing of its own and only passes onDraw to SurfaceView; the two-argument constructor
 * lets layouts inflate it and its subclasses.
 */
package com.solnoren.fjoy;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Base of the drawn controls. Declaring onDraw in this package lets DrawThread call the
 * controls' own onDraw on its canvas.
 */
public class MySurfaceView extends SurfaceView {

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
