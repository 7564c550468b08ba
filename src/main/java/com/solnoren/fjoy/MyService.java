package com.solnoren.fjoy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that owns the Bluetooth connection. It relays connection state and sensor readings
 * to every client registered through mMessenger, and keeps one ongoing notification up to date.
 */
public class MyService extends Service implements SensorEventListener{
	/**
	 * Some codes mean different things depending on who sends them. From a client, MESSAGE_WRITE
	 * carries bytes to send and MESSAGE_DEVICE_NAME carries an address to connect to. From
	 * BluetoothService, the same values are status reports handled in mHandler.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    public static final String TOAST = "toast";
    
    public static final int MSG_REGISTER_CLIENT = 6;
    public static final int MSG_UNREGISTER_CLIENT = 7;
    public static final int MSG_CONNECTED_DEVICE_NAME = 8;
    public static final int MSG_BLUETOOTH_STATUS_CHANGE = 11;
    public static final int MESSAGE_ACCELER_STATES = 15;
    public static final int MESSAGE_ORIENTATION = 18;
    public static final int MESSAGE_REQUEST_STATUS = 12;
    public static final int MESSAGE_TURN_ON_ACCELEROMETER = 13;
    public static final int MESSAGE_TURN_OFF_ACCELEROMETER = 14;
    public static final int MESSAGE_TURN_ON_ORIENTATION = 17;
    
    /**
     * Status codes sent only outward to clients; every value here must differ from the codes
     * above.
     */
    public static final int MESSAGE_CONNECTING = 10;
    public static final int MESSAGE_DISCONNECTED = 9;
    public static final int MESSAGE_UNABLE_TO_CONNECT = 16;
    
    public static final String ORIENTATION_STATES = "orientation_states";
    public static final String ACCELER_STATES = "accelerometer_states";
    public static final String DEVICE_NAME = "device_name";
    public static final String BLUETOOTH_STATUS = "bluetooth status";
    
	private static final String TAG = "MyService";
	

	// Name of the connected device
    private String connectedDeviceName = null;
    
    // Array of current registered clients to respond to message
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // The values which a client will take.
    int mValue = 0;
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth connection
    private BluetoothService mBtService = null;
    
    /**
     * Static so isRunning() can be checked without a bound instance. It is true from onCreate
     * until onDestroy.
     */
    private static boolean isRunning = false; //helper, used to know if the service is running  
    private NotificationManager nm;
    private Notification notificationConnected;
    private Notification notificationNotConnected;
    private PendingIntent pendingIntent;
    
	private SensorManager mSensorManager;
    private boolean isAccelerometerOn = false;
    private boolean isMagnetSensorOn = false;
	private Sensor mAccelerometerSensor;
	private Sensor mOrientationSensor;

    private static final int NOTIFICATION_ID = 1;
    
    @Override
    public IBinder onBind(Intent intent) {
    	return mMessenger.getBinder();
    }
        
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
	private BluetoothConnectActivityReceiver mBluetoothPickerReceiver;
    
    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // A client that registers twice gets every broadcast twice, and one unregister
                // removes only one of its entries.
                mClients.add(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                mClients.remove(msg.replyTo);
                break;
            case MESSAGE_WRITE:
            	// Bytes arriving while not connected are dropped in sendMessageTo.
            	sendMessageTo(msg.getData().getByteArray(UniversalPadActivity.CONTROLLER_CONDITIONS));
            	break;
            case MESSAGE_DEVICE_NAME:
            	// Must be a well-formed Bluetooth address, because getRemoteDevice throws on a
            	// malformed one.
            	connectDevice(msg.getData().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            	break;
            case MSG_BLUETOOTH_STATUS_CHANGE:
            	// arg1 holds the requested adapter state; any value other than STATE_OFF or
            	// STATE_ON is ignored.
            	switch(msg.arg1){
            		case BluetoothAdapter.STATE_OFF:
            			mBluetoothAdapter.disable();
            			break;
            		case BluetoothAdapter.STATE_ON:
            			mBluetoothAdapter.enable();
            			break;
            	}
            	break;
            case MESSAGE_REQUEST_STATUS:
            	mBtService.getStateAndSendBack();
            	break;
            case MESSAGE_TURN_ON_ACCELEROMETER:
            	// The false branch unregisters this listener from every sensor, so it also stops
            	// orientation updates.
            	if(msg.getData().getBoolean(ACCELER_STATES)){
            		isAccelerometerOn = true;
            		mSensorManager.registerListener(MyService.this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            	}else{
            		isAccelerometerOn = false;
            		mSensorManager.unregisterListener(MyService.this);
            	}
            	break;
            case MESSAGE_TURN_ON_ORIENTATION:
            	// The false branch likewise stops accelerometer updates.
            	if(msg.getData().getBoolean(ORIENTATION_STATES)){
            		isMagnetSensorOn = true;
            		mSensorManager.registerListener(MyService.this, mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
            	}else{
            		isMagnetSensorOn = false;
            		mSensorManager.unregisterListener(MyService.this);
            	}
            	break;
            // Accepted and ignored so these codes do not fall through to super.
            case MESSAGE_STATE_CHANGE:
            case MESSAGE_READ:
            case MESSAGE_TOAST:
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
/**
 * Sends a message to all the registered clients
 * @param b the information to send in the message
 * @param intToSend unused
 * @param msgType the type of message
 */
private void sendMessageToUI(Bundle b, int intToSend, int msgType) {
    // A fresh Message is obtained for each client, because a Message cannot be sent twice. An
    // msgType not listed below sends nothing.
    for (int i=mClients.size()-1; i>=0; i--) {
        try {
        	Message msg = null;
        	switch(msgType){
        	case MESSAGE_DISCONNECTED:
        		msg = Message.obtain(null, MESSAGE_DISCONNECTED);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
        		break;
        	case MESSAGE_CONNECTING:
        		msg = Message.obtain(null, MESSAGE_CONNECTING);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
        		break;
        	case MESSAGE_UNABLE_TO_CONNECT:
        		msg = Message.obtain(null, MESSAGE_UNABLE_TO_CONNECT);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
	    		break;
	    	case MESSAGE_ACCELER_STATES:
	    		msg = Message.obtain(null, MESSAGE_ACCELER_STATES);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
	    		break;
	    	case MESSAGE_ORIENTATION:
	    		msg = Message.obtain(null, MESSAGE_ORIENTATION);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
	    		break;	
        	case MSG_CONNECTED_DEVICE_NAME:
        		msg = Message.obtain(null, MSG_CONNECTED_DEVICE_NAME);
	    		msg.setData(b);
	    		mClients.get(i).send(msg);
        		break;
        	// Carries the adapter's live state in arg1 and no bundle, so callers may pass b as
        	// null.
        	case MSG_BLUETOOTH_STATUS_CHANGE:
        		msg = Message.obtain(null, MSG_BLUETOOTH_STATUS_CHANGE, mBluetoothAdapter.getState(),
       			-1);
        		mClients.get(i).send(msg);
        		break;
        	}
        } catch (RemoteException e) {
            // The client is dead. Remove it from the list;
            // we are going through the list from back to front
            // so this is safe to do inside the loop.
            mClients.remove(i);
        }
    }
}
    
    /**
     * When the service is created this method initiates the Bluetooth
     * connection, the receiver, the sensors and the notifications.
     */
    @Override
    public void onCreate() {
        super.onCreate();      
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // mHandler is a field initializer, so it already exists when this runs.
        mBtService = new BluetoothService(this, mHandler);        
        //Create the receiver to detect when a device has been picked or the
        //Bluetooth state has changed, and let know the service 
        mBluetoothPickerReceiver = new BluetoothConnectActivityReceiver();
    	//IntentFilter to define the intents will be received by the BluetoothConnectActivityReceiver.
        IntentFilter mIntentFilter = new IntentFilter();
        // Both actions are delivered to BluetoothConnectActivityReceiver while the service lives;
        // it is unregistered in onDestroy.
        mIntentFilter.addAction("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
        mIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        //Binds the receiver with the previous defined IntentFilter.
        registerReceiver(mBluetoothPickerReceiver, mIntentFilter);
        //Sets the boolean flag to know if the service is still running.
        isRunning = true;
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        // Keeps the first sensor of each type and ignores later ones. A type the device lacks
        // leaves its field null.
        if(deviceSensors.size()>0){
	        for(Sensor s : deviceSensors){
	        	switch(s.getType()){
	        	case Sensor.TYPE_ACCELEROMETER:
	        		if (mAccelerometerSensor == null)
	        			mAccelerometerSensor = s;
	        		break;
	        	case Sensor.TYPE_ORIENTATION:
	        		if (mOrientationSensor == null)
        				mOrientationSensor = s;
	        		break;
	        	}
	        }
        }
        
    	nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	Intent myIntent = new Intent(this, RadioBtControllerActivity.class);
    	// SINGLE_TOP with CLEAR_TOP brings an existing activity instance forward instead of
    	// stacking a new one; NEW_TASK lets it start from outside an activity.
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);    	

    	notificationNotConnected = new Notification(R.drawable.notification_off, getString(R.string.app_name), 0);
    	// Ongoing, so the user cannot swipe it away while the service runs.
    	notificationNotConnected.flags |= Notification.FLAG_ONGOING_EVENT;
    	notificationNotConnected.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.not_connected), pendingIntent);
    	
    	notificationConnected = new Notification(R.drawable.notification_on, getString(R.string.app_name), 0);
    	notificationConnected.flags |= Notification.FLAG_ONGOING_EVENT;
    	// No device is connected yet and connectedDeviceName is null here, so StringBuilder
    	// appends "null". The text is rebuilt when a connection is reported.
    	notificationConnected.setLatestEventInfo(this, getString(R.string.app_name), new StringBuilder(getString(R.string.title_connected_to)).append(" ").append(connectedDeviceName).toString(), pendingIntent);
    	
        // Both notifications share NOTIFICATION_ID, so posting one replaces the other.
        nm.notify(NOTIFICATION_ID, notificationNotConnected);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // The system restarts the service after killing it; the intent may then be null, and it is
        // never read.
        return Service.START_STICKY;
    }
    
    public static boolean isRunning() 
    {
        return isRunning;
    }

    /**
     * Stops the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling before isRunning goes false works together with the isRunning checks in
        // mHandler, so late state reports do not post the notification again.
        nm.cancel(NOTIFICATION_ID);
        //Sets the boolean flag to know if the service is still running.
        isRunning = false;
        //Unregisters the listener
        mSensorManager.unregisterListener(this);
        //Unregisters the BluetoothPickerReceiver
        unregisterReceiver(mBluetoothPickerReceiver);
        if (mBtService != null) mBtService.stop(); 
    }
    
    /**
     * Send a message checking first if the service is on a connected state.
     * @param bs the bytes to write
     */
    private void sendMessageTo(byte[] bs) {
        // Only write when connected
        if (mBtService.getState() == BluetoothService.STATE_CONNECTED) {
            mBtService.write(bs);	
        }
    }
    
    /**
     * Establish connection with other device
     * @param address   The address of the device to connect
     */
    private void connectDevice(String address) {
        // Get the BLuetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBtService.connect(device, true);
    }
    
    /**
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {		
    		Bundle b = new Bundle();
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // Only the connected state is handled; other state changes are ignored.
                    switch (msg.arg1) {
                        // connected
                        case BluetoothService.STATE_CONNECTED:
                        	// After onDestroy the notification is not posted again, but clients
                        	// are still told below.
                        	if (isRunning){
                        		connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                        		notificationConnected.setLatestEventInfo(MyService.this, getString(R.string.app_name), new StringBuilder(getString(R.string.title_connected_to)).append(" ").append(connectedDeviceName).toString(), pendingIntent);
                        		nm.notify(NOTIFICATION_ID, notificationConnected);
                            }
                        	b.putString(DEVICE_NAME, msg.getData().getString(DEVICE_NAME));                      	
                    		sendMessageToUI(b, 0, MSG_CONNECTED_DEVICE_NAME);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    break;
                case MESSAGE_DEVICE_NAME:
                    Toast.makeText(getApplicationContext(), getString(R.string.title_connected_to)+ msg.getData().getString(DEVICE_NAME), Toast.LENGTH_SHORT).show();
                    b.putString(DEVICE_NAME, msg.getData().getString(DEVICE_NAME));
                    sendMessageToUI(b, 0, MSG_CONNECTED_DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_DISCONNECTED:
                	Toast.makeText(getApplicationContext(), getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                	b.putString(TOAST, getString(R.string.connection_lost));
                	sendMessageToUI(b, 0, MESSAGE_DISCONNECTED);
                	// Switches back to the not-connected icon and text.
                	if (isRunning) nm.notify(NOTIFICATION_ID, notificationNotConnected);
                	break;
                case MESSAGE_UNABLE_TO_CONNECT:
                	Toast.makeText(getApplicationContext(), getString(R.string.unable_connect), Toast.LENGTH_SHORT).show();
                	b.putString(TOAST, getString(R.string.unable_connect));
                	sendMessageToUI(b, 0, MESSAGE_UNABLE_TO_CONNECT);
                	if (isRunning) nm.notify(NOTIFICATION_ID, notificationNotConnected);
                	break;
            }
		}
    };
    
    /**
     * 	Inner broadcast receiver class that will be notified when a
     * device has been selected in the device picker or when the
     * Bluetooth adapter state changes.
     * 
     */
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context context, Intent intent) {
			if("android.bluetooth.devicepicker.action.DEVICE_SELECTED".equals(intent.getAction())){
				//If a Bluetooth device is selected, it will retrieve the data of 
				//this device and will try to connect
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The connection attempt starts before clients hear MESSAGE_CONNECTING with the
				// picked device's name.
				connectDevice(device.getAddress());
				Bundle b = new Bundle();
           		b.putString(DEVICE_NAME, device.getName());    
        		sendMessageToUI(b, 0, MESSAGE_CONNECTING);
			}
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
				// Reads the adapter's current state rather than the state carried in the
				// broadcast.
				switch(mBluetoothAdapter.getState()){
					case BluetoothAdapter.STATE_OFF:
						sendMessageToUI(null, 0, MSG_BLUETOOTH_STATUS_CHANGE);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						sendMessageToUI(null, 0, MSG_BLUETOOTH_STATUS_CHANGE);
						break;
					case BluetoothAdapter.STATE_ON:
						sendMessageToUI(null, 0, MSG_BLUETOOTH_STATUS_CHANGE);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						//stop the connection before Bluetooth goes off
						if (mBtService != null) mBtService.stop();
						sendMessageToUI(null, 0, MSG_BLUETOOTH_STATUS_CHANGE);
						break;
				}
			}			
		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The accelerometer and orientation sensors both report here; the sensor type selects the
		// bundle key and the message code.
		switch (event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:		
			Bundle b = new Bundle();
			b.putFloatArray(ACCELER_STATES, event.values);
			sendMessageToUI(b, 0, MESSAGE_ACCELER_STATES);
			break;
		case Sensor.TYPE_ORIENTATION:
			Bundle c = new Bundle();
			c.putFloatArray(ORIENTATION_STATES, event.values);
			sendMessageToUI(c, 0, MESSAGE_ORIENTATION);
			break;
		}
	}
}
