/*
 * Turns touches into a steering-knob control. Each touch-down, move and touch-up is sent to a
 * Handler along with the touch point and the view size, and onDraw draws a bitmap near the touch
 * point, kept within a radius of the view centre. Touch-down and move store the point and wake a
 * DrawThread that surfaceCreated creates. Touch-up sends an unpressed message, re-centres the knob
 * and suspends the thread. surfaceDestroyed stops and joins that thread before recycling the
 * bitmap, and handling a touch with a handler set relies on surfaceCreated having run.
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

public class SteeringTouchButton extends MySurfaceView implements SurfaceHolder.Callback  {

        /**
         * Stays true until the first touch event, and until then onDraw puts the knob at the view
         * centre on every draw.
         */
        private boolean                       firstRun=true;
        private Handler                       mHandler=null;      
        /**
         * The knob position in view pixels: it is set from touches, reset to the view centre, and
         * pulled in by onDraw when it lies too far out.
         */
        private float                         drawX,drawY;
        private Bitmap                        bmp;
        private DrawThread                    thread; 
        
        
        
     public SteeringTouchButton(Context context, AttributeSet attrs) {
           super(context, attrs);
           getHolder().addCallback(this);

      }
    
        
     @Override
     public void onSizeChanged(int w,int h,int oldw,int oldh){
    	 super.onSizeChanged(w, h, oldw, oldh);									
     }

     
     
     @Override
     public boolean onTouchEvent(MotionEvent event) {
    	       
    	 if(mHandler!=null){
 			Bundle b=new Bundle();
 			b.putFloat(UniversalPadActivity.POINT_X, event.getX());
			b.putFloat(UniversalPadActivity.POINT_Y, event.getY());
			b.putFloat(UniversalPadActivity.MAX_POINT_X, this.getWidth());
			b.putFloat(UniversalPadActivity.MAX_POINT_Y, this.getHeight());
 		
    		if (event.getAction() == MotionEvent.ACTION_DOWN
    				|| event.getAction() == MotionEvent.ACTION_MOVE) {
    			// Goes out as arg2: 1 on touch-down and -1 on move, so the receiver can tell a
    			// fresh press from a drag; arg1 carries the view id so one handler can serve
    			// several controls.
    			int vibro=-1;
    			if(event.getAction() == MotionEvent.ACTION_DOWN)
    				vibro=1;
    			    			
    			Message msg = mHandler.obtainMessage(UniversalPadActivity.BUTTON_PRESSED,getId(),vibro);
				msg.setData(b);
	            mHandler.sendMessage(msg);		
	            
	            drawX=event.getX();
	            drawY=event.getY();
	                      
	            
	            // notify is only legal while holding the thread's monitor, hence the synchronized
	            // block; the suspend flag is cleared first, so anything waiting on that monitor
	            // wakes to a resumed state.
	            thread.setSuspend(false);
				synchronized (thread) {
					thread.notify();
				}
    		}
    		if (event.getAction() == MotionEvent.ACTION_UP) {	
        			Message msg = mHandler.obtainMessage(UniversalPadActivity.BUTTON_UNPRESSED,getId(),-1);
    				msg.setData(b);
    	            mHandler.sendMessage(msg);
    	            // Integer division, so an odd size rounds down: a width of 101 gives 50.
    	            drawX=this.getWidth()/2;
    	            drawY=this.getHeight()/2;    	            	
    	            thread.setSuspend(true);   	           
    		}
    	}
    	 // Any touch, even with no handler set, ends the first-run centring in onDraw.
    	 firstRun=false;
		return super.onTouchEvent(event);
     }

     
     public void setHandler(Handler bufHand)
     {
    	mHandler=bufHand; 
     }

     
     private void recycle() {
            bmp.recycle();
     }

     public void resetControl(){
         drawX=this.getWidth()/2;
         drawY=this.getHeight()/2;
}

       
     @Override         
     protected void onDraw(Canvas canvas) {
           float height=this.getHeight();
           float width=this.getWidth();
           if(firstRun){
        	   drawX=width/2;        //в центр при самой первой отрисовке
        	   drawY=height/2;
           }
        	      
           double Ycent=drawY-height/2.0f;	//y от центра
           double Xcent=drawX-width/2.0f;	//x от центра
           // R is zero when the knob is exactly centred, which makes mSin and mCos NaN, but the
           // clamp below is then skipped and they go unused.
           double R=Math.sqrt(Ycent*Ycent+Xcent*Xcent);     // вектор от центра до точки тача
           double mSin=Ycent/R;             //синус угла между вектором от центра до точки тача и осью Ox
           double mCos=Xcent/R;             //косинус угла между этим вектором и осью Ox
           // The clamp triggers past width/3 - width/16 but pulls the knob to width/3 - width/10
           // along the same direction: for a width of 480, a point more than 130 px out ends up
           // 112 px from the centre.
           if(R>(width/3.0f-width/16.0f)){   //не даём картинке уйти дальше предельного радиуса
        	   R=width/3.0f-width/10.0f;
        	   drawX=(float) (mCos*R)+width/2.0f;
        	   drawY=(float) (mSin*R)+height/2.0f;
        	   }
           
           // The destination rect is 2*width/3 wide and 2*height/3 tall, centred width/12 left of
           // and height/12 below the knob point.
           int  left=(int) (drawX-width/3.0f-width/12.0f);
           int  top=(int) (drawY-height/3.0f+height/12.0f);
           int  right=(int) (drawX+width/3.0f-width/12.0f);
           int  bottom=(int) (drawY+height/3.0f+height/12.0f);
           Rect rect=new Rect (left,top,right,bottom);
           canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);   //нужно перекрыть последнюю прорисовку
           canvas.drawBitmap(bmp,new Rect(0,0,bmp.getHeight(),bmp.getWidth()),rect, null);
           super.onDraw(canvas);
     }

    
                  
     @Override
     public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {  
               
     }

     
     
     public void surfaceCreated(SurfaceHolder holder) {
           
    	 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.upad_steering2);
    	 
           thread = new DrawThread(getHolder(),this);
           thread.setRunning(true);
           thread.start();
           // The thread starts in the same suspended state that touch-up sets, and the next
           // touch-down or move lifts it.
           thread.setSuspend(true);
    }

     public void surfaceDestroyed(SurfaceHolder holder) {
           boolean retry = true;
           // Clears the running flag and lifts the suspension, then notifies so a waiting thread
           // can return; join retries after each interruption until the thread has ended, and only
           // then is the bitmap recycled.
           thread.setRunning(false);
           thread.setSuspend(false);
           synchronized (thread) {
               thread.notify();
           }

           while(retry) {
                 try {
                       thread.join();
                       retry = false;
                 } catch (InterruptedException e) {
                 }
           }
                        
           recycle();
     }
}
