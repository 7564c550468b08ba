/*
 * A button with three mutually exclusive custom drawable states. Each setter sets one flag, clears
 * the other two and calls refreshDrawableState, which makes onCreateDrawableState merge the
 * matching attribute, so a state-list drawable can choose its image. Until a setter runs, all
 * three flags are false and no custom state is added.
 */
package com.solnoren.fjoy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ThreeStatesToggleButton extends Button {

    /**
     * Single-entry arrays in the form mergeDrawableStates expects.
     */
    private static final int STATE_ON[]       = { R.attr.state_on };
    private static final int STATE_OFF[]      = { R.attr.state_off };
    private static final int STATE_TURNING[]  = { R.attr.state_turning };

    private boolean mIsOn=false;
    private boolean mIsOff=false;
    private boolean mIsTurning=false;
    
    public ThreeStatesToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
     
    }
    
    public void setOn(){
       mIsOn=true;
       mIsOff=false;
       mIsTurning=false;
       refreshDrawableState();
    }

    public void setOff(){
       mIsOn=false;
       mIsOff=true;
       mIsTurning=false;
       refreshDrawableState();
    }
    
    public void setTurning(){
        mIsOn=false;
        mIsOff=false;
        mIsTurning=true;
        refreshDrawableState();
     }

    public boolean getStateOn(){
    	return mIsOn;   	    
    }
    
    public boolean getStateOff(){
    	return mIsOff;
    }

    public boolean getStateTurning(){
    	return mIsTurning;
    }
    
    @Override   
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves room for all three custom states, although through the setters only one is
        // merged at a time.
        final int[] drawableState =
                super.onCreateDrawableState(extraSpace + 3);

        if (mIsOn) {
            mergeDrawableStates(drawableState, STATE_ON);
        }
        if (mIsOff) {
            mergeDrawableStates(drawableState, STATE_OFF);
        }
        if (mIsTurning) {
            mergeDrawableStates(drawableState, STATE_TURNING);
        }
        return drawableState;
    }


}
