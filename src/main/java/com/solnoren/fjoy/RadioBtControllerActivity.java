/*
 * Runs the main screen. It shows a gallery of four pad images that each open a pad activity, a
 * Bluetooth on/off toggle, a device-picker button, a connect panel that slides in and out, a
 * quick-help dialog and two ad banners. onCreate finishes at once when there is no Bluetooth
 * adapter; otherwise setup wires the views, starts and binds MyService, and loads the ads. Once
 * bound, the activity registers mMessenger with the service, and IncomingHandler updates the
 * status text, light, progress bars and toggle from the service's messages. onDestroy and the exit
 * menu item unregister from the service, unbind it and stop it.
 */
package com.solnoren.fjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *  Main activity for fJoy application
 *  starts the pad activities (SimplePadActivity, UniversalPadActivity,
 *  SteeringPadActivity, FlightPadActivity), HelpActivity and the Preferences screen.
 *  
 *  To manage list of Bluetooth Devices, uses system BluetoothDevicePicker dialog
 *  
 *  All third party service adding code fragment marked by @3rdparty
 */
public class RadioBtControllerActivity extends Activity implements BannerListener  {
	
	// Debugging
	private static final String TAG = "MainActivity";
		
	// constants for intents
	public static final String PREFS_NAME = "4joyprefs";

	public CheckBox dontShowAgain;

	private Button mConnectBluetoothButton;  
	private Button mConnectButton;
	private TextView mActionView;
	private TextView mConnectView;
	private Gallery myGallery;
	private Button mRateButton;
	private Button mHelpButton;
	private LinearLayout layoutConnect;	
	/**
	 * Holds the animation the connect panel plays next: from_up_to_down while the panel is hidden
	 * and from_down_to_up while it is shown. The listener set in setup replaces it at each start
	 * and end, so every open or close is just startAnimation(animOpen).
	 */
	private Animation animOpen = null;
	private ProgressBar progress_bar;
	private ProgressBar progress_bar_bluetooth;
	private ImageView imvLight;
	private ThreeStatesToggleButton tbBluetoothOn;
	
	/**
	 * Becomes true only when the opening animation ends and false only when the closing one ends,
	 * so during an animation it still reports the state the panel had before.
	 */
	private boolean isConnectShowed=false;
	
	private MobFoxView mobfoxView=null;
	/**
	 * Created when the activity is constructed; the ad callbacks post their visibility changes
	 * through it so those changes run on this handler's thread, whatever thread calls the
	 * listener.
	 */
	final Handler updateHandler = new Handler();

	
	// Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Sent with the enable-Bluetooth request from the Bluetooth button; when the result is
     * RESULT_OK, onActivityResult goes on to open the device picker.
     */
    private static final int REQUEST_START_CONNECT_ACTIVITY = 4;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
  // Member object for the chat services
    private BluetoothService mChatService = null;

	public static TransitionType transitionType;

	public static enum TransitionType {
	    Zoom, SlideLeft, Diagonal
	}
	
	

    
    /**
     * When getDefaultAdapter returns null, a toast is shown and the activity finishes without
     * calling setup, so no listeners, service binding or ads are created; the null checks in
     * onResume and onPause cover this path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the window layout
        setContentView(R.layout.main);        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //   If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else
        setup();
        
    }
    
    /**
     * Orientation is reapplied on every start, so a pref_orientation change made in Preferences
     * takes effect on return. Below GINGERBREAD_MR1 the orientation is left untouched.
     */
    @Override
    public void onStart() {
        super.onStart();  	
        SharedPreferences sharedPrefernces = PreferenceManager.getDefaultSharedPreferences(this);
        // restore app preferences
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        	if (sharedPrefernces.getBoolean("pref_orientation", false)) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {       		
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );            	
            }
    }
     
    /**
     * Runs from onCreate and again from onActivityResult for REQUEST_ENABLE_BT. Each call repeats
     * every step below, including startService, doBindService, the quick-help check and the ad
     * load.
     */
    private void setup() {
        mActionView = (TextView) findViewById(R.id.tvLogo);       
        mConnectView= (TextView) findViewById(R.id.tvConnect);
        mActionView.setVisibility(View.INVISIBLE);
        mConnectBluetoothButton= (Button) findViewById(R.id.btBluetooth); 
        // If Bluetooth is off, asks the system to enable it and lets onActivityResult open the
        // picker afterwards. If it is on, closes the connect panel when it is open and opens the
        // picker at once.
        mConnectBluetoothButton.setOnClickListener( new OnClickListener() {   
    		public void onClick(View v)
    		  {    			
    	      	if (!mBluetoothAdapter.isEnabled()) {
    	      		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	            startActivityForResult(enableIntent, REQUEST_START_CONNECT_ACTIVITY);    	     
    	      	} else {
    	      		if(isConnectShowed)
    	    			layoutConnect.startAnimation(animOpen); 
    	    		// Opens the system device picker by its action string and asks for
    	    		// authentication; FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the picker out of
    	    		// the recents list.
    	    		Intent intentOpenBluetoothSettings = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
    	    		intentOpenBluetoothSettings
    	    		.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", true)
    	    		.putExtra("c.FILTER_TYPE", 0) // show all type of devices
    	    		.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	    		startActivity(intentOpenBluetoothSettings);
    	      	}   						 
    		  }
    		  }
    		);
        
        mConnectButton= (Button) findViewById(R.id.btConnect); 
        // layoutConnect and animOpen are read when the button is clicked, after setup has assigned
        // both further down. clearAnimation stops any unfinished animation before animOpen starts
        // again.
        mConnectButton.setOnClickListener( new OnClickListener() {   
    		public void onClick(View v)
    		  {
    	    	    	    		 
    			layoutConnect.setVisibility(View.VISIBLE);    			
    	    	// clear the existing animation
    			layoutConnect.clearAnimation();
    			layoutConnect.setAnimation(animOpen);
    	    	layoutConnect.startAnimation(animOpen);
    	    	
    	    }       
    		  }
    		);
        // The toggle starts from the adapter's current state; later changes reach it through
        // MSG_BLUETOOTH_STATUS_CHANGE in IncomingHandler.
        tbBluetoothOn = (ThreeStatesToggleButton)findViewById(R.id.tbBtOn);
        if (mBluetoothAdapter.isEnabled())
        	tbBluetoothOn.setOn();
        		else tbBluetoothOn.setOff();
        
	    // Asks the adapter to switch to the state opposite to what the toggle shows. The final
	    // on/off display is set only when the service sends STATE_ON or STATE_OFF.
	    tbBluetoothOn.setOnClickListener(new OnClickListener(){
	    	 public void onClick(View v) 
	    	  {
	    	    if (tbBluetoothOn.getStateOn())
	    	    	mBluetoothAdapter.disable();
	    	    if (tbBluetoothOn.getStateOff())
	    	    	mBluetoothAdapter.enable();
	    	    // the toggle shows the turning state until the adapter reports its new state
	    	    tbBluetoothOn.setTurning();
	    	  }
	    });
        imvLight = (ImageView)findViewById(R.id.imvLight);
        
        // progress_bar follows device connection attempts, and progress_bar_bluetooth follows the
        // adapter turning on or off.
        progress_bar = (ProgressBar)findViewById(R.id.progressBar1);
        progress_bar_bluetooth = (ProgressBar)findViewById(R.id.progBarBluetooth);
        // startService for background remote Bluetooth server
        startService(new Intent(this, MyService.class));
		// ... bind to Service.
		doBindService();
        // myGallery must be assigned before the adapter is set, because ImageAdapter.getView reads
        // the gallery's width and height.
        myGallery = (Gallery) findViewById(R.id.gallery1);
        final ImageAdapter myImageAdapter = new ImageAdapter(this);
        myGallery.setAdapter(myImageAdapter);
        myImageAdapter.notifyDataSetChanged();
        
        // Returning false leaves the touch unconsumed, so the gallery still scrolls and reports
        // clicks after the open panel starts to close.
        myGallery.setOnTouchListener( new OnTouchListener() {
		
        	public boolean onTouch(View v, MotionEvent event) {
    			// hide the connect panel on touch
        		if(isConnectShowed)
        			layoutConnect.startAnimation(animOpen);
    			return false;
    		}

        });
        
        
		       
        // Selection changes are ignored; only clicks open a pad.
        myGallery.setOnItemSelectedListener( new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
        	
        });
        myGallery.invalidate();
        myGallery.setOnItemClickListener(new OnItemClickListener() {
        
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				// Positions follow the order of myImageIds in ImageAdapter: 0 simple, 1 universal,
				// 2 steering, 3 flight. A new image needs a matching case here.
				switch (position) {
                case 0:
                	Intent intent = new Intent(RadioBtControllerActivity.this, SimplePadActivity.class);                
                	startActivity(intent);
                    break;
                case 1:
                	intent = new Intent(RadioBtControllerActivity.this, UniversalPadActivity.class);                
                	startActivity(intent);
                	break;
                case 2:
                	intent = new Intent(RadioBtControllerActivity.this, SteeringPadActivity.class);                
                	startActivity(intent);
                	break;
                case 3:
                	intent = new Intent(RadioBtControllerActivity.this, FlightPadActivity.class);
                	startActivity(intent);
                	break;
            	}	
				// The zoom transition is applied after the switch for every clicked item.
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}	
        	
        });
               
        // When an opening animation starts (panel not shown), animOpen is swapped for the closing
        // animation and the panel's top margin is set 50dp below its current top. At density 2.0,
        // pixelsInDP is 2.0, so 50dp is 100px, and a top of 40 gives a topMargin of 140.
        animOpen = AnimationUtils.loadAnimation(this, R.anim.from_up_to_down);
	    animOpen.setAnimationListener(new AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	            float pixelsInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	            if (!isConnectShowed)
	            {
	            	animOpen = AnimationUtils.loadAnimation(RadioBtControllerActivity.this, R.anim.from_down_to_up);
	            	animOpen.setAnimationListener(this);
	            	MarginLayoutParams marginParams = new MarginLayoutParams(layoutConnect.getLayoutParams());
	            	marginParams.topMargin = layoutConnect.getTop() + (int)(50*pixelsInDP);
	            	marginParams.leftMargin = layoutConnect.getLeft();
	            	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
	            	layoutConnect.setLayoutParams(layoutParams);
	            } 
	           }
	           
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	
	        	// At the end of an opening animation, the only step is to mark the panel shown. At
	        	// the end of a closing one, animOpen goes back to the opening animation, the
	        	// margin moves up by the same 50dp (140 - 100 = 40 at density 2.0), the panel is
	        	// hidden and marked not shown.
	        	float pixelsInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	        	if (!isConnectShowed){
        			isConnectShowed = true;	
		    
		    	} else		    	
		    	{
		    		animOpen = AnimationUtils.loadAnimation(RadioBtControllerActivity.this, R.anim.from_up_to_down);
		    		animOpen.setAnimationListener(this);
		    		MarginLayoutParams marginParams = new MarginLayoutParams(layoutConnect.getLayoutParams());
		    		marginParams.topMargin = layoutConnect.getTop() - (int)(50*pixelsInDP);
		        	marginParams.leftMargin = layoutConnect.getLeft();
		        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
		    	
		        	layoutConnect.setLayoutParams(layoutParams);		    	
		    		layoutConnect.setVisibility(View.INVISIBLE);	    		
		    		isConnectShowed = false;
		    	}
	             
	        }
	    });
        // This is assigned after the listeners that use it, which is fine because they run only
        // after setup returns.
        layoutConnect = (LinearLayout) findViewById(R.id.layoutConnect);
        layoutConnect.clearAnimation();       
        mHelpButton = (Button) findViewById(R.id.btHelp);
        // Opens HelpActivity and closes the connect panel if it is open.
        mHelpButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RadioBtControllerActivity.this, HelpActivity.class);                
            	startActivity(intent);
            	if(isConnectShowed)
        			layoutConnect.startAnimation(animOpen);
			}
        	
        });
        //set push button to go straight to Android Market
        mRateButton = (Button) findViewById(R.id.btGooglePlay);
        // Opens the store page through ACTION_VIEW and closes the connect panel if it is open.
        mRateButton.setOnClickListener(new OnClickListener(){
        	
        	@Override
			public void onClick(View v) {
        		Uri uri = Uri.parse("market://details?id=com.solnoren.fjoy");
        		startActivity(new Intent(Intent.ACTION_VIEW, uri));        		
            	if(isConnectShowed)
        			layoutConnect.startAnimation(animOpen);
        	}
        	
        });
        //creating quick help pop-up
        AlertDialog.Builder alertdb = new AlertDialog.Builder(this);    	
        // The message is an asset file whose name comes from a string resource; readFromHtml loads
        // it and Html.fromHtml renders its markup.
        alertdb.setTitle(getString(R.string.quick_help_header));
        alertdb.setMessage(Html.fromHtml(readFromHtml(getString(R.string.quick_help_html))));       
        
        // Stores curr_version followed by "checked" under skipMessage. The startup check compares
        // against the same string, so the dialog comes back after curr_version changes.
        alertdb.setPositiveButton(getString(R.string.dont_show), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // When clicked, set version to preferences
              String checkBoxResult = getString(R.string.curr_version)+ "checked";
              SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RadioBtControllerActivity.this);
              Editor editor = settings.edit();
              editor.putString("skipMessage",checkBoxResult);
              editor.commit();
        
            }
        });   

        // Stores the same value as the default for skipMessage, so the dialog shows again at the
        // next setup.
        alertdb.setNegativeButton(getString(R.string.ok_bt), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton)
            {
            	String checkBoxResult = "NOT checked";
	            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RadioBtControllerActivity.this);
	            Editor editor = settings.edit();
	            editor.putString("skipMessage",checkBoxResult);
	            editor.commit();
               return;
        
            }
        });   

        // Reads the current saved setting
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RadioBtControllerActivity.this);
        Editor editor= settings.edit();
   	 	String skipMessage = settings.getString("skipMessage", "NOT checked");
   	 // The comparison ignores case and shows the dialog for any stored value other than the
   	 // current version's "checked" string, including the default.
   	 if (!skipMessage.equalsIgnoreCase(getString(R.string.curr_version)+"checked"))
            alertdb.show();
   	 	
   	 // Stores curr_version under whats_new when the read gives back the default "nothing".
   	 String whats_new_mes = settings.getString("whats_new", "nothing");
   	 if ("nothing"==whats_new_mes) 
   	 {
   	 	editor.putString("whats_new", getString(R.string.curr_version));
   	 	editor.commit();
   	 }
        // @3rdparty
        // shows 3rd party ads
		mobfoxView = (MobFoxView) this.findViewById(R.id.mobFoxView);
		mobfoxView.setBannerListener(this);
		mobfoxView.setVisibility(View.GONE);
		mobfoxView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateHandler.post(new Runnable() {
			        public void run() {
			        	}
			    	});
			}
		});
		
		// @admob
		// initializing admob as a reserve version
    	adview = (AdView) this.findViewById(R.id.adView);    	
	    // The AdView is requested and made visible at once as the reserve banner; the listener
	    // methods at the end swap between the two banners.
	    AdRequest re = new AdRequest();    	
    	adview.loadAd(re);
    	adview.setVisibility(View.VISIBLE);
        
   }             
             

    private AdView adview;
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}


 	@Override
	public synchronized void onResume() {
		super.onResume();
		if (mobfoxView!=null)
		mobfoxView.resume();

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (mobfoxView!=null)
		mobfoxView.pause();

	}

	@Override
	public void onStop() {
		super.onStop();
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Pauses and then resumes the banner whenever a configuration change reaches the activity.
		if (mobfoxView!=null)
		mobfoxView.pause();
		if (mobfoxView!=null)
		mobfoxView.resume();
		
	}

	/**
	 * The service is unbound before it is stopped. When the exit menu item has already unbound it,
	 * mIsBound is false and doUnbindService does nothing.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        doUnbindService();
        stopService(new Intent(this, MyService.class));
    }
   
    /**
     * Asks for 300 seconds of discoverability only when the adapter is not already connectable and
     * discoverable.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }
    
	/**
	 * REQUEST_ENABLE_BT runs setup again whatever the result. REQUEST_START_CONNECT_ACTIVITY
	 * repeats the Bluetooth button's picker path only on RESULT_OK and does nothing on cancel.
	 * Other request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {    
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data, false);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setup();
            } else {
                // User did not enable Bluetooth or an error occured
                setup();
                
            }
            break;
        case REQUEST_START_CONNECT_ACTIVITY:
            // When the request to enable Bluetooth returns
        	if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so open the device picker
	      		if(isConnectShowed)
	    			layoutConnect.startAnimation(animOpen); 
	    		Intent intentOpenBluetoothSettings = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
	    		intentOpenBluetoothSettings
	    		.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", true)
	    		.putExtra("c.FILTER_TYPE", 0) // show all type of devices
	    		.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    		startActivity(intentOpenBluetoothSettings);
            }
            break;
        }
    }
	
    /**
     * Reads the MAC address from DeviceListActivity.EXTRA_DEVICE_ADDRESS, turns it into a
     * BluetoothDevice through the adapter, and passes the secure flag on to mChatService.connect.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }
	
    /**
     * Reads the asset line by line and adds "\n" after each line, so a file with lines a, b and c
     * yields "a\nb\nc\n". IOExceptions are printed and not rethrown.
     */
    private String readFromHtml(String filename) {
    	BufferedReader br = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(getAssets().open(filename)));
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
    	StringBuffer sb = new StringBuffer();
    	String eachLine = null;
    	try {
    		eachLine = br.readLine();
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}
    	while (eachLine != null) {
    		sb.append(eachLine);
    		sb.append("\n");    			
    		try {
    			eachLine = br.readLine();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	try {
    		br.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return sb.toString();
    }
       
    
    /**
     * The order of myImageIds fixes which pad each gallery position opens in onItemClick. getItem
     * and getItemId both return the position itself.
     */
    public class ImageAdapter extends BaseAdapter {
    	private Context myContext;
    	private int[] myImageIds = {
    	  R.drawable.main_ico_simple,
    	  R.drawable.main_ico_universal,
    	  R.drawable.main_ico_steering,
    	  R.drawable.main_ico_flight,
    	  
    	};
    
    	public ImageAdapter(Context c) {
    		myContext = c;
    	  
    	}
    
    	public int getCount() {
    		return myImageIds.length;
    	}
    
    	public Object getItem(int position) {
      		return position;
    	}
    
    	public long getItemId(int position) {
      		return position;
    	}
    
    	/**
    	 * Builds a new ImageView on each call. Before the gallery is laid out (width 0), each item
    	 * is 200x150 px. After that, each item is half the gallery's width and its full height, so
    	 * an 800x300 gallery gives 400x300 items and two fit across.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
      		ImageView iv = new ImageView(myContext);
      		iv.setImageResource(myImageIds[position]);
      		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      		if (myGallery.getWidth() == 0) 
          		iv.setLayoutParams(new Gallery.LayoutParams(200, 150));
      		else// two items per gallery width
      			iv.setLayoutParams(new Gallery.LayoutParams(myGallery.getWidth()/2, myGallery.getHeight()));
      		return iv;
    	}
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
	/**
	 * Settings opens Preferences. Exit unregisters from the service, unbinds and stops it, and
	 * finishes. Unknown items return false so the framework can handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:	// show settings screen
        	Intent settingsActivity = new Intent(getBaseContext(),
                    Preferences.class);
	        startActivity(settingsActivity);
	        break;
        case R.id.menu_exit:
        	doUnbindService();
	        stopService(new Intent(this, MyService.class));
	        finish();
	        break;
	    default:
	    	return false;
        }
        return true;
    }
	
	
    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
            // Runs on the thread that built the handler, so it can update views directly. Device
            // messages carry their text in the "device_name" or "toast" bundle keys.
            switch (msg.what) {
            
            // connected to a device
            case MyService.MSG_CONNECTED_DEVICE_NAME:
                // A connection turns the light green and hides the connecting progress bar.
                mConnectView.setText(getString(R.string.title_connected_to) + msg.getData().getString("device_name"));
                imvLight.setImageResource(R.drawable.main_light_green);
                progress_bar.setVisibility(View.INVISIBLE);
                break;
            // not connected
            case MyService.MESSAGE_DISCONNECTED:
                // A disconnect shows the service's text, hides the progress bar and turns the
                // light red.
                mConnectView.setText(msg.getData()
	                    .getString("toast"));
                progress_bar.setVisibility(View.INVISIBLE);
                imvLight.setImageResource(R.drawable.main_light_red);
                break;
            // connecting to a device
            case MyService.MESSAGE_CONNECTING:
                mConnectView.setText(getString(R.string.title_connecting) + " " + msg.getData().getString("device_name") + "...");
            	progress_bar.setVisibility(View.VISIBLE);
            	break;
            // state change of the Bluetooth adapter
            case MyService.MSG_BLUETOOTH_STATUS_CHANGE:
                // arg1 holds the adapter state. Both turning states only show the Bluetooth
                // progress bar; on and off set the toggle, hide that bar and show a toast.
                switch (msg.arg1) {
                case BluetoothAdapter.STATE_OFF:
                	tbBluetoothOn.setOff();
                	progress_bar_bluetooth.setVisibility(View.INVISIBLE);
                	Toast.makeText(getApplicationContext(), getString(R.string.bt_disabled), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothAdapter.STATE_ON:
                	tbBluetoothOn.setOn();
                	progress_bar_bluetooth.setVisibility(View.INVISIBLE);
                	Toast.makeText(getApplicationContext(), getString(R.string.bt_enabled), Toast.LENGTH_SHORT).show();
                	break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                	progress_bar_bluetooth.setVisibility(View.VISIBLE);
                	break;
                }
                break;
            // connection failed
            case MyService.MESSAGE_UNABLE_TO_CONNECT:
            	// A failed connection is shown the same way as a disconnect: the service's text,
            	// no progress bar and a red light.
            	mConnectView.setText(msg.getData()
	                    .getString("toast"));
            	progress_bar.setVisibility(View.INVISIBLE);
            	imvLight.setImageResource(R.drawable.main_light_red);
                break;

            default:
                // Codes not listed above go to Handler's default handling.
                super.handleMessage(msg);
            }
        }
    }
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; doUnbindService
     * sends the unregister message only while it is set.
     */
    Messenger mService = null;

    /**
     * Set right after bindService is called, before the connection callback arrives; it keeps
     * unbindService from being called twice or without a binding.
     */
    boolean mIsBound;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and sends MSG_REGISTER_CLIENT at once, so status
        // messages can reach IncomingHandler from then on.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // The register message carries mMessenger as replyTo, giving the service a way to send the
                // codes that IncomingHandler handles.
                Message msg = Message.obtain(null, MyService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Only the Messenger is cleared; the binding itself stays, so mIsBound remains true.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Because setup also starts it with
     * startService, it keeps running after unbinding until stopService is called.
     */
    void doBindService() {
        // Establish a connection with the service.  We use an explicit class name
        // because there is no reason to be able to let other applications replace
        // our component.
        bindService(new Intent(this,  
                MyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    /**
     * The unregister message carries the same mMessenger as replyTo as the register message did,
     * so the service can match the client to remove. Unbinding comes after that send.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MyService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
           
        }

    }

	@Override
	public void adClicked() {
		updateHandler.post(new Runnable() {
	        public void run() {
	        	}
	    	});
		
	}

	/**
	 * If the primary banner fails to load, the reserve AdView stays visible.
	 */
	@Override
	public void bannerLoadFailed(RequestException error) {
		updateHandler.post(new Runnable() {
	        public void run() { 
	        	adview.setVisibility(View.VISIBLE);
	        } 
	    	});
		
	}

	/**
	 * Shows the primary banner and hides the AdView. INVISIBLE keeps the AdView's space in the
	 * layout, while GONE would release it.
	 */
	@Override
	public void bannerLoadSucceeded() {
		updateHandler.post(new Runnable() {
	        public void run() { 
	        	mobfoxView.setVisibility(View.VISIBLE);
	        	adview.setVisibility(View.INVISIBLE);
	        } 
		});
	}

	/**
	 * With no ad found, the reserve AdView is kept visible.
	 */
	@Override
	public void noAdFound() {
		updateHandler.post(new Runnable() {
	        public void run() {   
	    	adview.setVisibility(View.VISIBLE);
	        }
		});
		
	}
	
}
