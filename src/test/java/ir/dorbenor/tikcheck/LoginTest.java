/*
 * Runs LoginActivity against the backend stub. The sign-in tests fill the password, click the
 * button and poll Robolectric's queue of started intents. A successful sign-in loads Utility and
 * opens MainActivity, and with remember me checked the password is stored in shared preferences. A
 * later start reads the stored password and signs in without a click. A wrong password leaves the
 * screen in place with the button restored, and two presses of back are needed to finish.
 */
package ir.dorbenor.tikcheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (remember me, auto sign-in, wrong password) and back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTest
{
	private static SharedPreferences prefs()
	{
		// The same preferences file that DialogsTest and MainDashboardTest read and write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE);
	}
	
	private static Intent waitForStarted(LoginActivity activity)
	{
		// A one-element array lets the lambda keep the intent it pops: getNextStartedActivity
		// removes it, so it must be saved on the first non-null result.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
	
	@Test
	public void signInWithRememberMeLoadsDataAndOpensMain()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.passwordInput.setText("school1234");
		activity.rememberMeCheckBox.setChecked(true);
		// The chain runs on the network thread, and each status text it shows must be set on the main thread.
		List<String> offMain = new ArrayList<>();
		// Registered before the click, so every status text set during the chain is seen.
		activity.currentStatusTextView.addTextChangedListener(new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s)
			{
				// Records any status text that was set from a thread other than the main one.
				if (Looper.myLooper() != Looper.getMainLooper())
					offMain.add(s.toString());
			}
		});
		activity.signInButton.performClick();
		Intent started = waitForStarted(activity);
		// An empty list means every status text was set on the main thread.
		assertEquals(List.of(), offMain);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// MainActivity reads this extra; with it set to true the inbox opens after sign-in when a
		// message is new (see MainDashboardTest).
		assertTrue(started.getBooleanExtra("is_from_login", false));
		assertTrue(activity.isFinishing());
		// Saved only because remember me was checked.
		assertEquals("school1234", prefs().getString("secret_pass", null));
		// These counts match the seeded server data: four participants, two categories and two
		// messages.
		assertEquals(4, Utility.participants.size());
		assertEquals(2, Utility.categories.size());
		assertEquals("دبیرستان نمونه", Utility.schoolInfo.getName());
		assertEquals(2, Utility.messages.size());
		assertFalse(Utility.contacts.isEmpty());
		assertFalse(Utility.authToken.isEmpty());
	}
	
	@Test
	public void savedPasswordSignsInAtStartAndSensitivityIsRead()
	{
		// commit writes synchronously, so the values are stored before onCreate reads them.
		prefs().edit().putString("secret_pass", "school1234").putFloat("detection_sensitivity", 61f).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Read while the activity is created: the stored 61f becomes 61 in Utility.
		assertEquals(61, Utility.detectionSens);
		assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
	}
	
	@Test
	public void wrongPasswordShowsServerErrorAndStays()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.passwordInput.setText("wrong");
		activity.rememberMeCheckBox.setChecked(true);
		Button button = activity.signInButton;
		button.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text is the failure message, so a mismatch shows the toast that was actually
		// received.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(102)"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Nothing is stored on failure, even with remember me checked.
		assertFalse(prefs().contains("secret_pass"));
		assertEquals("ورود", button.getText().toString());
		assertTrue(button.isClickable());
	}
	
	@Test
	public void backTwiceExits()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.getOnBackPressedDispatcher().onBackPressed();
		// The first press only shows the hint toast.
		assertFalse(activity.isFinishing());
		assertEquals("برای خروج، دوباره کلیک کنید.", ShadowToast.getTextOfLatestToast());
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
