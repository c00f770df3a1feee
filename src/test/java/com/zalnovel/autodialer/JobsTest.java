/*
 * Robolectric tests that launch the app's main activity through its launcher entry and drive it as
 * a user would, then check the intents, preferences, notifications, toasts and calls that result.
 * ShadowApplication records every started service and activity in a queue, and the helpers take
 * from it in order. The first service intent after a launch is the init one, then comes one for
 * each button press. The service is built by hand from those intents, so it must be created before
 * Start is pressed and handed each later intent explicitly. The activity's statics are reset
 * before each test, and any service timer is cancelled after it.
 */
package com.zalnovel.autodialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualelor.zalnovel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsProvider;

/** The jobs of the app, each run from the launched activity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private Application app;
	private ShadowApplication shadowApp;
	private SharedPreferences prefs;
	/**
	 * Null until a test calls createService, so teardown must check it before touching the
	 * service.
	 */
	private ServiceController<ReDialerService> service;

	@Before
	public void freshProcess() {
		// The activity keeps its state in statics, which a new process starts without.
		MainActivity.callflag = false;
		MainActivity.mPhoneNum = "";
		MainActivity.mRedialerType = MainActivity.REDIALER_ON_DISCONNECT;
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// The same preferences file the activity writes, so tests can read what it saved under
		// keys such as auto_dialer_num, auto_dialer_type and callflag.
		prefs = app.getSharedPreferences(MainActivity.PREFERENCES_AUTO_DIALER, Context.MODE_PRIVATE);
	}

	@After
	public void stopTimer() {
		// Only tests that built a service have one, and its timer may be unset; a set timer is
		// cancelled so it does not keep running after the test.
		if (service != null && service.get().timer != null) {
			service.get().timer.cancel();
		}
	}

	private Activity launch() throws Exception {
		// setup() runs the activity through create, start and resume, so views exist and the init
		// service intent is already queued.
		return ShowMainScreen.launch().get();
	}

	/** Creates the service from the activity's first start, as the app does on create. */
	private void createService() {
		Intent init = shadowApp.getNextStartedService();
		// Consumes the init intent queued at launch; start id 1 is used here, and later deliveries
		// use 2.
		service = Robolectric.buildService(ReDialerService.class, init).create().startCommand(0, 1);
	}

	/** Hands the service the next intent that the app started for it. */
	private void deliverToService() {
		// withIntent swaps in the newest queued intent so startCommand sees the flags and extras
		// the activity sent.
		service.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
	}

	private void pressStart(Activity activity, int mode, String number) {
		// The mode is clicked before Start so the start intent carries it; radiobtn2, for example,
		// sends type REDIALER_EVERY_FIVE_MINUTES.
		activity.findViewById(mode).performClick();
		((EditText) activity.findViewById(R.id.et1)).setText(number);
		activity.findViewById(R.id.btn1).performClick();
	}

	private void startDialing(Activity activity, int mode, String number) {
		createService();
		pressStart(activity, mode, number);
		// Order matters: createService takes the init intent first, so this takes the make-call
		// intent that pressStart queued.
		deliverToService();
	}

	private void setCallState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertCalled(String number) {
		Intent call = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call URI is built as "tel:" plus the number, e.g. tel:5551234.
		assertEquals(Uri.parse("tel:" + number), call.getData());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchShowsTheScreenAndStartsTheService() throws Exception {
		Activity activity = launch();
		assertEquals(app.getString(R.string.auto_dial), text(activity, R.id.tv1));
		assertEquals(app.getString(R.string.rb1_text), text(activity, R.id.radiobtn1));
		assertEquals(app.getString(R.string.rb2_text), text(activity, R.id.radiobtn2));
		assertEquals(app.getString(R.string.rb3_text), text(activity, R.id.radiobtn3));
		assertEquals(app.getString(R.string.tv2_text), text(activity, R.id.tv2));
		assertEquals(app.getString(R.string.et1_text), ((EditText) activity.findViewById(R.id.et1)).getHint().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.imagebtn1)).getDrawable());
		assertEquals(app.getString(R.string.btn1_dial_start), text(activity, R.id.btn1));
		assertTrue(((RadioButton) activity.findViewById(R.id.radiobtn1)).isChecked());

		// The launch queued exactly this intent first, which is why createService can take it
		// without checking its flags.
		Intent init = shadowApp.getNextStartedService();
		assertEquals(ReDialerService.class.getName(), init.getComponent().getClassName());
		assertEquals(ReDialerService.FLAG_SERVICE_INIT, init.getFlags());
	}

	@Test
	public void chosenModeIsSavedAndShownOnNextLaunch() throws Exception {
		launch().findViewById(R.id.radiobtn3).performClick();
		assertEquals(MainActivity.REDIALER_EVERY_TEN_MINUTES, prefs.getInt("auto_dialer_type", -1));

		// The static is reset so the second launch can only show mode three if it reads the saved
		// preference.
		MainActivity.mRedialerType = MainActivity.REDIALER_ON_DISCONNECT;
		assertTrue(((RadioButton) launch().findViewById(R.id.radiobtn3)).isChecked());
	}

	@Test
	public void startSendsTheTypedNumberAndMode() throws Exception {
		Activity activity = launch();
		// Drops the init intent so the next queued service intent is the one Start sends.
		shadowApp.getNextStartedService();
		pressStart(activity, R.id.radiobtn2, "5551234");

		Intent call = shadowApp.getNextStartedService();
		assertEquals(ReDialerService.FLAG_SERVICE_MAKE_CALL, call.getFlags());
		assertEquals("5551234", call.getStringExtra("number"));
		assertEquals(MainActivity.REDIALER_EVERY_FIVE_MINUTES, call.getIntExtra("type", -1));
		assertEquals(app.getString(R.string.btn1_dial_stop), text(activity, R.id.btn1));
		assertEquals("5551234", prefs.getString("auto_dialer_num", null));
	}

	@Test
	public void emptyFieldShowsToastAndStartsNothing() throws Exception {
		// A number is already saved, so the toast must come from the blank field and not from
		// having no number.
		prefs.edit().putString("auto_dialer_num", "5551234").commit();
		Activity activity = launch();
		shadowApp.getNextStartedService();
		((EditText) activity.findViewById(R.id.et1)).setText(" ");
		// The field holds only a space, which the app treats as empty.
		activity.findViewById(R.id.btn1).performClick();

		assertEquals(app.getString(R.string.toast_input_number), ShadowToast.getTextOfLatestToast());
		// Nothing was queued after the init intent was dropped, so no start reached the service.
		assertNull(shadowApp.getNextStartedService());
		assertEquals(app.getString(R.string.btn1_dial_start), text(activity, R.id.btn1));
	}

	@Test
	public void redialsEachTimeTheCallEnds() throws Exception {
		startDialing(launch(), R.id.radiobtn1, "5551234");
		Notification notification = shadowOf(notifications()).getNotification(ReDialerService.ONGOING_NOTIFICATION_ID);
		assertEquals(app.getString(R.string.notification_title), shadowOf(notification).getContentTitle());
		assertCalled("5551234");

		// Going off-hook must not start a call; only the return to idle redials.
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(shadowApp.getNextStartedActivity());
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertCalled("5551234");
	}

	@Test
	public void scheduledModeCallsFirstAfterTwoSeconds() throws Exception {
		Activity activity = launch();
		// Timing starts before setup, so the measured wait includes building the service and
		// pressing Start.
		long start = System.currentTimeMillis();
		startDialing(activity, R.id.radiobtn2, "5551234");
		// Scheduled mode places no call at once, unlike redialing on disconnect.
		assertNull(shadowApp.getNextStartedActivity());

		Intent call;
		// The scheduled call runs on a real timer, so real time passes while the loop polls every
		// 50 ms for up to 10 s.
		while ((call = shadowApp.getNextStartedActivity()) == null && System.currentTimeMillis() - start < 10000) {
			Thread.sleep(50);
		}
		long waited = System.currentTimeMillis() - start;
		// A call seen at about 2100 ms passes; the upper bound of 5000 ms leaves room for the
		// setup time counted in the wait.
		assertTrue("first call after " + waited + " ms", waited >= 2000 && waited < 5000);
		assertEquals(Uri.parse("tel:5551234"), call.getData());
	}

	@Test
	public void stopButtonStopsDialing() throws Exception {
		Activity activity = launch();
		startDialing(activity, R.id.radiobtn1, "5551234");
		// Drops the first call so a later null proves no redial happened.
		shadowApp.getNextStartedActivity();

		// Stop needs no number, so it works with the field cleared too.
		((EditText) activity.findViewById(R.id.et1)).setText("");
		activity.findViewById(R.id.btn1).performClick();
		// Peek, not take, so deliverToService can still hand this intent to the service.
		Intent stop = shadowApp.peekNextStartedService();
		assertEquals(ReDialerService.FLAG_SERVICE_STOP_CALL, stop.getFlags());
		deliverToService();

		assertEquals(app.getString(R.string.btn1_dial_stop), ShadowToast.getTextOfLatestToast());
		// The default is true, so a missing key fails here just as a stored true would.
		assertEquals(false, prefs.getBoolean("callflag", true));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// An idle state after the stop must not start another call.
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowApp.getNextStartedActivity());
		assertEquals(app.getString(R.string.btn1_dial_start), text(activity, R.id.btn1));
	}

	@Test
	public void notificationStopsDialing() throws Exception {
		ActivityController<? extends Activity> controller = ShowMainScreen.launch();
		startDialing(controller.get(), R.id.radiobtn1, "5551234");
		shadowApp.getNextStartedActivity();
		// The activity is paused and stopped so the stop comes only through the notification, as
		// when the user has left the screen.
		controller.pause().stop();

		// Sending the notification's content intent queues the stop intent, which is checked
		// before it is delivered.
		shadowOf(notifications()).getNotification(ReDialerService.ONGOING_NOTIFICATION_ID).contentIntent.send();
		assertEquals(ReDialerService.FLAG_SERVICE_STOP_CALL, shadowApp.peekNextStartedService().getFlags());
		deliverToService();

		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowApp.getNextStartedActivity());
		// On return the button must show Start again, read from the state the stop left behind.
		controller.restart().resume();
		assertEquals(app.getString(R.string.btn1_dial_start), text(controller.get(), R.id.btn1));
	}

	@Test
	public void pickedContactFillsTheField() throws Exception {
		// Registers ContactsProvider under the contacts authority so the activity's lookups after
		// the picker reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		long withPhones = addContact("Ann", "5550001", "5550002");
		long withoutPhone = addContact("Bob");
		Activity activity = launch();

		activity.findViewById(R.id.imagebtn1).performClick();
		Intent pick = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		pickContact(activity, pick, withPhones);
		// The expected number is the second one inserted for Ann, which has the higher phone _id.
		assertEquals("5550002", text(activity, R.id.et1));
		assertEquals("5550002", prefs.getString("auto_dialer_num", null));

		// A contact with no phone must leave both the field and the saved number as they were.
		pickContact(activity, pick, withoutPhone);
		assertEquals("5550002", text(activity, R.id.et1));
		assertEquals("5550002", prefs.getString("auto_dialer_num", null));
	}

	private long addContact(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		// The new contact id is parsed from the URI that insert returns, and each phone row is
		// linked to it through CONTACT_ID.
		long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, contact));
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, number);
			app.getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
		return id;
	}

	private void pickContact(Activity activity, Intent pick, long id) {
		// The picker's result is the chosen contact's URI, the contacts URI with its id appended.
		Intent result = new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
		// Delivers the result to the activity against the pick intent it started, with RESULT_OK.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
	}

	@Test
	public void optionsMenu() throws Exception {
		Activity activity = launch();
		// The menu is built by hand so its item titles can be read directly.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(app.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
		assertEquals(app.getString(R.string.menu_about), menu.findItem(R.id.menu_about).getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals("coming soon", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		ImageView icon = about.findViewById(android.R.id.icon);
		// The about dialog's icon must come from the launcher icon resource.
		assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
