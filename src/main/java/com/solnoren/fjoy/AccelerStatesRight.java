/*
 * Shows a level from 0 to 5 as up to four lit segments, laid out as the mirror image of the left
 * bar. drawState divides its argument by 25 without negating it, and it wakes the DrawThread only
 * when the level changes. onDraw clears the surface and, through switch fall-through, draws every
 * segment up to that level. Bitmaps and the thread are created in surfaceCreated, and the thread
 * is joined before the bitmaps are recycled.
 */
package com.solnoren.fjoy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class AccelerStatesRight extends MySurfaceView implements
		SurfaceHolder.Callback {
	private DrawThread thread;
	private Bitmap bmp1;
	private Bitmap bmp2;
	private Bitmap bmp3;
	private Bitmap bmp4;
	private int currentState;
	private int currentWidth;
	private int currentHeight;

	public AccelerStatesRight(Context context, AttributeSet attrs) {
	    super(context, attrs);
		getHolder().addCallback(this);
	}

	private void recycle() {
		bmp1.recycle();
		bmp2.recycle();
		bmp3.recycle();
		bmp4.recycle();
	}

	public void drawState(int vibro) {
		// The value is not negated: 80/25 = 3, -24 to 24 give 0, and values of -25 or below give a
		// negative level that no case draws.
		vibro/=25;
		if (this.currentState != vibro) {
			this.currentState = vibro;
			// Lifts the suspension and notifies while holding the monitor, as notify requires,
			// then marks the thread suspended again.
			thread.setSuspend(false);
			synchronized (thread) {
				thread.notify();
			}
			thread.setSuspend(true);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The width sets the segment layout, since onDraw splits it into quarters.
		this.currentWidth = w;
		this.currentHeight = h;
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		double sizeKoeff;
		// each higher state also lights all lower segments (fall-through)
		switch (currentState) {
		// No break statements: bmp4 takes the rightmost quarter and falls through down to bmp1 in
		// the leftmost, so segments fill from left to right as the level rises.
		case 5:
		case 4:
			// Height over width keeps each segment's aspect: with width 400 a quarter is 100 wide,
			// and a 50x20 bitmap gives ratio 0.4 and a segment 40 high.
			sizeKoeff = ((double) bmp4.getHeight()) / ((double) bmp4.getWidth());
			Rect srcRect;
			srcRect = new Rect(currentWidth * 3 / 4,
					0, 
					currentWidth,
					(int) (currentWidth / 4 * sizeKoeff));
			// The source rect works out to the whole bitmap, because height/ratio is the width and
			// width*ratio the height, apart from int truncation.
			canvas.drawBitmap(
					bmp4,
					new Rect(0, 
						0, 
						(int) (bmp4.getHeight() / sizeKoeff),
						(int) (bmp4.getWidth() * sizeKoeff)), 
					srcRect,
					null);
		case 3:
			sizeKoeff = ((double) bmp3.getHeight()) / ((double) bmp3.getWidth());
			srcRect = new Rect(currentWidth / 2,
					0, 
					currentWidth * 3 / 4,
					(int) (currentWidth / 4 * sizeKoeff));
			canvas.drawBitmap(
					bmp3,
					new Rect(0, 
						0, 
						(int) (bmp3.getHeight() / sizeKoeff),
						(int) (bmp3.getWidth() * sizeKoeff)), 
					srcRect,
					null);
		case 2:
			sizeKoeff = ((double) bmp2.getHeight()) / ((double) bmp2.getWidth());
			srcRect = new Rect(currentWidth / 4,
					0, 
					currentWidth / 2,
					(int) (currentWidth / 4 * sizeKoeff));
			canvas.drawBitmap(
					bmp2,
					new Rect(0,
						0, 
						(int) (bmp2.getHeight() / sizeKoeff),
						(int) (bmp2.getWidth() * sizeKoeff)), 
					srcRect,
					null);
		case 1:
			sizeKoeff = ((double) bmp1.getHeight()) / ((double) bmp1.getWidth());
			srcRect = new Rect(0,
					0, 
					currentWidth / 4,
					(int) (currentWidth / 4 * sizeKoeff));
			canvas.drawBitmap(
					bmp1,
					new Rect(0,
						0,
						(int) (bmp1.getHeight() / sizeKoeff),
						(int) (bmp1.getWidth() * sizeKoeff)), 
					srcRect,
					null);
		}
		super.onDraw(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bmp1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_steer_1);
		bmp2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_steer_2);
		bmp3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_steer_3);
		bmp4 = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_steer_4);
		thread = new DrawThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
		thread.setSuspend(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Stops and joins the thread, retrying on interruption, before the bitmaps are recycled.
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
