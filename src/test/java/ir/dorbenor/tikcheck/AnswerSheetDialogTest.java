package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import ir.dorbenor.tikcheck.model.API_LoginModel;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: answer-sheet PDFs, one page per chosen participant, stamped and with the code's bubbles filled. */
@RunWith(RobolectricTestRunner.class)
public class AnswerSheetDialogTest extends ScanBaseTest
{
	private final ByteArrayOutputStream file = new ByteArrayOutputStream();
	
	/** Signs in, opens the dialog from the tests page, picks the test and the category and makes the sheets. */
	private PDDocument make(int test, int category, String fileName) throws Exception
	{
		ApiService api = ApiHelper.getApiService();
		API_LoginModel login = api.login("YOUR_APP_SECRET", "school1234").blockingGet().body();
		Utility.authToken = login.getToken();
		Utility.schoolInfo = login.getSchool();
		Utility.categories = api.getCategories(Utility.authToken).blockingGet().body().getCategories();
		Utility.participants = api.getParticipants(Utility.authToken).blockingGet().body().getParticipants();
		Utility.tests = null;
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
		TestsActivity activity = Robolectric.buildActivity(TestsActivity.class).setup().get();
		waitFor(() -> Utility.tests != null);
		activity.findViewById(R.id.answerSheetFabButton).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ANSWER_SHEET_DIALOG")).getDialog();
		for (int[] pick : new int[][] {{R.id.testNameInput, test}, {R.id.participantCategoryInput, category}})
		{
			AutoCompleteTextView input = dialog.findViewById(pick[0]);
			input.getOnItemClickListener().onItemClick(null, null, pick[1], pick[1]);
		}
		dialog.findViewById(R.id.createAnswerSheetsButton).performClick();
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals("ImageProcessingThread"))
				shadowOf(looper).idle();
		waitFor(() -> "پاسخ‌برگ‌ها با موفقیت ایجاد شدند.".equals(ShadowToast.getTextOfLatestToast()));
		ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(fileName, saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(Environment.DIRECTORY_DOWNLOADS, saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		return PDDocument.load(file.toByteArray());
	}
	
	/**
	 * Reads what the dialog drew on a page (its last content stream): first the code its filled bubbles spell (the
	 * digit of each fill's row, fills ordered by position left to right), then "left,bottom,height" of each stamp.
	 */
	private static List<String> drawn(PDPage page, double[] rows) throws Exception
	{
		Iterator<PDStream> streams = page.getContentStreams();
		PDStream last = null;
		while (streams.hasNext())
			last = streams.next();
		PDFStreamParser parser = new PDFStreamParser(last.toByteArray());
		parser.parse();
		List<float[]> fills = new ArrayList<>();
		List<String> stamps = new ArrayList<>();
		List<Float> operands = new ArrayList<>();
		for (Object token : parser.getTokens())
		{
			if (token instanceof COSNumber)
				operands.add(((COSNumber) token).floatValue());
			else if (token instanceof Operator)
			{
				String op = ((Operator) token).getName();
				if (op.equals("cm"))
					stamps.add(Math.round(operands.get(4)) + "," + Math.round(operands.get(5)) + "," + Math.round(operands.get(3)));
				if (op.equals("m"))
					fills.add(new float[] {operands.get(0), operands.get(1)});
				operands.clear();
			}
		}
		fills.sort((a, b) -> Float.compare(a[0], b[0]));
		StringBuilder code = new StringBuilder();
		for (float[] fill : fills)
			for (int digit = 0; digit < 10; digit++)
				if (Math.abs(rows[digit] - fill[1]) < 0.01)
					code.append(digit);
		stamps.add(0, code.toString());
		return stamps;
	}
	
	@Test
	public void sixtyQuestionSheetsForAllCategories() throws Exception
	{
		PDDocument pdf = make(0, 0, "آزمون ریاضی.pdf");
		assertEquals(4, pdf.getNumberOfPages());
		for (int i = 0; i < 4; i++)
			assertEquals(Arrays.asList("120000000" + (i + 1), "68,57,15", "89,57,14", "110,57,15", "135,57,12", "124,127,12", "110,520,20"),
					drawn(pdf.getPage(i), CODE_Y[0]));
	}
	
	@Test
	public void twoHundredQuestionSheetsForOneCategory() throws Exception
	{
		// Category position 2: the "all" entry is inserted first, so this is the second seeded category (participants 3, 4).
		PDDocument pdf = make(1, 2, "آزمون جامع.pdf");
		assertEquals(2, pdf.getNumberOfPages());
		for (int i = 0; i < 2; i++)
			assertEquals(Arrays.asList("120000000" + (i + 3), "53,60,15", "74,60,15", "59,217,15", "85,60,15", "70,217,15", "130,776,20"),
					drawn(pdf.getPage(i), CODE_Y[1]));
	}
	
	@Test
	public void aMadeSheetScansBackToItsParticipant() throws Exception
	{
		make(1, 0, "آزمون جامع.pdf").close();
		signIn(2);
		launch();
		scan(frame(render(new ByteArrayInputStream(file.toByteArray()), 1)));
		assertEquals("1200000002", ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
	}
}
