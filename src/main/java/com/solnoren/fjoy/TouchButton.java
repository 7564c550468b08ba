/*
 * A button that reports touch-down and touch-up to a Handler as BUTTON_PRESSED and
 * BUTTON_UNPRESSED messages, with its view id as arg1 and -1 as arg2, and then lets Button handle
 * the event as usual.
 */
package com.solnoren.fjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class TouchButton extends Button {

        private Handler                mHandler=null;
        
     public TouchButton(Context context, AttributeSet attrs) {
           super(context, attrs);

      }
    
     

     @Override
     public boolean onTouchEvent(MotionEvent event) {
    	 // Until setHandler supplies a handler, touches go only to Button; moves and cancels never
    	 // send anything.
    	 if(mHandler!=null){
 		
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			Message msg = mHandler.obtainMessage(UniversalPadActivity.BUTTON_PRESSED,getId(),-1);
	            mHandler.sendMessage(msg);
    		}
    		if (event.getAction() == MotionEvent.ACTION_UP) {
        			Message msg = mHandler.obtainMessage(UniversalPadActivity.BUTTON_UNPRESSED,getId(),-1);
    	            mHandler.sendMessage(msg);
    		}
    	}
    	 return super.onTouchEvent(event);
     }

     
     public void setHandler(Handler bufHand)
     {
    	mHandler=bufHand; 
     }
}
