package ir.dorbenor.tikcheck;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The active tests as cards; a card opens the test's scan page once the camera is allowed. */
@RunWith(RobolectricTestRunner.class)
public class TestsActivityTest extends BackendTest
{
	private TestsActivity activity;
	private TableLayout table;
	
	private void open(String token)
	{
		Utility.authToken = token;
		Utility.tests = null;
		activity = Robolectric.buildActivity(TestsActivity.class).setup().get();
		table = activity.findViewById(R.id.test_upload_testsTable);
		waitFor(() -> table.getChildCount() > 0);
		// Once a row is shown, the loading layout must be hidden, whether that row is a card or an
		// error.
		assertEquals(View.GONE, activity.findViewById(R.id.test_upload_progressBarLayout).getVisibility());
	}
	
	@Test
	public void listsActiveTestsAndCardOpensScanPage()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		open(ApiHelper.getApiService().login("YOUR_APP_SECRET", "school1234").blockingGet().body().getToken());
		assertEquals(2, table.getChildCount());
		assertEquals(2, Utility.tests.size());
		// Clicking index 1 checks that a card maps to the test at the same position.
		table.getChildAt(1).performClick();
		assertEquals(TestUploadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Utility.tests.get(1), Utility.selectedTest);
	}
	
	@Test
	public void withoutCameraPermissionItIsAskedForAndCardsDoNothing()
	{
		// Cleared first so that the later assertNull proves the click selected no test.
		Utility.selectedTest = null;
		open(ApiHelper.getApiService().login("YOUR_APP_SECRET", "school1234").blockingGet().body().getToken());
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The permission request is recorded as a started activity. Consuming it here leaves the
		// next check to see only what the card click starts.
		shadowOf(activity).getNextStartedActivity(); // the permission request itself
		table.getChildAt(0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(Utility.selectedTest);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("لطفاً دسترسی دوربین را به برنامه بدهید!", ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
	}
	
	@Test
	public void serverErrorIsShownAndAnswerSheetsWaitForTests()
	{
		open("not-a-token");
		assertEquals(1, table.getChildCount());
		// The single row is error text rather than a card, and it ends with the server's code in
		// parentheses.
		assertTrue(((TextView) table.getChildAt(0)).getText().toString().endsWith(" (103)"));
		// Pressed while no tests have loaded, the button only shows a toast.
		activity.findViewById(R.id.answerSheetFabButton).performClick();
		assertEquals("لطفاً منتظر دریافت آزمون\u200cها باشید، سپس کلیک کنید.", ShadowToast.getTextOfLatestToast());
	}
}
