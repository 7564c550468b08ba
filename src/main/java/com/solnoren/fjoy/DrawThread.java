/*
 * Runs the draw loop for one control's surface: each pass locks the canvas, calls the view's
 * onDraw under the holder's monitor, and posts the frame. To get another frame from a suspended
 * thread, a caller must notify while synchronized on this thread.
 */
package com.solnoren.fjoy;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws a MySurfaceView on its holder's canvas. While running it draws frame after frame; while
 * suspended it waits after each frame, so every notify draws one more. setRunning(false) with a
 * notify ends it.
 */
public class DrawThread extends Thread {
	private final SurfaceHolder surfaceHolder;
	private final MySurfaceView view;
	private volatile boolean running = false;
	private volatile boolean suspended = false;

	public DrawThread(SurfaceHolder surfaceHolder, MySurfaceView view) {
		this.surfaceHolder = surfaceHolder;
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	public void setSuspend(boolean suspend) {
		suspended = suspend;
	}

	@Override
	public void run() {
		while (running) {
			// No canvas (the surface is not ready) skips the frame.
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				try {
					synchronized (surfaceHolder) {
						view.onDraw(canvas);
					}
				} finally {
					// The canvas is posted in finally, so a throwing onDraw still releases it.
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			synchronized (this) {
				// running is checked again under the lock, so a stop that came during the frame
				// does not leave the thread waiting.
				if (suspended && running) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
