package com.zalnovel.autodialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens the app from its launcher entry under Robolectric and prints what its screen shows.
 * Run with `mvn -q test -Dtest=ShowMainScreen`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

	/** Starts the activity that the manifest's launcher entry names, as the launcher does. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the manifest's launcher entry, so the tests follow whichever activity it names.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, so the screen is laid out as on a device.
		return Robolectric.buildActivity(main, intent).setup();
	}

	@Test
	public void show() throws Exception {
		Activity activity = launch().get();
		System.out.println("Title: " + activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// Groups print nothing themselves; each leaf view gets one line.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
			return;
		}
		String line = view.getClass().getSimpleName();
		if (view instanceof CompoundButton) {
			line += ((CompoundButton) view).isChecked() ? " (x)" : " ( )";
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text shows the hint in brackets instead, e.g. "EditText: [hint]".
			line += ": " + text.getText() + (text.getText().length() == 0 ? "[" + text.getHint() + "]" : "");
		}
		System.out.println(line);
	}
}
