/*
 * Reports touches on a directional pad to a handler and lights the arrows for the touched
 * direction. Each down or move posts BUTTON_PRESSED with the view id and the touch point, stores
 * the point and wakes the DrawThread. A release posts BUTTON_UNPRESSED, recentres the point and
 * suspends the thread. onDraw draws the background, turns the stored point into a distance and
 * angle from the centre, and overlays one arrow on an axis or two on a diagonal. The five bitmaps
 * and the thread are created in surfaceCreated, and the thread is joined before the bitmaps are
 * recycled.
 */
package com.solnoren.fjoy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class ArrowsTouchButton extends MySurfaceView implements SurfaceHolder.Callback {

	private DrawThread thread;

	private Bitmap bmp_background;
	private Bitmap bmp_up;
	private Bitmap bmp_left;
	private Bitmap bmp_down;
	private Bitmap bmp_right;

	private float drawX;
	private float drawY;
	/**
	 * Stays true until the first touch event, so onDraw treats the point as centred until then.
	 */
	private boolean firstRun = true;
	private Handler mHandler = null;

	public ArrowsTouchButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs at verbose level on every touch, even when no handler is set.
		Log.v("tag", "I get touched");
		if(mHandler != null){
			Bundle b = new Bundle();
			b.putFloat(UniversalPadActivity.POINT_X, event.getX());
			b.putFloat(UniversalPadActivity.POINT_Y, event.getY());
			b.putFloat(UniversalPadActivity.MAX_POINT_X, getWidth());
			b.putFloat(UniversalPadActivity.MAX_POINT_Y, getHeight());
			if(event.getAction()==MotionEvent.ACTION_DOWN ||
					event.getAction()==MotionEvent.ACTION_MOVE)
			{
				
				// what 1 = key down, arg2 1 = vibrate on first touch
				Message msg = mHandler.obtainMessage(
						UniversalPadActivity.BUTTON_PRESSED, getId(), 
						(event.getAction()==MotionEvent.ACTION_DOWN) ? 1 :-1);
				msg.setData(b);
				mHandler.sendMessage(msg);
				this.drawX = event.getX();
				this.drawY = event.getY();
				thread.setSuspend(false);
				// notify must be called while holding the thread's monitor, or Java throws
				// IllegalMonitorStateException.
				synchronized (thread) {
					thread.notify();
				}
			}
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				// what 2 = key up
				Message msg = mHandler.obtainMessage(
						UniversalPadActivity.BUTTON_UNPRESSED, getId(), 
						-1);
				msg.setData(b);
				mHandler.sendMessage(msg);
				// At the centre the distance is 0, which is inside the dead zone, so no arrow is
				// lit.
				this.drawX = getWidth()/2;
				this.drawY = getHeight()/2;
				thread.setSuspend(true);
			}
		}
		firstRun = false;
		return super.onTouchEvent(event);
	}

	private void recycle() {
		bmp_background.recycle();
		bmp_up.recycle();
		bmp_left.recycle();
		bmp_down.recycle();
		bmp_right.recycle();
	}

	public void setHandler(Handler bufHand){
		mHandler = bufHand;
	}

	public void resetControl(){
		this.drawX = getWidth()/2;
		this.drawY = getHeight()/2;
	}

	protected void onDraw(Canvas canvas) {
		float maxX = getWidth();
		float maxY = getHeight();
		// Despite its name this is the destination, the whole view, and the background and every
		// arrow are scaled onto it.
		Rect srcRect =  new Rect(0, 0, (int)maxX, (int)maxY);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// The source rectangle uses the background's height as right and its width as bottom, and
		// the same rectangle is used for each arrow bitmap.
		canvas.drawBitmap(bmp_background, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
				  srcRect, null);
		if(firstRun){
			this.drawX = maxX/2;
			this.drawY = maxY/2;
		}
		// Offsets from the centre, with y flipped so up is positive as atan2 expects; in a 400x400
		// view a touch at (300, 100) gives (100, 100).
		double centX = drawX - maxX/2;
		double centY = -(drawY - maxY/2);
		// The dead-zone radius is a sixth of the width even in a non-square view: in the 400x400
		// example R is about 141, above 66.7, while a touch at (210, 190) gives R about 14 and
		// shows only the background.
		double R = Math.sqrt(centX*centX+centY*centY);
		// outside the dead zone, light the arrows of the touched 45-degree sector
		if(R>maxX/6){
			// atan2 gives -180 to 180 degrees with 0 pointing right; the example's (100, 100)
			// gives 45, which falls in the 22.5 to 67.5 sector and lights right and up.
			double angle = Math.toDegrees(Math.atan2(centY,centX));
			// Each sector includes its upper bound and excludes its lower, so exactly 22.5 lights
			// only right and exactly -22.5 lights down and right.
			if(angle <= 22.5 && angle > -22.5)
				canvas.drawBitmap(bmp_right, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			else if (angle <= 67.5 && angle > 22.5){
				canvas.drawBitmap(bmp_right, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
				canvas.drawBitmap(bmp_up, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= 112.5 && angle > 67.5)
			{
				canvas.drawBitmap(bmp_up, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= 157.5 && angle > 112.5)
			{
				canvas.drawBitmap(bmp_up, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
				canvas.drawBitmap(bmp_left, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= 180 && angle > 157.5 || angle <= -157.5 && angle >= -180)
			{
				canvas.drawBitmap(bmp_left, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= -112.5 && angle > -157.5)
			{
				canvas.drawBitmap(bmp_down, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
				canvas.drawBitmap(bmp_left, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= -67.5 && angle > -112.5)
			{
				canvas.drawBitmap(bmp_down, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
			else if (angle <= -22.5 && angle > -67.5)
			{
				canvas.drawBitmap(bmp_down, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
				canvas.drawBitmap(bmp_right, new Rect(0, 0, bmp_background.getHeight(), bmp_background.getWidth()),
						  srcRect, null);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// All five bitmaps are decoded before the thread is created, so onDraw can use them from
		// the first frame.
		bmp_background = BitmapFactory.decodeResource(getResources(), R.drawable.spad_arr_unp);
		bmp_up = BitmapFactory.decodeResource(getResources(), R.drawable.spad_arr_up);
		bmp_left = BitmapFactory.decodeResource(getResources(), R.drawable.spad_arr_left);
		bmp_down = BitmapFactory.decodeResource(getResources(), R.drawable.spad_arr_down);
		bmp_right = BitmapFactory.decodeResource(getResources(), R.drawable.spad_arr_right);
		
		thread = new DrawThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
		thread.setSuspend(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Clears the running flag and lifts the suspension before notifying, then retries join
		// until it completes without interruption, so recycle runs only after the thread has
		// ended.
		thread.setRunning(false);
		thread.setSuspend(false);
		synchronized (thread) {
			thread.notify();
		}
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		recycle();
	}


}
