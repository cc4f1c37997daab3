/*
 * Tests MainActivity without a backend. Before each test, two messages (only the second flagged
 * new) and two contacts are parsed into Utility; start builds the activity with the is_from_login
 * extra set to the value given. The tests cover the three dashboard buttons, the inbox that opens
 * by itself after sign-in when a new message exists, the new-message marker, each drawer item by
 * its menu id, and logout clearing the saved password. Dialog fragments are found through their
 * tags.
 */
package ir.dorbenor.tikcheck;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.dorbenor.tikcheck.model.ContactModel;
import ir.dorbenor.tikcheck.model.MessageModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, its drawer, the inbox marker and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainDashboardTest
{
	@Before
	public void signedInState()
	{
		Gson gson = new Gson();
		// Field names match the JSON keys MessageModel is parsed from; the second message has
		// is_new true.
		Utility.messages = gson.fromJson("[{\"date\":\"1403/08/01\",\"time\":\"09:15\",\"text\":\"old\",\"is_new\":false},"
				+ "{\"date\":\"1403/08/10\",\"time\":\"18:40\",\"text\":\"new one\",\"is_new\":true}]", new TypeToken<List<MessageModel>>(){}.getType());
		Utility.contacts = gson.fromJson("[{\"contact_name\":\"website\",\"contact_value\":\"https://example.org/support\"},"
				+ "{\"contact_name\":\"help\",\"contact_value\":\"https://example.org/help\"}]", new TypeToken<List<ContactModel>>(){}.getType());
	}
	
	private static MainActivity start(boolean fromLogin)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("is_from_login", fromLogin);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}
	
	/**
	 * performIdentifierAction runs the item as if it were tapped; the idle lets the resulting
	 * fragment transactions finish.
	 */
	private static void select(MainActivity activity, int item)
	{
		NavigationView nav = activity.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(item, 0);
		ShadowLooper.idleMainLooper();
	}
	
	@Test
	public void buttonsOpenTheirScreens()
	{
		// Parallel arrays: the button at index i must open the screen at index i.
		int[] buttons = {R.id.main_scanTestButton, R.id.main_getTestResultsButton, R.id.main_manageParticipantsButton};
		Class<?>[] screens = {TestsActivity.class, GetTestResultsActivity.class, ParticipantsActivity.class};
		for (int i = 0; i < buttons.length; i++)
		{
			// A fresh activity each round, because each click finishes the activity it was made
			// on.
			MainActivity activity = start(false);
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}
	
	@Test
	public void newMessagesOpenInboxAfterSignInAndDismissClearsMarker()
	{
		MainActivity activity = start(true);
		ShadowLooper.idleMainLooper();
		// Visible because one message is new and the activity was started from login.
		assertEquals(View.VISIBLE, activity.newMarker.getVisibility());
		DialogFragment inbox = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INBOX_DIALOG");
		assertNotNull(inbox);
		inbox.dismiss();
		ShadowLooper.idleMainLooper();
		// Dismissing the inbox hides the marker.
		assertEquals(View.GONE, activity.newMarker.getVisibility());
		
		// Keeps only the old message, so a second start from login finds nothing new.
		Utility.messages = Utility.messages.subList(0, 1);
		MainActivity later = start(true);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, later.newMarker.getVisibility());
		// With no new message, no inbox opens by itself.
		assertNull(later.getSupportFragmentManager().findFragmentByTag("INBOX_DIALOG"));
	}
	
	@Test
	public void inboxShownWhenTheScreenIsRecreatedIsClosed()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("is_from_login", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("INBOX_DIALOG"));
		// Fails unless the rebuilt activity no longer shows an InboxDialogFragment.
		BackendTest.recreate(controller, InboxDialogFragment.class);
	}
	
	@Test
	public void drawerItemsOpenDialogsHelpAndLogout()
	{
		MainActivity activity = start(false);
		select(activity, R.id.nav_inbox);
		DialogFragment inbox = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INBOX_DIALOG");
		// One child view per message, so two.
		assertEquals(2, ((android.view.ViewGroup) inbox.getDialog().findViewById(R.id.messagesLinearView)).getChildCount());
		select(activity, R.id.nav_settings);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_DIALOG"));
		select(activity, R.id.nav_support);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SUPPORT_DIALOG"));
		select(activity, R.id.nav_help);
		// Help opens the value of the contact named "help".
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse("https://example.org/help"), help.getData());
		
		// Saved first, so its removal by logout can be seen.
		activity.getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE).edit().putString("secret_pass", "school1234").commit();
		select(activity, R.id.nav_logout);
		assertFalse(activity.getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE).contains("secret_pass"));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
