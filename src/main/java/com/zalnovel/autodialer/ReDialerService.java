/*
 * Places calls to a number and redials it. It works in one of two ways: when the line goes idle
 * again, or on a fixed timer of 5 or 10 minutes. MainActivity sends commands in the flags of start
 * intents: make call, stop, or init, which does nothing. A call-state listener is registered in
 * onCreate and removed in onDestroy. It shares the static MainActivity.callflag with the activity
 * and persists it to the activity's preferences file when stopping. While a session runs, a
 * foreground notification is shown, and tapping it sends the stop command.
 */
package com.zalnovel.autodialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.qualelor.zalnovel.R;

import java.util.Timer;
import java.util.TimerTask;

public class ReDialerService extends Service {
	
	/**
	 * INIT is 0, so a start intent with no flags set is also treated as init.
	 */
	public static final int FLAG_SERVICE_INIT = 0x00;
	public static final int FLAG_SERVICE_MAKE_CALL = 0x01;
	public static final int FLAG_SERVICE_STOP_CALL = 0x02;
	
	public static final String TAG = "ReDialerService";

	
	private TelephonyManager mTelephonyManager;
	private MyPhoneStateListener mPhoneStateListener;
	
	/**
	 * Only created for the periodic modes; cancelled by StopCall and onDestroy.
	 */
	Timer timer;
	/**
	 * Set by each make-call command and read by Call and by the listener.
	 */
	private int mReDialType = 0;
	private String mPhoneNumber = "";
	
	public final static int ONGOING_NOTIFICATION_ID = 1;
	private NotificationManager mNM;
	private Notification mNotification;
	
	private SharedPreferences phoneNumPreference;
	private SharedPreferences.Editor editor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new MyPhoneStateListener();
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mReDialType = MainActivity.REDIALER_ON_DISCONNECT;
		mPhoneNumber = "";
		
		phoneNumPreference = getSharedPreferences(MainActivity.PREFERENCES_AUTO_DIALER, MODE_PRIVATE);
		editor = phoneNumPreference.edit();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start with no intent carries no command, so the service only defers to the superclass.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		switch (intent.getFlags()){
		case FLAG_SERVICE_INIT:
			break;
		case FLAG_SERVICE_MAKE_CALL:
			// The notification is started before dialing, so the stop action is available during
			// the first call.
			startNotification();
			mReDialType = intent.getIntExtra("type", MainActivity.REDIALER_ON_DISCONNECT);
			mPhoneNumber = intent.getStringExtra("number");
			makePhoneCall(mReDialType, mPhoneNumber);
			break;
		case FLAG_SERVICE_STOP_CALL:
			Toast.makeText(this, getString(R.string.btn1_dial_stop), Toast.LENGTH_SHORT).show();
			StopCall();
			stopForeground(true);
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void makePhoneCall(int reDialType, String phone_number){
		// On-disconnect dials once now; the listener then redials each time the line goes idle.
		// The periodic modes leave redialing to the timer.
		switch (reDialType) {
		case MainActivity.REDIALER_ON_DISCONNECT:
			Call();
			break;
		case MainActivity.REDIALER_EVERY_FIVE_MINUTES:
		case MainActivity.REDIALER_EVERY_TEN_MINUTES:
			makeScheduleCall();
			break;
		}
	}
	
	private void makeScheduleCall() {
		// Guards mode 0: its period would be 5*60*1000*0 = 0, and Timer.schedule rejects a period
		// of zero or less.
		if (mReDialType == MainActivity.REDIALER_ON_DISCONNECT) {
		} else {
			// redial every 5 minutes times the redial type
			timer = new Timer();
			// The first call comes after 2000 ms, then every 300000 ms for type 1 or 600000 ms for
			// type 2, on the Timer's own thread.
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					Call();
				}
			}, 2000, 5*60*1000*mReDialType);
		}
	}

	private void Call(){
		Uri phoneUri = Uri.parse("tel:"+mPhoneNumber);
		Intent call_intent = new Intent(Intent.ACTION_CALL, phoneUri);
		// NEW_TASK is needed to start an activity from a service context; ACTION_CALL dials
		// without a confirmation screen.
		call_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(call_intent);
	}
	
	private void StopCall(){
		// Clearing the shared flag stops the IDLE redial, and writing it lets the activity show
		// the Start label on its next UpdateUI.
		MainActivity.callflag = false;
		
		editor.putBoolean("callflag", MainActivity.callflag);
		editor.commit(); 
		
		if (timer != null) {
			// A cancelled Timer cannot be reused, so the next periodic session builds a new one in
			// makeScheduleCall.
			timer.cancel();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelephonyManager = null;
		}
		stopForeground(true);
	}
	
	class MyPhoneStateListener extends PhoneStateListener {  

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {  

			switch (state) {  
			case TelephonyManager.CALL_STATE_RINGING:  
				Log.d(TAG, "===>>CALL_STATE_RINGING");
				break;  

			case TelephonyManager.CALL_STATE_OFFHOOK:  
				Log.d(TAG, "===>>CALL_STATE_OFFHOOK");  
				break;  

			case TelephonyManager.CALL_STATE_IDLE:  
				Log.d(TAG, "===>>CALL_STATE_IDLE");
				// Redials only while a session is active and in on-disconnect mode. The 2 s sleep
				// blocks the listener's thread before dialing again.
				if (MainActivity.callflag == true && mReDialType == MainActivity.REDIALER_ON_DISCONNECT) {
					try {
						Thread.sleep(2000);
						Call();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;  
			}  
			
			super.onCallStateChanged(state, incomingNumber);
		}  

	}
	
	/**
	 * Show a notification while this service is running.     
	 */
	private void startNotification() {
		Intent intent = new Intent();
		intent.setClass(this, ReDialerService.class);
		// The pending intent carries the stop code, so tapping the notification reaches
		// onStartCommand as FLAG_SERVICE_STOP_CALL.
		intent.setFlags(ReDialerService.FLAG_SERVICE_STOP_CALL);
		Notification notification = new Notification(R.drawable.small_icon, getString(R.string.notification_tiggle),
				System.currentTimeMillis());
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
		notification.setLatestEventInfo(this,
				getString(R.string.notification_title), getString(R.string.notification_content),
				pIntent);
		startForeground(ONGOING_NOTIFICATION_ID, notification);
	}
}
