/*
 * Shows the SIM operator, the network type with a fixed speed label, the phone type and the
 * roaming state from TelephonyManager, and lets a checkbox start or stop PhoneStateService. Views
 * are looked up and given the Roboto Light asset font once in onCreate. The telephony values are
 * read again in every onStart, so they refresh each time the activity becomes visible. The
 * checkbox state is saved to the activity's private preferences in onStop and restored at the end
 * of onStart, and restoring it can fire the listener that starts or stops the service.
 */
package com.talritra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MyActivity extends Activity {
	
	/**
	 * Kept as fields because onStart writes to them after initViews has looked them up, so onStart
	 * relies on onCreate having run first.
	 */
	private TextView networkType;
	private CheckBox checkbox1;
	private TextView speed;
	private TelephonyManager telephonyManager;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        initViews();       
    }
    
    private void initViews()
    {
    	TextView header = (TextView) findViewById(R.id.header);
        // Each view loads the same font asset into its own Typeface, so changing the font means
        // changing every call, including those in onStart.
        Typeface headerTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        header.setTypeface(headerTypeface);
        
        networkType = (TextView) findViewById(R.id.network_type);
        Typeface networkTypeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        networkType.setTypeface(networkTypeTypeface);	
        
        checkbox1 = (CheckBox) findViewById(R.id.checkBox1);
        Typeface checkboxTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        checkbox1.setTypeface(checkboxTypeface);
        
        // starts or stops the notification service
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {		
				// The intent names only the service class, so start and stop address the same
				// service, and a start while it runs reaches its onStartCommand again instead of
				// creating a second instance.
				Intent i = new Intent(MyActivity.this, PhoneStateService.class);
				// Reads the button's state rather than the isChecked argument, and both hold the
				// new value here.
				if(buttonView.isChecked())
				{				
					startService(i);					
				}
				else
				{
					stopService(i);
				}				
			}
		});        
        
        TextView operatorName = (TextView) findViewById(R.id.operator_name);
        Typeface operatorNameTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        operatorName.setTypeface(operatorNameTypeface);       
        
        
        speed = (TextView) findViewById(R.id.speed);
        Typeface speedTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        speed.setTypeface(speedTypeface);	
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	//getting and setting operator name
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getSimOperatorName();
    	((TextView) findViewById(R.id.operator_name)).setText(operatorName);
    	
    	
    	//getting and setting network type and its speed
          	
        int networkTypeInt = telephonyManager.getNetworkType();
        
        // A network type not listed below leaves both views empty, as the layout has them.
        // The speeds are fixed labels, not measurements, and match those in
        // PhoneStateService.showNotification.
        networkType.setText("");
        speed.setText("");
        // The checks are separate ifs, but the constants differ, so at most one matches. For
        // NETWORK_TYPE_HSPAP, for example, the views read "HSPA+" and "21 Mbps".
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_EDGE) {
        	networkType.setText("EDGE");
        	speed.setText("473.6 Kbps");
        } 
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_GPRS) {
        	networkType.setText("GPRS");
        	speed.setText("60 Kbps");
        }
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_HSDPA) {
        	networkType.setText("HSDPA");
        	speed.setText("7.2 Mbps");
        }
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_HSPA) {
        	networkType.setText("HSPA");
        	speed.setText("7.2 Mbps");
        }
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_HSPAP) {
        	networkType.setText("HSPA+");
        	speed.setText("21 Mbps");
        }
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_HSUPA) {
        	networkType.setText("HSUPA");
        	speed.setText("21 Mbps");
        }
        if(networkTypeInt == TelephonyManager.NETWORK_TYPE_LTE) {
        	networkType.setText("LTE");
        	speed.setText("100 Mbps");
        }
        //TODO: add support for CDMA, EVDO(0,A,B), UMTS, IS951, 1xRRT, EHRPD, IDEN
                
      
        
		TextView phoneType = (TextView) findViewById(R.id.phoneType);
		Typeface phoneTypeTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        phoneType.setTypeface(phoneTypeTypeface);						
		int type = telephonyManager.getPhoneType();
		// Only GSM, CDMA and SIP set the text. For any other type, such as PHONE_TYPE_NONE, the
		// view keeps what the layout or an earlier onStart put there.
		if(type == TelephonyManager.PHONE_TYPE_GSM)
        {
	        phoneType.setText("GSM");
        }
	    if(type == TelephonyManager.PHONE_TYPE_CDMA)
	    {
	    	phoneType.setText("CDMA");
	    }
	    if(type == TelephonyManager.PHONE_TYPE_SIP)
		{
			phoneType.setText("SIP");
	    }
                       
        
        
        
        //is on roaming or not
        TextView onRoaming = (TextView) findViewById(R.id.onRoaming);
        Typeface onRoamingTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        onRoaming.setTypeface(onRoamingTypeface);

        boolean isRoaming = telephonyManager.isNetworkRoaming();
        if(isRoaming) {
        	onRoaming.setText("Roaming ON");
        } else {
        	onRoaming.setText("Roaming OFF");
        }   
        
        //CheckBox state (Setted or not Setted)
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Defaults to unchecked when nothing has been saved yet. setChecked fires the listener
        // only when the value changes, so a saved true starts the service when the box goes from
        // unchecked to checked, and a box that is already checked calls nothing.
        checkbox1.setChecked(preferences.getBoolean("showNotifBool", false));
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // The key must match the one read in onStart, or the choice would not be restored.
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    CheckBox showNotif = (CheckBox) findViewById(R.id.checkBox1);
	    boolean showNotifBool = showNotif.isChecked();

	    editor.putBoolean("showNotifBool", showNotifBool);
	    // commit writes synchronously, so onStop waits until the value is stored.
	    editor.commit();
	}

}
