/*
 * Covers sheets after they are kept: stored per test id in shared preferences and reloaded by
 * launching the page again, edited through the EditTestUpload fragment, removed by a confirmed
 * right swipe and exported as CSV into Downloads. Most tests seed sheets through launch rather
 * than scanning, using the fixed answers of ScanBaseTest.sheet.
 */
package ir.dorbenor.tikcheck;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ir.dorbenor.tikcheck.utils.TestUploadsRecyclerViewTouchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanned sheets kept per test on the device, edited, deleted by a swipe and exported as CSV. */
@RunWith(RobolectricTestRunner.class)
public class ScanStoreTest extends ScanBaseTest
{
	private RecyclerView.ViewHolder row(int position)
	{
		// Idling the main looper first runs pending layout, so RecyclerView has bound its rows and
		// a view holder exists for the position.
		shadowOf(Looper.getMainLooper()).idle();
		return ((RecyclerView) activity.findViewById(R.id.testUploadsRecyclerView)).findViewHolderForAdapterPosition(position);
	}
	
	private static void yes()
	{
		// Presses yes on the confirmation dialog opened by the preceding action.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_yesButton).performClick();
	}
	
	@Test
	public void confirmedScanIsKeptForItsTestOnly() throws Exception
	{
		signIn(1);
		launch();
		scan(sheet(1, CODE, marks(60), 4));
		activity.findViewById(R.id.saveSheetButton).performClick();
		// The second launch builds a new activity that reads the sheets back from preferences, so
		// the answers seen there were stored; test 2 then starts with no rows.
		launch();
		assertEquals(expected(marks(60)), adapter().getTestUpload(0).getAnswers());
		signIn(2);
		launch();
		assertEquals(0, adapter().getItemCount());
	}
	
	@Test
	public void editingAnAnswerChangesThatQuestionAndIsSavedOnLeaving() throws Exception
	{
		signIn(1);
		// Seeded answers are (q + 1) % 5: question 0 is 1 and question 1 is 2.
		launch(sheet(participant(CODE), 60, 1));
		row(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditTestUpload edit = (EditTestUpload) activity.getSupportFragmentManager().getFragments().get(0);
		AutoCompleteTextView answer = edit.getView().findViewById(R.id.answerNumber);
		// Picks dropdown position 4, expected to store answer 4 on question 0 while question 1
		// keeps its 2.
		answer.getOnItemClickListener().onItemClick(null, null, 4, 4);
		// The back press is what saves the edit; the following launch reloads it from storage.
		activity.getOnBackPressedDispatcher().onBackPressed();
		launch();
		assertEquals(4, (int) adapter().getTestUpload(0).getAnswers().get(0));
		assertEquals(2, (int) adapter().getTestUpload(0).getAnswers().get(1));
	}
	
	@Test
	public void editDialogShownWhenThePageIsRecreatedIsClosed() throws Exception
	{
		signIn(1);
		launch(sheet(participant(CODE), 60, 1));
		row(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		recreate(controller, EditTestUpload.class);
	}
	
	/** Opened with no selected test (the app ended and restored): the page opens and closes without a crash. */
	@Test
	public void pageWithoutSelectedTestOpensAndCloses() throws Exception
	{
		signIn(1);
		Utility.selectedTest = null;
		launch();
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void swipeRightDeletesTheSheetAfterYes() throws Exception
	{
		signIn(1);
		launch(sheet(participant(CODE), 60, 1), sheet(participant("1200000002"), 60, 2));
		RecyclerView.ViewHolder removed = row(0);
		// Calls the touch helper's onSwiped directly instead of making a gesture; the row goes
		// only after yes.
		new TestUploadsRecyclerViewTouchHelper(adapter(), activity.getResources()).onSwiped(removed, ItemTouchHelper.RIGHT);
		yes();
		// a tap on the removed row, which has no position any more, does nothing
		removed.itemView.performClick();
		assertEquals(1, adapter().getItemCount());
		assertEquals("1200000002", adapter().getTestUpload(0).getParticipant().getCode());
	}
	
	@Test
	public void csvExportWritesOneRowPerSheetToDownloads() throws Exception
	{
		signIn(1);
		launch(sheet(participant(CODE), 60, 1));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The export's insert into Downloads is expected at id 1, so this stream receives what it
		// writes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
		activity.findViewById(R.id.saveIcon).performClick();
		yes();
		ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Utility.selectedTest.getName() + ".csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		String[] lines = file.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(2, lines.length);
		// A header plus one row for the single sheet; the header's question columns end at 60 with
		// a trailing comma.
		assertTrue(lines[0].endsWith(",59,60,"));
		// The row holds code, full name and grade, then the answers (q + 1) % 5, giving
		// 1,2,3,4,0,1 for questions 0 to 5.
		assertTrue(lines[1].startsWith(CODE + "," + participant(CODE).getFullName() + "," + participant(CODE).getGrade() + ",1,2,3,4,0,1,"));
	}
}
