package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.widget.ProgressBar;

import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.TestUploadModel;
import ir.dorbenor.tikcheck.stub.BackendStub;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The kept sheets are uploaded to the server in batches of ten. */
@RunWith(RobolectricTestRunner.class)
public class ScanUploadTest extends ScanBaseTest
{
	/** Signs in with 9 more grade-10 participants, so that test 1 has 12 who may take it, and keeps their sheets. */
	private List<TestUploadModel> twelveSheets()
	{
		signIn(1);
		ApiService api = ApiHelper.getApiService();
		for (int i = 0; i < 9; i++)
			api.addParticipant(Utility.authToken, "P" + i, "دهم ریاضی", "", 1).blockingGet();
		// Signs in again so that Utility.participants is reloaded with the nine participants just
		// added.
		signIn(1);
		List<TestUploadModel> sheets = new ArrayList<>();
		for (ParticipantModel p : Utility.participants)
			if (!p.getCode().equals("1200000004"))
				sheets.add(sheet(p, 60, sheets.size()));
		return sheets;
	}
	
	private Dialog send(List<TestUploadModel> sheets)
	{
		launch(sheets.toArray(new TestUploadModel[0]));
		activity.findViewById(R.id.sendAnswerSheetsButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.alertDialog_yesButton).performClick();
		return dialog;
	}
	
	@Test
	public void allSheetsReachTheServerInTwoBatches()
	{
		List<TestUploadModel> sheets = twelveSheets();
		assertEquals(12, sheets.size());
		Dialog dialog = send(sheets);
		waitFor(() -> !dialog.isShowing());
		// Progress goes up by ten per batch: 20 here after two batches, and 10 in the rejected
		// case after one.
		assertEquals(20, ((ProgressBar) dialog.findViewById(R.id.alertDialog_loadingProgressBar)).getProgress());
		// UPLOADS is keyed by test id and then by participant id, which gives that participant's
		// stored answer array.
		Map<Integer, int[]> stored = BackendStub.UPLOADS.get(1);
		assertEquals(12, stored.size());
		for (TestUploadModel sheet : sheets)
			for (int q = 0; q < 60; q++)
				assertEquals((int) sheet.getAnswers().get(q), stored.get(sheet.getParticipant().getId())[q]);
	}
	
	@Test
	public void rejectedSecondBatchKeepsTheFirstAndShowsTheServerError()
	{
		List<TestUploadModel> sheets = new ArrayList<>(twelveSheets().subList(0, 10));
		// This eleventh sheet, for the participant that twelveSheets leaves out, falls into the
		// second batch.
		sheets.add(sheet(participant("1200000004"), 60, 0));
		Dialog dialog = send(sheets);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(104)"));
		assertTrue(dialog.isShowing());
		assertEquals(10, ((ProgressBar) dialog.findViewById(R.id.alertDialog_loadingProgressBar)).getProgress());
		assertFalse(BackendStub.UPLOADS.get(1).containsKey(participant("1200000004").getId()));
		assertEquals(10, BackendStub.UPLOADS.get(1).size());
	}
}
