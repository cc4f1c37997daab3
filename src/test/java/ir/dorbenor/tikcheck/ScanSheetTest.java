/*
 * Drives the scan page from start to finish: each test signs in for a seeded test, launches
 * TestUploadActivity and passes a rendered, marked sheet through scan. It then checks the preview,
 * the code field and what the save button puts in the adapter. scanAndConfirm bundles that
 * sequence and returns the sheet at adapter position 0, where the saved sheet appears. signIn
 * precedes launch in every test, so the page opens with the token, participants and selected test
 * already set.
 */
package ir.dorbenor.tikcheck;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.dorbenor.tikcheck.model.TestUploadModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Scanning a filled 60- and 200-question sheet, confirming the participant; frames that must be dropped. */
@RunWith(RobolectricTestRunner.class)
public class ScanSheetTest extends ScanBaseTest
{
	/** Scans, checks the preview and the code shown, confirms, and returns what was kept. */
	private TestUploadModel scanAndConfirm(int type, String code, int[] marks) throws Exception
	{
		// Four markers keeps the top-right marker, so this is a frame the reader should accept.
		scan(sheet(type, code, marks, 4));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sheetFrameLayout).getVisibility());
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.sheetPreviewImageView)).getDrawable();
		assertEquals(2040, preview.getBitmap().getHeight());
		assertEquals(code, ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
		activity.findViewById(R.id.saveSheetButton).performClick();
		assertEquals(code, adapter().getTestUpload(0).getParticipant().getCode());
		return adapter().getTestUpload(0);
	}
	
	@Test
	public void sixtyQuestionSheetReadsCodeAndMarkedAnswers() throws Exception
	{
		signIn(1);
		launch();
		int[] marks = marks(60);
		// marks(60) puts double marks on question 1 (12) and question 2 (34), which expected maps
		// to 0 like blanks, while question 3 is 21 % 5 = 1.
		assertEquals(expected(marks), scanAndConfirm(1, CODE, marks).getAnswers());
	}
	
	@Test
	public void twoHundredQuestionSheetReadsCodeAndMarkedAnswers() throws Exception
	{
		signIn(2);
		launch();
		int[] marks = marks(200);
		assertEquals(expected(marks), scanAndConfirm(2, "1200000003", marks).getAnswers());
	}
	
	@Test
	public void lightMarkCountsOnlyWithALowerDetectionSensitivity() throws Exception
	{
		signIn(1);
		launch();
		int[] marks = marks(60);
		marks[3] = -3;
		// -3 is a light mark on option 3: at the sensitivity 54 that signIn sets it reads as
		// blank, and at 44 it counts as 3.
		assertEquals(0, (int) scanAndConfirm(1, CODE, marks).getAnswers().get(3));
		Utility.detectionSens = 44;
		assertEquals(3, (int) scanAndConfirm(1, CODE, marks).getAnswers().get(3));
		// Both confirmed scans carry the same participant code, so the second replaces the first
		// instead of adding a row.
		assertEquals(1, adapter().getItemCount());
	}
	
	@Test
	public void frameWithThreeMarkersIsDropped() throws Exception
	{
		signIn(1);
		launch();
		scan(sheet(1, CODE, marks(60), 3));
		// With the top-right marker painted over, nothing is read: no preview, no code, and saving
		// adds no row.
		assertEquals(View.GONE, activity.findViewById(R.id.sheetFrameLayout).getVisibility());
		assertEquals("", ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
		activity.findViewById(R.id.saveSheetButton).performClick();
		assertEquals(0, adapter().getItemCount());
	}
	
	@Test
	public void frameThatIsNotReadLeavesTheLastReadSheetToSave() throws Exception
	{
		signIn(1);
		launch();
		int[] marks = marks(60);
		scanAndConfirm(1, CODE, marks);
		// A frame that reaches the reader but is not read: its code is no participant's.
		scan(sheet(1, "1299999999", marks, 4));
		assertEquals(View.GONE, activity.findViewById(R.id.sheetFrameLayout).getVisibility());
		assertEquals(CODE, ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
		activity.findViewById(R.id.saveSheetButton).performClick();
		// Saving after the unread frame still leaves one row, holding the first read's answers.
		assertEquals(1, adapter().getItemCount());
		assertEquals(expected(marks), adapter().getTestUpload(0).getAnswers());
		int[] next = marks(60);
		next[0] = 4;
		assertEquals(expected(next), scanAndConfirm(1, "1200000002", next).getAnswers());
		assertEquals(2, adapter().getItemCount());
	}
	
	@Test
	public void sheetOfAParticipantOutsideTheTestsGradesIsNotKept() throws Exception
	{
		signIn(1);
		launch();
		scan(sheet(1, "1200000004", marks(60), 4));
		assertEquals("1200000004", ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
		activity.findViewById(R.id.saveSheetButton).performClick();
		assertEquals(0, adapter().getItemCount());
	}
}
