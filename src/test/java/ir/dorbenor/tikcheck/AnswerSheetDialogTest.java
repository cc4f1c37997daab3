package ir.dorbenor.tikcheck;

import android.Manifest;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answer-sheet PDFs, one page per chosen participant, stamped and with the code's bubbles filled. */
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
	 * digit of each fill's row, fills ordered by position left to right), then "left,bottom,width" of each stamp's box
	 * on the page. The boxes ({left, bottom, right, top}) are added to boxes.
	 */
	private static List<String> drawn(PDPage page, double[] rows, List<float[]> boxes) throws Exception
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
				{
					// The image's unit square under the matrix: its edges (a, b) and (c, d) from (e, f).
					float a = operands.get(0), b = operands.get(1), c = operands.get(2), d = operands.get(3);
					float[] box = {operands.get(4) + Math.min(0, a) + Math.min(0, c), operands.get(5) + Math.min(0, b) + Math.min(0, d),
							operands.get(4) + Math.max(0, a) + Math.max(0, c), operands.get(5) + Math.max(0, b) + Math.max(0, d)};
					boxes.add(box);
					stamps.add(Math.round(box[0]) + "," + Math.round(box[1]) + "," + Math.round(box[2] - box[0]));
				}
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
	
	/**
	 * Each stamp is turned a quarter (its text runs up the page, so its box is taller than wide), lies on the page,
	 * clear of the other stamps and of everything the template prints: the template is blank where it lands.
	 */
	private static void assertClear(List<float[]> boxes, String template) throws Exception
	{
		BufferedImage blank = render(RuntimeEnvironment.getApplication().getAssets().open(template), 0);
		double k = DPI / 72;
		for (int i = 0; i < boxes.size(); i++)
		{
			float[] box = boxes.get(i);
			assertTrue(box[3] - box[1] > box[2] - box[0]);
			assertTrue(box[0] >= 0 && box[1] >= 0 && box[2] * k <= blank.getWidth() && box[3] * k <= blank.getHeight());
			for (float[] other : boxes.subList(0, i))
				assertTrue(box[2] <= other[0] || other[2] <= box[0] || box[3] <= other[1] || other[3] <= box[1]);
			for (int x = (int) (box[0] * k); x < box[2] * k; x++)
				for (int y = (int) (blank.getHeight() - box[3] * k); y < blank.getHeight() - box[1] * k; y++)
					assertEquals(0xFFFFFF, blank.getRGB(x, y) & 0xFFFFFF);
		}
	}
	
	@Test
	public void sixtyQuestionSheetsForAllCategories() throws Exception
	{
		PDDocument pdf = make(0, 0, "آزمون ریاضی.pdf");
		assertEquals(4, pdf.getNumberOfPages());
		for (int i = 0; i < 4; i++)
		{
			List<float[]> boxes = new ArrayList<>();
			assertEquals(Arrays.asList("120000000" + (i + 1), "68,57,15", "89,57,14", "110,57,15", "135,57,12", "156,57,12", "177,57,20"),
					drawn(pdf.getPage(i), CODE_Y[0], boxes));
			assertClear(boxes, "OMR_Sheet_60.pdf");
		}
	}
	
	@Test
	public void twoHundredQuestionSheetsForOneCategory() throws Exception
	{
		// A granted write permission (older Android) must not stop the export either.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Category position 2: the "all" entry is inserted first, so this is the second seeded category (participants 3, 4).
		PDDocument pdf = make(1, 2, "آزمون جامع.pdf");
		assertEquals(2, pdf.getNumberOfPages());
		for (int i = 0; i < 2; i++)
		{
			List<float[]> boxes = new ArrayList<>();
			assertEquals(Arrays.asList("120000000" + (i + 3), "53,60,15", "74,60,15", "116,60,15", "95,60,15", "137,60,15", "158,60,20"),
					drawn(pdf.getPage(i), CODE_Y[1], boxes));
			assertClear(boxes, "OMR_Sheet_200.pdf");
		}
	}
	
	@Test
	public void aMadeSheetScansBackToItsParticipantAndAnswers() throws Exception
	{
		make(1, 0, "آزمون جامع.pdf").close();
		signIn(2);
		launch();
		int[] marks = marks(200);
		scan(mark(render(new ByteArrayInputStream(file.toByteArray()), 2), 2, null, marks, 4));
		assertEquals("1200000003", ((TextView) activity.findViewById(R.id.participantCodeInput)).getText().toString());
		activity.findViewById(R.id.saveSheetButton).performClick();
		assertEquals(expected(marks), adapter().getTestUpload(0).getAnswers());
	}
}
