/*
 * Turns touches into pressed and released messages for a handler and draws a bitmap band whose
 * height follows the touch. Each down or move posts BUTTON_PRESSED with the view id and the touch
 * point, stores the point and wakes the DrawThread. A release posts BUTTON_UNPRESSED, parks the
 * point at the bottom and suspends the thread. The surface callbacks create the bitmap and thread,
 * and stop the thread before the bitmap is recycled.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class AccelerSlideButton extends MySurfaceView implements
		SurfaceHolder.Callback {
	private DrawThread thread;
	private Bitmap bmp;

	private float drawX;
	private float drawY;
	/**
	 * Stays true until the first touch event, so onDraw keeps the band at its resting height until
	 * then.
	 */
	private boolean firstRun = true;
	private Handler mHandler = null;
	
	public AccelerSlideButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mHandler != null) {
			Bundle b = new Bundle();
			b.putFloat(UniversalPadActivity.POINT_X, event.getX());
			b.putFloat(UniversalPadActivity.POINT_Y, event.getY());
			b.putFloat(UniversalPadActivity.MAX_POINT_X, getWidth());
			b.putFloat(UniversalPadActivity.MAX_POINT_Y, getHeight());
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {

				// what 1 = key down, arg2 1 = vibrate on first touch
				Message msg = mHandler.obtainMessage(
						UniversalPadActivity.BUTTON_PRESSED, getId(),
						(event.getAction() == MotionEvent.ACTION_DOWN) ? 1 : -1);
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
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// what 2 = key up
				Message msg = mHandler.obtainMessage(
						UniversalPadActivity.BUTTON_UNPRESSED, getId(), -1);
				msg.setData(b);
				mHandler.sendMessage(msg);
				this.drawX = getWidth();
				// Rest position: with a height of 1200 the point goes to 1100, the lowest value
				// onDraw allows.
				this.drawY = getHeight() - getHeight()/12;
				thread.setSuspend(true);
			}
		}
		firstRun = false;
		return super.onTouchEvent(event);
	}

	public void setHandler(Handler bufHand) {
		mHandler = bufHand;
	}

	private void recycle() {
		bmp.recycle();
	}

	public void resetControl() {
		this.drawX = getWidth();
		this.drawY = getHeight() - getHeight()/12;
	}
	
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float width = getWidth();
		if(firstRun){
			this.drawX = 0;
			this.drawY = getHeight() - getHeight()/12;
		}
		// Keeps drawY between height/4 and height - height/12; with height 1200 a touch at 50
		// becomes 300 and one at 1180 becomes 1100.
		if(drawY+height/12>height){
			drawY = height - height/12;
		}
		if(drawY-height/4<0){
			drawY = 0+height/4;
		}
		// Despite its name this is the destination, a full-width band from drawY - 2/9 to drawY +
		// 2/10 of the height, so only drawY moves it.
		Rect srcRect =  new Rect((int)(0),
			(int)(drawY-height*2/9),
			(int)(width),
			(int)(drawY+height*2/10));
	    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(bmp, new Rect(0, 0, (int)((bmp.getHeight()*5/3)), bmp.getWidth()),
				  srcRect, null);
		super.onDraw(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.steerpad_accel_slide);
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
