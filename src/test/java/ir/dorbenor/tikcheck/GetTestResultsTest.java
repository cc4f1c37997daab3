/*
 * Covers the test results screen against the backend stub. Before each test, setup signs in
 * through the API, connects an in-memory stream to a Downloads row, opens the screen and taps the
 * single corrected test to show its export dialog. export fills grade and file type, clicks
 * export, waits for an exact toast and returns the ContentValues of the first content-resolver
 * insert, or null when nothing was inserted. The tests check the file name, the MIME type, the
 * first bytes written and that the stub's FILES is empty afterwards.
 */
package ir.dorbenor.tikcheck;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ir.dorbenor.tikcheck.model.API_LoginModel;
import ir.dorbenor.tikcheck.stub.BackendStub;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The corrected tests; a test's results for a grade exported, downloaded to Downloads and deleted on the server. */
@RunWith(RobolectricTestRunner.class)
public class GetTestResultsTest extends BackendTest
{
	/**
	 * Receives whatever the app writes to the registered Downloads row; JUnit creates a new
	 * instance for each test, so every test starts with an empty stream.
	 */
	private final ByteArrayOutputStream file = new ByteArrayOutputStream();
	private Dialog dialog;
	private ActivityController<GetTestResultsActivity> controller;
	
	@Before
	public void signedIn()
	{
		// Fills the same Utility fields LoginActivity fills, so the screen finds a signed-in
		// state.
		API_LoginModel login = ApiHelper.getApiService().login("YOUR_APP_SECRET", "school1234").blockingGet().body();
		Utility.authToken = login.getToken();
		Utility.schoolInfo = login.getSchool();
		// The stream is registered for the Downloads row ending in /1, so the app's write to that
		// row lands in file.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
		// Only the seeded test 1 has uploads (two participants of grade 10), so it is the one corrected test.
		controller = Robolectric.buildActivity(GetTestResultsActivity.class).setup();
		GetTestResultsActivity activity = controller.get();
		TableLayout table = activity.findViewById(R.id.get_test_results_testResultsTable);
		// The table fills only after the server answers on another thread; exactly one row is
		// expected.
		waitFor(() -> table.getChildCount() > 0);
		assertEquals(1, table.getChildCount());
		table.getChildAt(0).performClick();
		// Runs the fragment transaction started by the click, so the dialog exists before it is
		// looked up by tag.
		ShadowLooper.idleMainLooper();
		dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GET_TEST_RESULTS_DIALOG")).getDialog();
		assertEquals("دریافت نتایج آزمون ریاضی", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
	}
	
	/** Picks the grade and file type, exports, and waits for the toast; returns what was inserted into Downloads. */
	private ContentValues export(String grade, String type, String toast)
	{
		((AutoCompleteTextView) dialog.findViewById(R.id.gradeInput)).setText(grade, false);
		((AutoCompleteTextView) dialog.findViewById(R.id.exportTypeInput)).setText(type, false);
		Button button = dialog.findViewById(R.id.exportResultsButton);
		button.performClick();
		// Waits for the exact toast, because a different toast would mean a different outcome.
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// After the export the button must show its normal label again and accept clicks.
		assertEquals("دریافت نتایج", button.getText().toString());
		assertTrue(button.isClickable());
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// Only the first insert is returned; an empty insert list yields null, which the failure
		// test relies on.
		return resolver.getInsertStatements().isEmpty() ? null : resolver.getInsertStatements().get(0).getContentValues();
	}
	
	@Test
	public void pdfOfAGradeIsSavedToDownloadsAndDeletedOnServer()
	{
		ContentValues saved = export("دهم ریاضی", "PDF", "نتایج با موفقیت در پوشه Downloads ذخیره شدند.");
		// The name is the test's title and the grade, followed by the format's extension.
		assertEquals("آزمون ریاضی دهم ریاضی.pdf", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("application/pdf", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// Every PDF file begins with "%PDF-", so this checks that real PDF bytes reached the
		// stream.
		assertTrue(file.toString().startsWith("%PDF-"));
		// Empty after the export, so the downloaded copy was removed from the server.
		assertTrue(BackendStub.FILES.isEmpty());
	}
	
	@Test
	public void excelIsSavedAsXlsxAndTheServerCopyFoundByItsName()
	{
		// A granted write permission (older Android) must not stop the export either.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Same flow as the PDF case, only with the Excel type and with the permission granted.
		ContentValues saved = export("دهم ریاضی", "Excel", "نتایج با موفقیت در پوشه Downloads ذخیره شدند.");
		assertEquals("آزمون ریاضی دهم ریاضی.xlsx", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// An xlsx file is a zip archive, and zip archives begin with "PK".
		assertTrue(file.toString().startsWith("PK"));
		assertTrue(BackendStub.FILES.isEmpty());
	}
	
	@Test
	public void shownDialogClosesWhenTheScreenIsRecreated()
	{
		// recreate fails the test if a GetTestResultsDialogFragment is still attached after the
		// rotation.
		recreate(controller, GetTestResultsDialogFragment.class);
	}
	
	@Test
	public void gradeWithoutResultsShowsServerErrorAndSavesNothing()
	{
		// This grade has no uploads, so the server answers with status 105; the null return shows
		// that nothing was inserted into Downloads.
		assertEquals(null, export("یازدهم تجربی", "PDF", "نتیجه\u200cای برای این پایه یافت نشد. (105)"));
	}
}
