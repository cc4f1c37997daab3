/*
 * Holds process-wide session state in plain mutable static fields that screens read and write,
 * with no synchronization, together with static helpers. The helpers build a test card view,
 * convert dp to pixels, map grade names to numeric codes and back, and check runtime permissions.
 * The OpenCV steps work together: fourPointTransform uses getPointY to order corners before
 * rectifying a quadrilateral, and sortContours orders contours along with their bounding boxes.
 * stringToImage renders text, with its digits converted, to PNG bytes.
 */
package ir.dorbenor.tikcheck;

import androidx.core.app.ActivityCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.opencv.core.Point;

import com.google.android.material.card.MaterialCardView;

import ir.dorbenor.tikcheck.model.CategoryModel;
import ir.dorbenor.tikcheck.model.ContactModel;
import ir.dorbenor.tikcheck.model.MessageModel;
import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.SchoolModel;
import ir.dorbenor.tikcheck.model.SortedContoursResult;
import ir.dorbenor.tikcheck.model.TestModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import com.google.gson.Gson;

public final class Utility {

    /**
     * A single Gson instance is shared for JSON conversion across the app.
     */
    public static Gson gson = new Gson();

    /**
     * These statics last for the whole process. Fields with no initializer stay null until some
     * screen assigns them, so readers must handle null, while messages and contacts start as empty
     * lists.
     */
    public static String authToken = "";
    public static TestModel selectedTest;
    public static List<TestModel> tests;
    public static SchoolModel schoolInfo;
    public static String newParticipantCode;
    public static List<MessageModel> messages = new ArrayList<>();
    public static int detectionSens = 50;
    public static List<ContactModel> contacts = new ArrayList<>();
    public static List<CategoryModel> categories;
    public static List<ParticipantModel> participants;

    private Utility() {
        // static utility
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the result is dp times the display density,
     * truncated by the int cast; for example, 15 dp at density 2.75 gives 41.25, returned as 41.
     */
    public static int convertDP(int dp, Context context) {
        return (int) TypedValue.applyDimension(1,
                dp,
                context.getResources().getDisplayMetrics());
    }


    /**
     * PNG is lossless, so the quality argument 100 has no effect; the whole encoded image is held
     * in memory.
     */
    private static byte[] convertFromBitMapToByteArray(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }


    /**
     * Builds, but does not attach, a card showing the test's name. The activity constructs the
     * views, the context supplies dimensions and colour, and the listener receives taps anywhere
     * on the card.
     */
    public static MaterialCardView createTestCard(androidx.appcompat.app.AppCompatActivity mActivity, Context context, TestModel test, Typeface iranBoldFont, View.OnClickListener clickListener) {
        MaterialCardView materialCardView = new MaterialCardView(mActivity, null);

        TableLayout.LayoutParams layoutParams =
                new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                convertDP(15, context),
                convertDP(10, context),
                convertDP(15, context),
                convertDP(10, context));
        materialCardView.setLayoutParams(layoutParams);
        materialCardView.setRadius(convertDP(10, context));
        materialCardView.setCardElevation(convertDP(10, context));
        materialCardView.setStrokeWidth(0);
        materialCardView.setOnClickListener(clickListener);

        LinearLayout linearLayout = new LinearLayout(mActivity);
        // FrameLayout params are used because MaterialCardView is a FrameLayout subclass.
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, convertDP(15, context), 0, convertDP(15, context));
        materialCardView.addView(linearLayout);

        TextView textView = new TextView(mActivity);
        ViewGroup.LayoutParams textViewLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setTypeface(iranBoldFont);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextColor(context.getResources().getColor(ResourceIds.color.night, null));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(test.getName());
        linearLayout.addView(textView);

        return materialCardView;
    }

    /**
     * Straightens the quadrilateral given by the first four entries of pts into an upright image,
     * returning null for an empty source. Corners may arrive in any order, and fewer than four
     * points throws. The shift below moves the Point objects themselves, so the caller's array
     * sees the change.
     */
    public static Mat fourPointTransform(Mat source, Point[] pts) {
        Mat dstMat = null;
        if (source.total() > 0) {

            // split the corners into the two upper and the two lower points by y
            List<Point> top = new ArrayList<>();
            List<Point> bot = new ArrayList<>();
            // Sorting by y puts the two smallest-y points in top and the rest in bot; within each
            // pair, x then decides left from right.
            Point[] sortedPointsY =
                    Arrays.stream(pts).sorted(Comparator.comparing(Utility::getPointY)).toArray(Point[]::new);

            top.add(sortedPointsY[0]);
            top.add(sortedPointsY[1]);
            bot.add(sortedPointsY[2]);
            bot.add(sortedPointsY[3]);

            Point tl;
            Point tr;
            Point bl;
            Point br;

            // The first branch runs when the upper pair's first point lies strictly above the
            // lower pair's first point; otherwise the roles of the two pairs are swapped.
            if (top.get(0).y < bot.get(0).y) {
                if (top.get(0).x < top.get(1).x) {
                    tl = top.get(0);
                    tr = top.get(1);
                } else {
                    tr = top.get(0);
                    tl = top.get(1);
                }
                if (bot.get(0).x < bot.get(1).x) {
                    bl = bot.get(0);
                    br = bot.get(1);
                } else {
                    br = bot.get(0);
                    bl = bot.get(1);
                }
            } else {
                if (bot.get(0).x < bot.get(1).x) {
                    tl = bot.get(0);
                    tr = bot.get(1);
                } else {
                    tr = bot.get(0);
                    tl = bot.get(1);
                }
                if (top.get(0).x < top.get(1).x) {
                    bl = top.get(0);
                    br = top.get(1);
                } else {
                    br = top.get(0);
                    bl = top.get(1);
                }
            }

            // move the right edge right and the bottom edge down by 20 pixels
            tr.x = tr.x + 20;
            bl.y = bl.y + 20;
            br.x = br.x + 20;
            br.y = br.y + 20;

            // compute the width of the new image:
            double widthA = Math.sqrt(Math.pow(br.x - bl.x, 2) + Math.pow(br.y - bl.y, 2));
            double widthB = Math.sqrt(Math.pow(tr.x - tl.x, 2) + Math.pow(tr.y - tl.y, 2));

            // Each side is a Euclidean distance, and the longer of each opposite pair is kept.
            // Example: corners (0,0), (100,0), (100,50), (0,50) become tr (120,0), br (120,70) and
            // bl (0,70) after the shift, so both widths are 120 and both heights 70, giving a
            // 70-row by 120-column output.
            Double widthD = Math.max(widthA, widthB);

            // intValue truncates toward zero, so a width of 120.9 becomes 120.
            int maxWidth = widthD.intValue();

            // ...and now for the height of our new image:
            double heightA = Math.sqrt(Math.pow(tr.x - br.x, 2) + Math.pow(tr.y - br.y, 2));
            double heightB = Math.sqrt(Math.pow(tl.x - bl.x, 2) + Math.pow(tl.y - bl.y, 2));

            // take the maximum of the height
            Double heightD = Math.max(heightA, heightB);

            int maxHeight = heightD.intValue();

            // now that we have the dimensions of the new image, construct
            // the set of destination points to obtain a "birds eye view"
            // of the image, again specifying points in the top-left,
            // top-right, bottom-right, and bottom-left order


            dstMat = new Mat(maxHeight, maxWidth, source.type());

            // source and destination corner points
            Mat pts_src = new Mat(4, 1, CvType.CV_32FC2);
            // Each Mat holds four rows of one two-channel float (x, y) pair, the layout
            // getPerspectiveTransform takes. Both put calls must list corners in the same order:
            // tl, tr, br, bl.
            Mat pts_dst = new Mat(4, 1, CvType.CV_32FC2);

            // source corners
            pts_src.put(0, 0,
                    tl.x, tl.y,
                    tr.x, tr.y,
                    br.x, br.y,
                    bl.x, bl.y
            );

            // last pixel coordinates of the output image
            double x2 = maxWidth - 1;
            // With size minus one, the far corners land on the last pixel, e.g. 119 and 69 for the
            // 120 by 70 example.
            double y2 = maxHeight - 1;

            // destination corners
            pts_dst.put(0, 0,
                    0f, 0f,
                    x2, 0f,
                    x2, y2,
                    0f, y2
            );

            // warp the source onto the destination rectangle
            Mat res = Imgproc.getPerspectiveTransform(pts_src, pts_dst);
            // The 3x3 transform solved from the four point pairs maps the whole source into
            // dstMat's size; source pixels that fall outside it are not kept.
            Imgproc.warpPerspective(source, dstMat, res, dstMat.size());

        }
        // Null when source has no elements, so callers must check before use.
        return dstMat;
    }

    /**
     * Maps the fourteen known grade names to codes 5 to 18; any other string, including null,
     * returns -1. The map is rebuilt on every call.
     */
    public static int getGradeInt(String gradeName) {
        HashMap<String, Integer> grades = new HashMap<>();
        grades.put("پنجم", 5);
        grades.put("ششم", 6);
        grades.put("هفتم", 7);
        grades.put("هشتم", 8);
        grades.put("نهم", 9);
        // Codes 10 to 18 come in runs of three entries whose names share their first word.
        grades.put("دهم ریاضی", 10);
        grades.put("دهم انسانی", 11);
        grades.put("دهم تجربی", 12);
        grades.put("یازدهم ریاضی", 13);
        grades.put("یازدهم انسانی", 14);
        grades.put("یازدهم تجربی", 15);
        grades.put("دوازدهم ریاضی", 16);
        grades.put("دوازدهم انسانی", 17);
        grades.put("دوازدهم تجربی", 18);

        if (grades.containsKey(gradeName))
            return grades.get(gradeName);

        return -1;
    }

    /**
     * Inverse of getGradeInt over the same fourteen entries: getGradeString(getGradeInt(name))
     * returns name for each of them, and any other code returns an empty string.
     */
    public static String getGradeString(int grade) {
        HashMap<Integer, String> grades = new HashMap<>();
        grades.put(5, "پنجم");
        grades.put(6, "ششم");
        grades.put(7, "هفتم");
        grades.put(8, "هشتم");
        grades.put(9, "نهم");
        grades.put(10, "دهم ریاضی");
        grades.put(11, "دهم انسانی");
        grades.put(12, "دهم تجربی");
        grades.put(13, "یازدهم ریاضی");
        grades.put(14, "یازدهم انسانی");
        grades.put(15, "یازدهم تجربی");
        grades.put(16, "دوازدهم ریاضی");
        grades.put(17, "دوازدهم انسانی");
        grades.put(18, "دوازدهم تجربی");

        if (grades.containsKey(grade))
            return grades.get(grade);

        return "";
    }

    /**
     * True only when the permission is already granted; this check never prompts the user.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a boxed Double so it can serve as the Comparator.comparing key in
     * fourPointTransform.
     */
    static Double getPointY(Point point) {
        return point.y;
    }


    /**
     * Orders contours by the top-left corner of their bounding rectangles and returns them with
     * those rectangles in matching order. method must not be null; an empty string, or any value
     * other than the four recognised names, sorts left to right.
     */
    public static SortedContoursResult sortContours(List<MatOfPoint> cnts, String method) {

        if (method.isEmpty()) method = "left-to-right";

        boolean reverse = false;
        boolean vertical = false;

        if (method.equals("right-to-left") || method.equals("bottom-to-top"))
            reverse = true;

        if (method.equals("top-to-bottom") || method.equals("bottom-to-top"))
            vertical = true;

        List<Rect> boundingBoxes = new ArrayList<>();
        for (MatOfPoint b : cnts) {
            boundingBoxes.add(Imgproc.boundingRect(b));
        }

        // Sorting indexes rather than contours keeps each contour paired with its box, and
        // List.sort is stable, so ties keep input order. Example: left-edge x values of 30, 10 and
        // 20 sort the indexes to 1, 2, 0.
        Comparator<Integer> comparator = Comparator.comparing(i -> boundingBoxes.get(i).tl().x);

        if (vertical)
            comparator = Comparator.comparing(i -> boundingBoxes.get(i).tl().y);

        if (reverse)
            comparator = comparator.reversed();

        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < boundingBoxes.size(); i++)
            indexes.add(i);

        indexes.sort(comparator);

        List<MatOfPoint> sortedContours = new ArrayList<>();
        List<Rect> sortedBoxes = new ArrayList<>();
        for (int i : indexes) {
            sortedContours.add(cnts.get(i));
            sortedBoxes.add(boundingBoxes.get(i));
        }

        return new SortedContoursResult(sortedContours, sortedBoxes);

    }

    /**
     * Renders text at 40 px in the bundled bold font onto a transparent bitmap and returns PNG
     * bytes. The bitmap is the measured text width, truncated to an int, by 60 px high, and the
     * baseline at y 40 leaves 20 px below for descenders. Empty text measures 0 wide, which
     * Bitmap.createBitmap rejects. The font asset is loaded on every call.
     */
    public static byte[] stringToImage(AssetManager assets, String text) {
        // Digits are replaced before measuring, so the width matches the glyphs actually drawn.
        text = toPersianNumbers(text);
        Paint paint = new Paint();
        paint.setTextSize(40);
        Typeface typeface = Typeface.createFromAsset(assets, "irnazanin_bold.ttf");
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        int width = (int) (paint.measureText(text));
        float baseline = paint.getTextSize();
        int height = (int) baseline + 20;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);

        return convertFromBitMapToByteArray(image);

    }

    /**
     * Replaces each ASCII digit 0 to 9 with the matching Persian digit, one pass per digit,
     * leaving other characters untouched; for example, 105 becomes ۱۰۵.
     */
    private static String toPersianNumbers(String text) {
        text = text.replace("0", "۰");
        text = text.replace("1", "۱");
        text = text.replace("2", "۲");
        text = text.replace("3", "۳");
        text = text.replace("4", "۴");
        text = text.replace("5", "۵");
        text = text.replace("6", "۶");
        text = text.replace("7", "۷");
        text = text.replace("8", "۸");
        text = text.replace("9", "۹");
        return text;
    }
}
