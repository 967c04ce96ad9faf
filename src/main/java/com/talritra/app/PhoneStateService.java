/*
 * Keeps an ongoing notification naming the current mobile network type and a fixed speed label
 * while the phone is in service. Each start fetches the notification and telephony managers and
 * registers one lazily created listener for service-state changes. When the phone is in service,
 * the listener reads the network type and passes it to showNotification, and otherwise it cancels
 * the notification. showNotification picks the icon and text, and createStack attaches a tap
 * target and posts under ID 1, the same ID that hideNotification cancels. onDestroy unregisters
 * the listener and cancels the notification.
 */
package com.talritra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateService extends Service {
	
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	private PhoneStateListener mPhoneStateListener;
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Set on every start because hideNotification and createStack use it, so both depend on
    	// onStartCommand having run first.
    	mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // one listener per service instance, so repeated starts do not stack listeners
        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    Log.d("Debug", "service state changed");
                    // Any state other than STATE_IN_SERVICE, such as out of service, emergency
                    // only or power off, removes the notification instead of leaving a stale type
                    // shown.
                    int state = serviceState.getState();
                    if (state == ServiceState.STATE_IN_SERVICE) {
                        int networkType = mTelephonyManager.getNetworkType();
                        showNotification(networkType, getApplicationContext());
                        Log.d("Debug", "service state is zero");
                    } else {
                        hideNotification();
                        Log.d("Debug", "service state is not zero");
                    }
                }             
            };
        }
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        return super.onStartCommand(intent, flags, startId);
    }


	@Override
	public IBinder onBind(Intent intent) {
		throw null;
	}
	
	@Override
    public void onDestroy()
	{
		super.onDestroy();
		
		// stop listening so the notification does not come back after the service is stopped
		if (mTelephonyManager != null && mPhoneStateListener != null) {
			// LISTEN_NONE unregisters the listener. The null checks cover a service destroyed
			// before onStartCommand set the fields.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		 
		hideNotification();
	}
	
	//TODO: Find the way to change notification class onChange service state, not just hide/show
	
	public void hideNotification()
	{
		Log.d("Debug", "hide notification");	
		
		// The ID must stay equal to the one passed to notify in createStack, or the posted
		// notification would not be found.
		mNotificationManager.cancel(1);
	}
	
	public void showNotification(int networkType, Context context)
	{
		Log.d("Debug", "show notification");
		
		
		
		// HSDPA, HSUPA and HSPA share one icon. Any network type not listed removes an earlier
		// notification, which would name an old network type.
		if(networkType == TelephonyManager.NETWORK_TYPE_GPRS)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
			    .setSmallIcon(R.drawable.nify_notification_gprs)
			    .setContentTitle(context.getString(R.string.you_are) + " GPRS")
			    .setContentText("60 Kbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.notificationiconedge)
            .setContentTitle(context.getString(R.string.you_are) + " EDGE")
            .setContentText("473.6 Kbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.notificationiconhspa)
            .setContentTitle(context.getString(R.string.you_are) + " HSDPA")
            .setContentText("7.2 Mbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_HSPA)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.notificationiconhspa)
            .setContentTitle(context.getString(R.string.you_are) + " HSPA")
            .setContentText("7.2 Mbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.nify_notification_hspaplus)
            .setContentTitle(context.getString(R.string.you_are) + " HSPA+")
            .setContentText("21 Mbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_HSUPA)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.notificationiconhspa)
            .setContentTitle(context.getString(R.string.you_are) + " HSUPA")
            .setContentText("21 Mbps");
			
			createStack(mBuilder, context);
		}
		else if(networkType == TelephonyManager.NETWORK_TYPE_LTE)
		{
			Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.nify_notification_4g)
            .setContentTitle(context.getString(R.string.you_are) + " LTE(4G)")
            .setContentText("100 Mbps");
			
			createStack(mBuilder, context);
		}
		else
		{
			hideNotification();
		}
	}
	
	/**
	 * addParentStack adds the parents declared for MyActivity in the manifest, so going back after
	 * a tap on the notification follows that hierarchy.
	 */
	public void createStack(Notification.Builder mBuilder, Context context)
	{
		// Creates an intent
		Intent resultIntent = new Intent(context, MyActivity.class);
		// Creates a TaskStackBuilder
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		//Adds the back stack for Intent
		stackBuilder.addParentStack(MyActivity.class);
		//Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse one PendingIntent,
		// updated in place, rather than creating a new one for each network change.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);		
		
		Notification notification = mBuilder.build();  
				
				
		// Assignment replaces any flags the builder set with only FLAG_ONGOING_EVENT, which keeps
		// the user from dismissing it, so the cancel in hideNotification is what removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		

		mNotificationManager.notify(1, notification);
	}
}
