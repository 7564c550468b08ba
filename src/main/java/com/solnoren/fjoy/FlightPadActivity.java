package com.solnoren.fjoy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that turns touch buttons, volume keys and accelerometer tilt into a 7-byte controller
 * state and sends it to MyService. Byte 0 is speed, bytes 1 to 3 are tilt axes, and bytes 4 to 6
 * are bit flags.
 */
public class FlightPadActivity extends MultiTouchActivity{
	private static final String TAG = "SteeringPadActivity";
    private static final boolean D = true;  // bool debug mode
    public static final int SIZE_BYTE_ARRAY = 7;
    public static String CONTROLLER_CONDITIONS = "controller_conditions";
    public static String POINT_X = "position_x";
    public static String POINT_Y = "position_y";
    public static String MAX_POINT_X = "max_position_x";
    public static String MAX_POINT_Y = "max_position_y";
    public static final int BUTTON_PRESSED = 1;
    public static final int BUTTON_UNPRESSED  = 2;
    public static final int BUTTON_CLICKED  = 3;
    private Sensor mAccelerometerSensor; // A = accel
    private SensorManager mSensorManager; 
	private boolean isAccelerometerOn = false;
	private boolean isMagneticFieldOn = false;
	private double maxYacc = 7;
	private double minYacc = - maxYacc ;
	private double acX, acY, acZ;  // Accelerometer values
	/**
	 * Shared state written by the timer thread, the UI handlers and the key dispatch, each holding
	 * the activity's lock. Every writer snapshots it before changing it so unchanged states are
	 * not resent.
	 */
	private byte[] conditions;
	private double[] zMove;
	private boolean zMovePress = false;
	private int zMoveCounter;
	private int slideZone = 0;
	private Vibrator vibrator; // vibrator for feedback	
	private final double accelerDeviation = 0.3; //Acceler noise deviation
	private Timer timer = new Timer(); // main timer
  	/**
  	 * Lets only one non-emergency send through per timer tick. The flag is cleared after a send
  	 * attempt and set again on the next tick.
  	 */
  	private boolean sendConfirm = true;  
	private double nullYpoint; // Y-axis null accelerometer value
	private PowerManager.WakeLock wl; //Screen lock
	//Widgets on form
	private AccelerSlideButton btSteering;
	private TouchButton btA;
	private TouchButton btB;
	private TouchButton btC;
	private TouchButton btD;
	private TouchButton btN;
	private TouchButton btStop;
	private TextView tx_view; // textView
	private ImageView imvLight; // display on/off imageView
	private ArrayList<Double> historyX; // history accelerometer x
	private ArrayList<Double> historyY; // history accelerometer y
	private ArrayList<Double> historyZ; // history accelerometer z
	private AccelerStatesLeft accelerLeft;
	private AccelerStatesRight accelerRight;
	//Messenger 
    boolean mIsBound;
        static final int MSG_SENSOR_ACCELERO = 15;
        static final int MSG_SENSOR_MAGNET = 18;
        static final int MSG_ACTIVITY_ACCELERO_ON = 13;   
        static final int MSG_ACTIVITY_MAGNET_ON = 17;
        static final int MSG_ACTIVITY_ALL_ON = 12;
        static final int MSG_ACTIVITY_ON = 6;
        static final int MSG_ACTIVITY_OFF = 7;
        static final int MSG_GSM_LAMP_ON = 8;
        static final int MSG_GSM_LAMP_OFF = 9;
        static final int MSG_ACTIVITY_UI = 3;
        
        /** Messenger for communicating with service. */
        Messenger mService = null;
        
        final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
        	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conditions = new byte[SIZE_BYTE_ARRAY];
        // Bit masks are written as seven binary digits, so each value stays within 0 to 127 and
        // Byte.parseByte never overflows. Here the value is 4.
        conditions[4]=Byte.parseByte("0000100", 2);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        setContentView(R.layout.flight_pad);
        setResult(Activity.RESULT_CANCELED);
        tx_view = (TextView) findViewById(R.id.textView2);
        accelerLeft = (AccelerStatesLeft) findViewById(R.id.steerpad_imv_acceler_left);
        accelerLeft.setZOrderOnTop(true);
        accelerLeft.getHolder().setFormat(PixelFormat.TRANSPARENT);
        accelerRight = (AccelerStatesRight) findViewById(R.id.steerpad_imv_acceler_right);
        accelerRight.setZOrderOnTop(true);
        accelerRight.getHolder().setFormat(PixelFormat.TRANSPARENT);
        btSteering = (AccelerSlideButton) findViewById(R.id.steerpad_btAcceler);
        btSteering.setZOrderOnTop(true);
        btSteering.getHolder().setFormat(PixelFormat.TRANSPARENT);
        btSteering.setOnTouchListener(this); //MultiTouchActivity method
        btSteering.setHandler(mHandler); //set handler for messageSend
        btA = (TouchButton) findViewById(R.id.steerpad_btA);
        btA.setOnTouchListener(this); //MultiTouchActivity method
        btA.setHandler(mHandler); //set handler for messageSend
        btB = (TouchButton) findViewById(R.id.steerpad_btB);
        btB.setOnTouchListener(this); //MultiTouchActivity method
        btB.setHandler(mHandler); //set handler for messageSend
        btC = (TouchButton) findViewById(R.id.steerpad_btC);
        btC.setOnTouchListener(this); //MultiTouchActivity method
        btC.setHandler(mHandler); //set handler for messageSend
        btD = (TouchButton) findViewById(R.id.steerpad_btD);
        btD.setOnTouchListener(this); //MultiTouchActivity method
        btD.setHandler(mHandler); //set handler for messageSend
        btN = (TouchButton) findViewById(R.id.steerpad_btN);
        btN.setOnTouchListener(this); //MultiTouchActivity method
        btN.setHandler(mHandler); //set handler for messageSend
        btStop = (TouchButton) findViewById(R.id.steerpad_btStop);
        btStop.setOnTouchListener(this); //MultiTouchActivity method
        btStop.setHandler(mHandler); //set handler for messageSend
        imvLight = (ImageView) findViewById(R.id.steerpad_imvLight);
        //SensorManager initialization
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);// Get a list of all sensors
        if (sensors.size() > 0){ // If we have at least one sensor:
        	for (Sensor sensor : sensors){
        		switch (sensor.getType()){
        		case Sensor.TYPE_ACCELEROMETER:
             			if (mAccelerometerSensor==null) mAccelerometerSensor = sensor; // Use the accelerometer.
        			break; // End of case TYPE_ACCELEROMETER:
        		default: break;
        		}	// end of switch	
        	} // end of for
        } // end If we have at least one sensor
        zMove=new double[2];
        vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
        historyX = new ArrayList<Double>();
        historyY = new ArrayList<Double>();
        historyZ = new ArrayList<Double>();
        doBindService(); //Bind service
        timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {FlightPadActivity.this.onTimerTick();	}
			}, 0L, 5L); // millisecond for onTimerTick event
        timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {FlightPadActivity.this.checkOrientation();	}
		}, 0L, 15000L);
    }
     
    @Override
    public void onStart() {
    	super.onStart(); 
    	wl.acquire(); //Power lock
    	// Turns both sensor streams on again after onStop turned them off.
    	sendMessageEnableSensor(true,"accelerometer_states",MSG_ACTIVITY_ACCELERO_ON);
		sendMessageEnableSensor(true,"orientation_states",MSG_ACTIVITY_MAGNET_ON);
    }
    
    @Override
    public synchronized void onResume() {
    	super.onResume();
    }

    @Override
    public synchronized void onPause() {
    	super.onPause();
    	overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	if (wl.isHeld()) wl.release();
    	// Turns off both sensor streams while the screen is hidden; onStart turns them on again.
    	// The wake lock taken in onStart is released above.
    	sendMessageEnableSensor(false,"accelerometer_states",MSG_ACTIVITY_ACCELERO_ON);
		sendMessageEnableSensor(false,"orientation_states",MSG_ACTIVITY_MAGNET_ON);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wl.isHeld()) wl.release();
        timer.cancel(); // destroy timer
        doUnbindService();
    }
     
    @Override
    public synchronized boolean dispatchKeyEvent(KeyEvent event) {
    	//Get in current data
    	 byte[] check = new byte[SIZE_BYTE_ARRAY];
    	 for (int i=0;i<SIZE_BYTE_ARRAY;i++){
    		 check[i]=conditions[i];
    	 }
    	 int action = event.getAction();
         int keyCode = event.getKeyCode();
         
         switch (keyCode) {
         case KeyEvent.KEYCODE_VOLUME_UP:
             if (action == KeyEvent.ACTION_UP) {
            	 // Volume up clears bit 0x40 of byte 5 on release and sets it on press. Both key
            	 // actions are consumed, so the volume does not change.
            	 conditions[5]= (byte) (conditions[5] & Byte.parseByte("0111111", 2)) ;
            	 sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
             }
             if (action == KeyEvent.ACTION_DOWN) {
            	 conditions[5]= (byte) (conditions[5] | Byte.parseByte("1000000", 2)) ;
  				 sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
             }
             // Consumed as well, so the key does not reach the system volume control.
             return true;
         case KeyEvent.KEYCODE_VOLUME_DOWN:
             if (action == KeyEvent.ACTION_UP) {
            	 // Volume down drives bit 0x01 of byte 6 in the same way.
            	 conditions[6]= (byte) (conditions[6] & Byte.parseByte("1111110", 2)) ; //NOT N1-N2
            	 sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
             }
             if (action == KeyEvent.ACTION_DOWN) {
            	 conditions[6]= (byte)  (conditions[6] | Byte.parseByte("0000001", 2)) ; //N1-N2
  				 sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
             }
             return true;
         default:
             return super.dispatchKeyEvent(event);
         }
    }
    private synchronized void onTimerTick() {
		try{
			// Enable requests are repeated every tick until the service first delivers data,
			// because only an incoming sensor message sets these flags.
			if (!isAccelerometerOn) sendMessageEnableSensor(true,"accelerometer_states",MSG_ACTIVITY_ACCELERO_ON);
			if (!isMagneticFieldOn) sendMessageEnableSensor(true,"orientation_states",MSG_ACTIVITY_MAGNET_ON);
			sendConfirm = true; // checker of sendMSG
			int xDeg,yDeg,zDeg = 0;
			byte[] check = new byte[SIZE_BYTE_ARRAY];
			//get in data
			for (int i=0;i<SIZE_BYTE_ARRAY;i++){
	    		 check[i]=conditions[i];
	    	 }
			if (isAccelerometerOn) { // calculate accelerometer changes
				if (zMovePress) {
					// Spike flag hold: the counter reaches 7 after seven ticks and the flag is
					// cleared on the eighth, roughly 40 ms after the spike.
					if (zMoveCounter > 6) {
						conditions[6]= (byte) (conditions[6] & Byte.parseByte("0111111", 2));
						zMovePress = false;
					} else zMoveCounter += 1;
				}
				zMove[0] = zMove[1];
				zMove[1] = acZ; //Z = acZ
				// A rise in Z of more than 25 between two consecutive ticks counts as a jerk and
				// sets bit 0x40 of byte 6.
				if (zMove[1] > zMove[0] + 25) {
					conditions[6] = (byte) (conditions[6] | Byte.parseByte("1000000", 2)); //N-N2
					zMovePress = true;
					zMoveCounter = 0;
				}
				// Scales tilt to -127..127. With nullYpoint 0 and maxYacc 7, acY = 3.5 gives
				// 3.5*127/7 = 63.5, truncated to 63. Any value of 7 or more is clamped to 127.
				xDeg = (int) (((acY + nullYpoint) * 127)/maxYacc); // Y = acY
				if (xDeg > 127) xDeg = 127;
				if (xDeg < -127) xDeg = -127;
				yDeg = (int) (((acX + nullYpoint) * 127)/maxYacc); // X = acX
				if (yDeg > 127) yDeg = 127;
				if (yDeg < -127) yDeg = -127;
				// The Z axis is negated relative to X and Y.
				zDeg = -(int) (((acZ + nullYpoint) * 127)/maxYacc); // Z = acZ
				if (zDeg > 127) zDeg = 127;
				if (zDeg < -127) zDeg = -127;	
			// Reverse landscape flips the sign of all three axes so tilt keeps the same meaning in
			// either orientation.
			if (isReverseLandscape) {
				xDeg = -xDeg; zDeg = -zDeg; yDeg = - yDeg;
			} 
			//Draw canvas states imagelayers
			accelerLeft.drawState(yDeg);
			// Both indicator views show the same yDeg value.
			accelerRight.drawState(yDeg);
			} else { 
				xDeg = 0; yDeg = 0; zDeg = 0;
				accelerLeft.drawState(0);
				accelerRight.drawState(0);
			}
			
			 // Values are already clamped to -127..127, so parsing them as bytes cannot throw.
			 conditions[3]= Byte.parseByte(String.valueOf(yDeg)); //X = acclerX
			 conditions[2]= Byte.parseByte(String.valueOf(zDeg)); //Z = acclerZ
			 conditions[1]= Byte.parseByte(String.valueOf(xDeg)); //Y = acclerY
			 // When there is no touch and no held jerk flag, the state returns to rest. Speed goes
			 // to 0, byte 4 goes back to 4, byte 5 keeps only the volume-up bit 0x40, and byte 6
			 // keeps only the volume-down bit 0x01.
			 if (!isTouched && !zMovePress) {		 
				 conditions[0]=Byte.parseByte("0000000",2); // Reset speed accelerator
				 conditions[4]=Byte.parseByte("0000100", 2); //Set only N-T1
				 conditions[5]= (byte)(conditions[5] & Byte.parseByte("1000000", 2)); //NOT A,B,C,D
				 conditions[6]= (byte)(conditions[6] & Byte.parseByte("0000001", 2)); //NOT N-N2
				 btSteering.resetControl(); //Reset btSteering ui position
			 }
			 	// Non-emergency send, so it is skipped if a steering update already went out
			 	// during this tick.
			 	sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,false);
			} catch (Throwable t) { Log.e("TimerTick", "Timer Tick Failed.", t);}
	}

	private void checkOrientation() {
		try{
			if (isAccelerometerOn){
				historyX.add(acX);
				historyY.add(acY);
				historyZ.add(acZ);
				// Once more than 20 samples exist, the oldest is dropped, so the window always
				// holds the latest 20.
				if (historyX.size() > 20) { // check for 20 samples we not rotate or move screen true - send power off equal to inactivity
					historyX.remove(0);
					historyY.remove(0);
					historyZ.remove(0);
					double averageX=0;
					double averageY=0;
					double averageZ=0;
					for (int i=0;i<historyX.size();i++){
						averageX+=historyX.get(i);
						averageY+=historyY.get(i);
						averageZ+=historyZ.get(i);
					}
					averageX/=historyX.size();
					averageY/=historyX.size();
					averageZ/=historyX.size();
					for (int i=0;i<historyX.size();i++){
						// A single sample more than 0.3 from the mean on any axis counts as
						// movement and ends the check.
						if (averageX>historyX.get(i)+accelerDeviation || 
								averageX<historyX.get(i)-accelerDeviation ||
								averageY>historyY.get(i)+accelerDeviation || 
								averageY<historyY.get(i)-accelerDeviation ||
								averageZ>historyZ.get(i)+accelerDeviation || 
								averageZ<historyZ.get(i)-accelerDeviation  ) return;
					}
					// All 20 samples are steady, so the device is treated as idle and the screen
					// lock is let go. History restarts, so the next check needs another 21
					// samples.
					wl.release();
					historyX = new ArrayList<Double>();
					historyY = new ArrayList<Double>();
					historyZ = new ArrayList<Double>();	
				}
			}	
		
		} catch (Throwable t) { Log.e("TimerTick", "Timer Tick Failed.", t);}	
	}
	
	/**
	 * Maps the finger's Y position on the slider to speed byte 0 and vibrates on entering a slide
	 * zone. It always returns true.
	 */
	private boolean calculate_steering(float X,float Y, float maxX, float maxY) {
		// Steering position to accelerator value
		byte[] check = new byte[5];
		for (int i=0;i<5;i++){ //get in data
			check[i]=conditions[i];
		}
		X=X - maxX/2;
		// Divides by three quarters of maxY. With maxY = 400: Y = 400 gives 0, Y = 100 gives -127,
		// and Y = 200 gives 127*(-200)/300 = -84. Y = 0 gives -169, which is clamped to -127.
		int accel = (int) ((127 * (Y-maxY))/(maxY-maxY/4));
		if (accel > 127) accel = 127;
		if (accel < -127) accel = -127;
		 conditions[0]=Byte.parseByte(String.valueOf(accel));
		boolean a = true;			
		for (int i=0;i<5;i++){
			if (check[i] != conditions[i]) {
				a = false;

			}
		}
		//vibration at slide zone positions
		if (!a){
			// Each zone vibrates once on entry. Zone 4 is the clamped end, and the other bands sit
			// near -96, -64 and -32. Any changed value outside a band resets the zone, so entering
			// the same band again vibrates again.
			if (accel == -127){
				if (slideZone != 4) vibrator.vibrate(30); // Vibrate for 30 milliseconds
				slideZone = 4;
			} else if (accel>=-97 && accel<=-94) { 
				if (slideZone != 3) vibrator.vibrate(30);
				slideZone = 3;
			} else if (accel>=-65 && accel<=-62) { 
				if (slideZone != 2) vibrator.vibrate(30);
				slideZone = 2;
			} else if (accel>=-33 && accel<=-30) { 
				if (slideZone != 1) vibrator.vibrate(30);
				slideZone = 1;
			} else slideZone = 0;
		} 
		return true;
	}
	
	private void sendMsgToServiceAndReqStatus(){ //Send activity get in states
		if (!mIsBound || mService == null) return;
		try {
			Message msg = Message.obtain(null,MSG_ACTIVITY_ALL_ON, 0, 0);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {e.printStackTrace();}
	}

	private void sendMessageEnableSensor(boolean isEnable,String key,int message){
		if (!mIsBound || mService == null) return;
		// Create a message to send
	    try {
	            Bundle b = new Bundle(); // Create a bundle with the data
	            b.putBoolean(key, isEnable);
			    Message msg = Message.obtain(null,message, 0, 0);
			    msg.replyTo = mMessenger;
			    msg.setData(b);
	            mService.send(msg); // Send the message
	    } catch (RemoteException e) //Services is destroyed
	    {
	    	}
	} 

	private void sendMessageToServiceAndCheck(byte[] dataBefore,byte[] dataAfter, String key,boolean emerg) {
		// Emergency sends bypass the once-per-tick limit but still need a bound service.
		if (!mIsBound || mService == null || (!sendConfirm && !emerg ) ) return;
	    try {
	    		boolean checker = true;
	    		for (int i=0;i<dataBefore.length;i++){
	    			if (dataBefore[i]!=dataAfter[i]) checker = false; 
	    		}
	    		// Nothing changed, so nothing is sent. The per-tick permission is kept for a later
	    		// change in the same tick.
	    		if (checker) return;
            	Bundle b = new Bundle(); // Create a bundle with the data
            	b.putByteArray(key, dataAfter); 
				Message msg = Message.obtain(null,MSG_ACTIVITY_UI, 0, 0);
	            msg.replyTo = mMessenger;
	            msg.setData(b);	
	            mService.send(msg); // Send the message
	    } catch (RemoteException e) //Services is destroyed
    	{}
	    // Also runs after a failed send, so the tick's permission is used up either way.
	    sendConfirm = false;
	} 

		void doBindService() {
        // Establish a connection to service
	        bindService(new Intent(this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
	        // Marked bound right away, but mService stays null until onServiceConnected. Every
	        // sender therefore checks both fields.
	        mIsBound = true;
	    }
	
	    void doUnbindService() {
	        if (mIsBound) {
	            // Detach our existing connection.
	            if (mService != null) {
	                try {
	                    // Tells the service this client is leaving before the connection is
	                    // dropped.
	                    Message msg = Message.obtain(null,MSG_ACTIVITY_OFF);
	                    msg.replyTo = mMessenger;
	                    mService.send(msg);
	                } catch (RemoteException e) {		                }
	            }
	            unbindService(mConnection);
	            mIsBound = false;
	        }
	    }

    	/** Handler of incoming messages from service. */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case MSG_GSM_LAMP_ON: // change color of lamp
        		imvLight.setImageResource(R.drawable.upad_light_green);
        		break;
            	case MSG_GSM_LAMP_OFF:
            		imvLight.setImageResource(R.drawable.upad_light_red);
            		break;
        	case MSG_SENSOR_ACCELERO:// Accelerometer values
        		isAccelerometerOn = true;
                float[] values = msg.getData().getFloatArray("accelerometer_states"); // Get the float array from the data bundle.
                // Expects at least three floats under "accelerometer_states".
                acX = values[0]; acY = values[1]; acZ = values[2];
                break;
            case MSG_SENSOR_MAGNET: // Magnetic values
            	isMagneticFieldOn = true;
                float[] magnet_values = msg.getData().getFloatArray("orientation_states"); // Get the float array from the data bundle
                tx_view.setText("X:" + String.format("%.2f ", magnet_values[0]) + " Y:" + String.format("%.2f", magnet_values[1]) + " Z:" + String.format("%.2f", magnet_values[2]) );
                break;
            default: super.handleMessage(msg);
            }
        }
    }

	    	/**
	    	 * Class for interacting with the main interface of the service.
	    	 */
	    private ServiceConnection mConnection = new ServiceConnection() {
	     public void onServiceConnected(ComponentName className, IBinder service) {
	        	// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
	            mService = new Messenger(service);
	            try {
	                Message msg = Message.obtain(null,MSG_ACTIVITY_ON);
	                msg.replyTo = mMessenger; // Target we publish for clients to send messages to IncomingHandler.
	                // Registers this client first, then asks for the current status of everything.
	                mService.send(msg);
	                sendMsgToServiceAndReqStatus();
	            } catch (RemoteException e) {
	            }
	        }

	     	public void onServiceDisconnected(ComponentName className) {
	            mService = null; // This is called when the connection with the service has been unexpectedly disconnected
	       		}
	    };
    
    private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The timer thread changes the same bytes, so both take the activity's lock.
    		synchronized (FlightPadActivity.this) {
    		// Snapshot taken before the switch so every branch compares against the state before
    		// this event.
    		byte[] check = new byte[SIZE_BYTE_ARRAY];
    		for (int i=0;i<SIZE_BYTE_ARRAY;i++){
	    		 check[i]=conditions[i]; //get in data	  		 
	    	}
    		switch (msg.what) {
    		case BUTTON_PRESSED:
    			if (msg.arg1 == btSteering.getId()) {
    				// Steering moves are not emergency sends, so they share the once-per-tick
    				// limit. An arg2 of 1 adds a 50 ms vibration.
    				if (msg.arg2 == 1) vibrator.vibrate(50);
    				Bundle b = msg.getData();
    				boolean isSend = calculate_steering(b.getFloat(POINT_X),b.getFloat(POINT_Y),b.getFloat(MAX_POINT_X),b.getFloat(MAX_POINT_Y));
    				if (isSend) sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,false);
    			} else {
    				vibrator.vibrate(50);	
    				if (msg.arg1 == btA.getId()) { //A
        				// Button bits in byte 5: A is 0x02, B 0x04, C 0x08, D 0x10 and N 0x01.
        				// Press and release both send right away as emergencies.
        				conditions[5]= (byte) (conditions[5] | Byte.parseByte("0000010", 2));
        				sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btB.getId()) { //B
            			conditions[5]= (byte) (conditions[5] | Byte.parseByte("0000100", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btC.getId()) { //C
            			conditions[5]= (byte) (conditions[5] | Byte.parseByte("0001000", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btD.getId()) { //D
            			conditions[5]= (byte) (conditions[5] | Byte.parseByte("0010000", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btN.getId()) { //N
            			conditions[5]= (byte) (conditions[5] | Byte.parseByte("0000001", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btStop.getId()) { //Stop
            			// Stop sets full value 127 in byte 0 together with bit 0x20 of byte 6.
            			// Releasing it clears both.
            			conditions[0]=Byte.parseByte("127"); // max Speed for brakes
            			conditions[6]= (byte)(conditions[6] | Byte.parseByte("0100000", 2)); //T-T1-T2 Emergency stop signal
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		}
    			}
            	break;
    		case BUTTON_UNPRESSED:
    			if (msg.arg1 == btSteering.getId()) {
					// Releasing the slider sets speed back to 0 right away instead of waiting for
					// the next tick's rest reset.
					conditions[0]=Byte.parseByte("0"); // reset steering
					sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
    			} else {  			
    				if (msg.arg1 == btA.getId()) { //A
        				conditions[5]= (byte) (conditions[5] & Byte.parseByte("1111101", 2));
        				sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btB.getId()) { //B
            			conditions[5]= (byte) (conditions[5] & Byte.parseByte("1111011", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btC.getId()) { //C
            			conditions[5]= (byte) (conditions[5]  & Byte.parseByte("1110111", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btD.getId()) { //D
            			conditions[5]= (byte) (conditions[5]  & Byte.parseByte("1101111", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btN.getId()) { //N
            			conditions[5]= (byte)(conditions[5] & Byte.parseByte("1111110", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		} else if (msg.arg1 == btStop.getId()) { //Stop
            			conditions[0]=Byte.parseByte("0"); // reset Stop
            			conditions[6]= (byte)(conditions[6] & Byte.parseByte("1011111", 2));
            			sendMessageToServiceAndCheck(check,conditions,CONTROLLER_CONDITIONS,true);
            		}
    			}
            	break;
    		default: break;
    		}
    		}
    	}
    };    
}
