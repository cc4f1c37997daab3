/*
 * Exercises the settings and support dialogs of the main screen without a backend. Each test puts
 * values into Utility directly, builds MainActivity, shows the dialog fragment through show and
 * clicks its views. The settings test follows the slider value into Utility.detectionSens and the
 * shared preferences. The support test reads Robolectric's queue of started intents to see which
 * contact cards open something.
 */
package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.slider.RangeSlider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.dorbenor.tikcheck.model.ContactModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Settings (detection sensitivity) and the support contact cards. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/**
	 * Commits the fragment, then idles the main looper so the transaction runs; getDialog returns
	 * null until it has run. No test looks up the tag "T".
	 */
	private static Dialog show(MainActivity activity, androidx.fragment.app.DialogFragment fragment)
	{
		fragment.show(activity.getSupportFragmentManager(), "T");
		ShadowLooper.idleMainLooper();
		return fragment.getDialog();
	}
	
	@Test
	public void settingsSavesSensitivityForTheScanner()
	{
		// Set before the activity is built, so the dialog takes 54 as the slider's starting value.
		Utility.detectionSens = 54;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = show(activity, new SettingsDialogFragment());
		RangeSlider slider = dialog.findViewById(R.id.detectionSensSlider);
		assertEquals(54f, slider.getValues().get(0), 0f);
		slider.setValues(70f);
		dialog.findViewById(R.id.saveSettingsButton).performClick();
		assertEquals(70, Utility.detectionSens);
		// The preference holds a float, while Utility.detectionSens holds 70 as a whole number.
		assertEquals(70f, activity.getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE).getFloat("detection_sensitivity", 0), 0f);
		assertEquals("تنظیمات با موفقیت ذخیره شد.", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void supportCardsOpenTheirContacts()
	{
		// Three contacts: eitaa, phone, and a website with an empty value.
		Utility.contacts = new Gson().fromJson("[{\"contact_name\":\"eitaa\",\"contact_value\":\"school_support\"},"
				+ "{\"contact_name\":\"phone\",\"contact_value\":\"02100000000\"},{\"contact_name\":\"website\",\"contact_value\":\"\"}]",
				new TypeToken<List<ContactModel>>(){}.getType());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = show(activity, new SupportDialogFragment());
		dialog.findViewById(R.id.eitaaContact).performClick();
		// getNextStartedActivity removes the intent it returns, so each check consumes exactly one
		// started activity.
		Intent eitaa = shadowOf(activity).getNextStartedActivity();
		// The eitaa card builds its web address from the contact value.
		assertEquals(Uri.parse("https://eitaa.com/school_support"), eitaa.getData());
		dialog.findViewById(R.id.phoneContact).performClick();
		Intent phone = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals(Uri.parse("tel:02100000000"), phone.getData());
		// no bale contact, and an empty website value: those cards do nothing
		dialog.findViewById(R.id.baleContact).performClick();
		dialog.findViewById(R.id.websiteContact).performClick();
		// Null proves that neither of the last two clicks started anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
