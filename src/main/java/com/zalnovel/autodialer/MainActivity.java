/*
 * Lets the user pick a redial mode and a number, then starts and stops the redial session in
 * ReDialerService. The number can be typed or picked from contacts. The mode, number and whether a
 * session is running are kept in three places: static fields, shared preferences, and extras of
 * intents sent to the service. Each button press sends the service one command code in the intent
 * flags. UpdateUI reloads the saved state in onStart and onRestart, so the screen shows the last
 * mode, number and button label.
 */
package com.zalnovel.autodialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.qualelor.zalnovel.R;

public class MainActivity extends Activity {
	public static final String TAG = "AutoDialerMain";
	
	/**
	 * Preferences file shared with ReDialerService; keys used are "auto_dialer_type",
	 * "auto_dialer_num" and "callflag".
	 */
	public final static String PREFERENCES_AUTO_DIALER = "PreferencesAutoDialer";
	private SharedPreferences phoneNumPreference;
	private SharedPreferences.Editor editor;
	
	/**
	 * Mode codes are also multipliers in the service's timer period: 1 gives 5 minutes, 2 gives 10
	 * minutes, and 0 means redial when the line goes idle.
	 */
	public static final int REDIALER_ON_DISCONNECT = 0;
	public static final int REDIALER_EVERY_FIVE_MINUTES = 1;
	public static final int REDIALER_EVERY_TEN_MINUTES = 2;
	/**
	 * True while a dialing session is running; static so the service can read and clear it, and
	 * saved under "callflag" in onPause.
	 */
	public static boolean callflag = false;
	
	public static int mRedialerType = REDIALER_ON_DISCONNECT;
	
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButton1,mRadioButton2,mRadioButton3;
	private EditText mEditText;
	private ImageButton mImageButton;
	private Button mButton;
	
	private final static int CONTACT_PICKER_RESULT = 1001;
	/**
	 * Static, so these outlive a recreated activity within the same process; UpdateUI prefers the
	 * in-memory number over the stored one.
	 */
	public static String mContactName = "";
	public static String mPhoneNum = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        initUI();
        
        Intent intent = new Intent();
        // The service ignores FLAG_SERVICE_INIT; this start only creates the service so its call
        // state listener is registered before any call.
        intent.setFlags(ReDialerService.FLAG_SERVICE_INIT);
        intent.setClass(this, ReDialerService.class);
        startService(intent);
        
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  	
        	
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
            	// Any unknown id falls back to on-disconnect. UpdateUI's setChecked also fires
            	// this listener, which then writes back the same value.
            	switch(checkedId){
            	case R.id.radiobtn1:
            		mRedialerType = REDIALER_ON_DISCONNECT;
            		break;
            	case R.id.radiobtn2:
            		mRedialerType = REDIALER_EVERY_FIVE_MINUTES;
            		break;
            	case R.id.radiobtn3:
            		mRedialerType = REDIALER_EVERY_TEN_MINUTES;
            		break;
            	default:
            		mRedialerType = REDIALER_ON_DISCONNECT;
            		break;
            	}
            	
            	// commit writes synchronously, so the mode is saved before anything else reads the
            	// preferences.
            	editor.putInt("auto_dialer_type", mRedialerType);
            	editor.commit();
            }  
            
        }); 
		
		//MainActivity CallButton Clicked event
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stop needs no number, so the field is read only when dialing starts.
				if (callflag == false) {
					mPhoneNum = mEditText.getText().toString().trim();
				}
				if ("".equals(mPhoneNum) || mPhoneNum == null) {
					Toast.makeText(MainActivity.this, R.string.toast_input_number, Toast.LENGTH_SHORT).show();
				} else {
					// One button toggles the session: when idle a press starts dialing, when
					// active a press stops it.
					if (callflag == false) {
				        callflag = true;
				        
				        // The number is saved before the service starts, so UpdateUI can restore
				        // it when the static field is empty.
				        editor.putString("auto_dialer_num", mPhoneNum);
	            		editor.commit();
				        
				        Intent intent_call = new Intent();
						intent_call.setClass(MainActivity.this, ReDialerService.class);
						intent_call.setFlags(ReDialerService.FLAG_SERVICE_MAKE_CALL);
						// The service reads these extras only when the flags equal
						// FLAG_SERVICE_MAKE_CALL.
						intent_call.putExtra("type", mRedialerType);
						intent_call.putExtra("number", mPhoneNum);
						startService(intent_call);
						
						//Change the Button display text
						mButton.setText(R.string.btn1_dial_stop);
					} else if (callflag == true) {
						// Cleared here for the UI; the service's StopCall clears it again and also
						// persists it.
						callflag = false;
						
						Intent intent_stop = new Intent();
						intent_stop.setClass(MainActivity.this, ReDialerService.class);
						intent_stop.setFlags(ReDialerService.FLAG_SERVICE_STOP_CALL);
				        startService(intent_stop);
				        
				        //Change the Button display text
				        mButton.setText(R.string.btn1_dial_start);
					}
				}
			}
		});
		
		mImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}
		});
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	UpdateUI();
    }
    
    @Override
    protected void onRestart() {
    	// On return, onStart runs after onRestart, so UpdateUI runs twice and reads the same
    	// stored values.
    	super.onRestart();
    	UpdateUI();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Must run before the listeners in onCreate and before UpdateUI, because both use editor and
     * these views.
     */
    private void initUI() {
    	//regist preference for save user's set
    	phoneNumPreference = getSharedPreferences(PREFERENCES_AUTO_DIALER, MODE_PRIVATE);
    	editor = phoneNumPreference.edit();
    	
    	mRadioGroup = findViewById(R.id.myradiogroup);
        mRadioButton1 = findViewById(R.id.radiobtn1);
        mRadioButton2 = findViewById(R.id.radiobtn2);
        mRadioButton3 = findViewById(R.id.radiobtn3);
        mEditText = findViewById(R.id.et1);
        mImageButton = findViewById(R.id.imagebtn1);
        mButton = findViewById(R.id.btn1);
	}

	private void UpdateUI() {
		// callflag is read from the preferences and overwrites the static value, so a stop that
		// StopCall wrote to preferences, such as one from the notification, shows here.
		mRedialerType = phoneNumPreference.getInt("auto_dialer_type", REDIALER_ON_DISCONNECT);
		callflag = phoneNumPreference.getBoolean("callflag", false);
		//Update Radio Buttons
		if (mRedialerType == REDIALER_ON_DISCONNECT) {
			// A stored type outside 0–2 leaves no radio button checked.
			mRadioButton1.setChecked(true);
		} else if (mRedialerType == REDIALER_EVERY_FIVE_MINUTES) {
			mRadioButton2.setChecked(true);
		} else if (mRedialerType == REDIALER_EVERY_TEN_MINUTES) {
			mRadioButton3.setChecked(true);
		}
		//Update Phone Num
		if (mPhoneNum == null || "".equals(mPhoneNum)) {
			mPhoneNum = phoneNumPreference.getString("auto_dialer_num", "");
			mEditText.setText(mPhoneNum);
		} else {
			mEditText.setText(mPhoneNum);
		}
		//Update Button Text
		if (callflag == true){
			mButton.setText(R.string.btn1_dial_stop);
		} else {
			mButton.setText(R.string.btn1_dial_start);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
        case CONTACT_PICKER_RESULT:
        	// Only a successful pick is handled; a cancelled picker does nothing.
        	if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                // Iterates the rows returned for the picked contact URI and keeps the last display
                // name in mContactName.
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    mContactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // The HAS_PHONE_NUMBER column holds "1" when the contact has at least one
                    // number; it is mapped to "true" or "false" and then parsed.
                    if (hasPhone.equalsIgnoreCase("1"))
                        hasPhone = "true";
                    else
                        hasPhone = "false";

                    if (Boolean.parseBoolean(hasPhone)) {
                        // Phone rows are filtered by the contact's id. The loop overwrites
                        // mPhoneNum on each row, so with two numbers the second row returned is
                        // the one kept.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        while (phones.moveToNext())
                            mPhoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phones.close();
                        
                        // Saved and shown in the field, because the dial button reads the number
                        // from the field.
                        editor.putString("auto_dialer_num", mPhoneNum);
                		editor.commit();
                        mEditText.setText(mPhoneNum);
                    }
                }
                c.close();
        	}
        	break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Settings only shows a placeholder toast and About shows a dialog; both cases still pass
    	// to the superclass.
    	switch (item.getItemId()){
    	case R.id.menu_settings:
    		Toast.makeText(this, "coming soon", Toast.LENGTH_SHORT).show();
    		break;
    	case R.id.menu_about:
    		Dialog alertDialog = new AlertDialog.Builder(this).setTitle("About").setIcon(R.drawable.ic_launcher)
    		.setMessage("Writen By Jordan Lee. \nThanks for You Choose AutoDialler")
    		.create();
    		alertDialog.show();
    		break;
    	}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Persisting the flag here lets UpdateUI restore the Stop label after the process is
    	// restarted.
    	editor.putBoolean("callflag", callflag);
    	editor.commit();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
