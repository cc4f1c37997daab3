package ir.dorbenor.tikcheck;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.dorbenor.tikcheck.adapter.TestUploadsAdapter;
import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.TestUploadModel;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in against the backend stand-in, opens the scan page of a seeded test and plays the camera: under Robolectric
 * no frame ever arrives, so the test hands the activity a drawn image of a filled sheet. Native graphics (for every
 * test that loads OpenCV, whose library one sandbox alone can load), so that text drawn into bitmaps is real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScanBaseTest extends BackendTest
{
	static final String CODE = "1200000001";
	TestUploadActivity activity;
	ActivityController<TestUploadActivity> controller;
	
	/** Sign-in state as LoginActivity leaves it (token, participants) and the seeded test testId (1: 60 questions, 2: 200). */
	static void signIn(int testId)
	{
		ApiService api = ApiHelper.getApiService();
		Utility.authToken = api.login("YOUR_APP_SECRET", "school1234").blockingGet().body().getToken();
		Utility.participants = api.getParticipants(Utility.authToken).blockingGet().body().getParticipants();
		Utility.selectedTest = api.getTests(Utility.authToken).blockingGet().body().getTests().stream()
				.filter(t -> t.getId() == testId).findFirst().get();
		Utility.detectionSens = 54;
	}
	
	/** Opens the scan page of the selected test, with these sheets kept on the device. */
	TestUploadActivity launch(TestUploadModel... stored)
	{
		Context context = RuntimeEnvironment.getApplication();
		if (stored.length > 0)
			context.getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE).edit()
					.putString("sheets_of_answer_" + Utility.selectedTest.getId(), new Gson().toJson(List.of(stored))).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(TestUploadActivity.class).setup();
		return activity = controller.get();
	}
	
	TestUploadsAdapter adapter()
	{
		return (TestUploadsAdapter) ((RecyclerView) activity.findViewById(R.id.testUploadsRecyclerView)).getAdapter();
	}
	
	static ParticipantModel participant(String code)
	{
		return Utility.participants.stream().filter(p -> p.getCode().equals(code)).findFirst().get();
	}
	
	static TestUploadModel sheet(ParticipantModel participant, int questions, int firstAnswer)
	{
		TestUploadModel sheet = new TestUploadModel();
		sheet.setParticipant(participant);
		HashMap<Integer, Integer> answers = new HashMap<>();
		for (int q = 0; q < questions; q++)
			answers.put(q, (q + firstAnswer) % 5);
		sheet.setAnswers(answers);
		return sheet;
	}
	
	/** Starts a scan, gives the frame to the camera listener and lets the worker thread and the UI finish. */
	void scan(Mat frame)
	{
		activity.findViewById(R.id.newScanFabButton).performClick();
		activity.onCameraViewStarted(frame.cols(), frame.rows());
		activity.onCameraFrame(frame);
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals("ImageProcessingThread"))
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// Where the app's templates (assets OMR_Sheet_60/200.pdf) print them, in PDF points: code bubble columns and rows,
	// and per sheet {first option x, question column step, option step, first row y, row step, questions per column,
	// mark half-width, half-height, TR marker left, bottom}.
	static final double[][] CODE_X = {{59, 77, 95, 113, 131, 149, 167, 185, 203, 221},
			{62, 83.5, 104.5, 125.5, 146.5, 167.5, 188.5, 209.5, 230.5, 252}};
	static final double[][] CODE_Y = {{511.5, 499, 487, 475, 463, 450.5, 438.5, 426.5, 414.5, 402.5},
			{762, 748, 734, 720, 705.5, 691, 677, 663, 649, 635}};
	static final double[][] ANSWERS = {{93, 99.2, 18, 378.1, 11.1158, 20, 7, 4.3, 384, 520},
			{37.1, 104.2, 19, 610.25, 9.3205, 40, 8, 3.15, 532, 770}};
	static final float DPI = 150;
	
	/** Fills an ellipse centred on (x, y) in PDF points on the rendered page. */
	static void fill(BufferedImage page, Graphics2D g, double x, double y, double rx, double ry)
	{
		double k = DPI / 72;
		g.fill(new Ellipse2D.Double((x - rx) * k, page.getHeight() - (y + ry) * k, 2 * rx * k, 2 * ry * k));
	}
	
	/**
	 * The template of the sheet type rendered as the camera's RGBA frame, with the code filled in and the marks made:
	 * marks[q] option 1..4, 0 blank, 10 * a + b two marks (a and b), -o a light mark on o. With markers below 4 the TR
	 * marker is painted over.
	 */
	static Mat sheet(int type, String code, int[] marks, int markers) throws IOException
	{
		return mark(render(RuntimeEnvironment.getApplication().getAssets().open(type == 1 ? "OMR_Sheet_60.pdf" : "OMR_Sheet_200.pdf"), 0), type, code, marks, markers);
	}
	
	/** As sheet, on a rendered page of the sheet type; a null code leaves the code bubbles as the page has them. */
	static Mat mark(BufferedImage page, int type, String code, int[] marks, int markers)
	{
		double[] l = ANSWERS[type - 1];
		Graphics2D g = page.createGraphics();
		g.setColor(Color.BLACK);
		for (int c = 0; code != null && c < 10; c++)
			fill(page, g, CODE_X[type - 1][c], CODE_Y[type - 1][code.charAt(c) - '0'], 6, 4);
		for (int q = 0; q < marks.length; q++)
			for (int o = 1; o <= 4; o++)
			{
				int m = marks[q];
				double size = m == o || m > 9 && (m / 10 == o || m % 10 == o) ? 1 : m == -o ? 0.45 : 0;
				fill(page, g, l[0] + q / (int) l[5] * l[1] + (o - 1) * l[2], l[3] - q % (int) l[5] * l[4], l[6] * size, l[7] * size);
			}
		g.setColor(Color.WHITE);
		if (markers < 4)
			fill(page, g, l[8] + 15, l[9] + 15, 25, 25);
		return frame(page);
	}
	
	/** A page of a PDF as the camera would see it, square on (rendered at DPI). */
	static BufferedImage render(InputStream pdf, int page) throws IOException
	{
		try (PDDocument document = PDDocument.load(pdf))
		{
			return new PDFRenderer(document).renderImageWithDPI(page, DPI, ImageType.RGB);
		}
	}
	
	/** The image as the RGBA Mat a JavaCameraView hands to its listener. */
	static Mat frame(BufferedImage page)
	{
		int w = page.getWidth(), h = page.getHeight();
		int[] rgb = page.getRGB(0, 0, w, h, null, 0, w);
		byte[] rgba = new byte[rgb.length * 4];
		for (int i = 0; i < rgb.length; i++)
			for (int b = 0; b < 4; b++)
				rgba[4 * i + b] = (byte) (b == 3 ? 255 : rgb[i] >> (16 - 8 * b));
		Mat frame = new Mat(h, w, CvType.CV_8UC4);
		frame.put(0, 0, rgba);
		return frame;
	}
	
	/** What the scanner must read from marks: the single marks, 0 for blank, double and light marks. */
	static HashMap<Integer, Integer> expected(int[] marks)
	{
		HashMap<Integer, Integer> answers = new HashMap<>();
		for (int q = 0; q < marks.length; q++)
			answers.put(q, marks[q] > 0 && marks[q] < 5 ? marks[q] : 0);
		return answers;
	}
	
	static int[] marks(int questions)
	{
		int[] marks = new int[questions];
		for (int q = 0; q < questions; q++)
			marks[q] = (q * 7) % 5;
		marks[1] = 12;
		marks[2] = 34;
		return marks;
	}
}
