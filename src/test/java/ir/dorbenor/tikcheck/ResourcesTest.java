/*
 * Checks under Robolectric that the packaged resources match what the code expects. First, the ids
 * mirrored in ResourceIds must equal the ids linked into R. Next, each layout in LAYOUTS must
 * inflate and contain every listed id as a view of the listed type. Finally, the named drawables,
 * font, animations, dimension and asset font must load. Layout names are resolved through
 * ResourceIds and view ids through R by reflection, so a renamed resource shows up as a reflection
 * exception rather than an assertion message. Each test builds its own activity only for its
 * context and inflater, and the tests share no state.
 */
package ir.dorbenor.tikcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The packaged resources: the pinned ids, and every layout with the views the code looks up, of the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Package prefixes joined to simple class names in LAYOUTS to form fully qualified names for
     * Class.forName; each ends with a dot, so W + "Button" gives android.widget.Button.
     */
    private static final String W = "android.widget.", M = "com.google.android.material.", X = "androidx.";
    // layout, then id=type of each view the code finds in it
    private static final String[][] LAYOUTS = {
            {"activity_login", "main=android.view.View", "login_signInButton=" + W + "Button", "login_signInProgressBar=" + W + "ProgressBar",
                    "login_passwordInput=" + W + "EditText", "login_rememberMeCheckbox=" + W + "CheckBox", "loginCurrentStatusTextView=" + W + "TextView"},
            {"activity_main", "main=android.view.View", "nav_view=" + M + "navigation.NavigationView", "main_menuIcon=" + W + "ImageView",
                    "main_scanTestButton=android.view.View", "main_getTestResultsButton=android.view.View",
                    "main_manageParticipantsButton=android.view.View", "main_userDisplayName=" + W + "TextView"},
            {"activity_participants", "main=android.view.View", "participants_tabLayout=" + M + "tabs.TabLayout",
                    "participants_tabContent=android.view.ViewGroup", "participants_returnIcon=" + W + "ImageView"},
            {"fragment_participants", "participantsRecyclerView=" + X + "recyclerview.widget.RecyclerView",
                    "addParticipantFabButton=" + M + "floatingactionbutton.FloatingActionButton",
                    "openParticipantsFileFabButton=" + M + "floatingactionbutton.FloatingActionButton"},
            {"fragment_participants_category", "participants_category_categoriesRecyclerView=" + X + "recyclerview.widget.RecyclerView",
                    "participants_category_addCategoryButton=" + W + "Button"},
            {"participants_layout", "participantName=" + W + "TextView", "participantCode=" + W + "TextView"},
            {"participants_category_layout", "categoryName=" + W + "TextView"},
            {"autocompleteview_option_layout", "t_text=" + W + "TextView"},
            {"error_alert_dialog_layout", "alertDialog_titleTextView=" + W + "TextView", "alertDialog_yesButton=" + W + "Button",
                    "alertDialog_noButton=" + W + "Button", "alertDialog_yesProgressBar=" + W + "ProgressBar",
                    "alertDialog_loadingProgressBar=" + W + "ProgressBar"},
            {"activity_tests", "main=android.view.View", "test_upload_testsScrollView=" + W + "ScrollView", "test_upload_testsTable=" + W + "TableLayout",
                    "test_upload_progressBarLayout=" + W + "LinearLayout", "test_upload_returnIcon=" + W + "ImageView",
                    "test_upload_paperDetectorCamera=org.opencv.android.JavaCameraView",
                    "answerSheetFabButton=" + M + "floatingactionbutton.FloatingActionButton"},
            {"activity_test_upload", "main=android.view.View", "returnIcon=" + W + "ImageView", "saveIcon=" + W + "ImageView",
                    "testUploadsRecyclerView=" + X + "recyclerview.widget.RecyclerView",
                    "newScanFabButton=" + M + "floatingactionbutton.FloatingActionButton",
                    "sendAnswerSheetsButton=" + M + "floatingactionbutton.FloatingActionButton",
                    "sheetDetectorCamera=org.opencv.android.JavaCameraView", "awdCwdaOp=" + X + "constraintlayout.widget.ConstraintLayout",
                    "scanFrameLayout=" + X + "constraintlayout.widget.ConstraintLayout", "sheetFrameLayout=" + W + "FrameLayout",
                    "sheetPreviewImageView=" + W + "ImageView", "participantCodeInput=" + W + "EditText",
                    "saveSheetButton=" + M + "button.MaterialButton", "scanAgainButton=" + M + "button.MaterialButton",
                    "processingOverlay=" + X + "constraintlayout.widget.ConstraintLayout",
                    "processingProgressBar=" + M + "progressindicator.CircularProgressIndicator", "processingText=" + W + "TextView",
                    "pageTitle=" + W + "TextView"},
            {"activity_get_test_results", "main=android.view.View", "get_test_results_testResultsScrollView=" + W + "ScrollView",
                    "get_test_results_testResultsTable=" + W + "TableLayout", "get_test_results_progressBarLayout=" + W + "LinearLayout",
                    "get_test_results_returnIcon=" + W + "ImageView"},
            {"dialog_get_test_results", "closeIcon=" + W + "ImageView", "dialogTitle=" + W + "TextView", "gradeInput=" + W + "AutoCompleteTextView",
                    "exportTypeInput=" + W + "AutoCompleteTextView", "exportResultsButton=" + M + "button.MaterialButton", "progressBar=" + W + "ProgressBar"},
            {"dialog_answer_sheet", "closeIcon=" + W + "ImageView", "testNameInput=" + W + "AutoCompleteTextView",
                    "participantCategoryInput=" + W + "AutoCompleteTextView", "createAnswerSheetsButton=" + M + "button.MaterialButton",
                    "progressBar=" + W + "ProgressBar"},
            {"dialog_participants_file", "closeIcon=" + W + "ImageView", "getTemplateFile=" + M + "button.MaterialButton",
                    "importParticipantsFile=" + M + "button.MaterialButton", "progressBar=" + W + "ProgressBar"},
            {"dialog_inbox", "inbox_closeIcon=" + W + "ImageView", "messagesLinearView=" + W + "LinearLayout"},
            {"dialog_support", "support_closeIcon=" + W + "ImageView", "eitaaContact=" + M + "card.MaterialCardView",
                    "baleContact=" + M + "card.MaterialCardView", "phoneContact=" + M + "card.MaterialCardView",
                    "websiteContact=" + M + "card.MaterialCardView"},
            {"dialog_settings", "closeIcon=" + W + "ImageView", "detectionSensSlider=" + M + "slider.RangeSlider",
                    "progressBar=" + W + "ProgressBar", "saveSettingsButton=" + M + "button.MaterialButton"},
            {"add_new_participant_layout", "participantCode=" + W + "EditText", "participantNameInput=" + W + "EditText",
                    "participantNationalCodeInput=" + W + "EditText", "participantGradeInput=" + W + "AutoCompleteTextView",
                    "participantCategoryInput=" + W + "AutoCompleteTextView", "addParticipantButton=" + W + "Button",
                    "addParticipantProgressBar=" + W + "ProgressBar"},
            {"add_new_participants_category_layout", "categoryNameInput=" + W + "EditText", "addCategoryButton=" + W + "Button",
                    "addCategoryProgressBar=" + W + "ProgressBar"},
            {"edit_test_upload_layout", "participantName=" + W + "TextView", "participantGrade=" + W + "TextView",
                    "participantCode=" + W + "TextView", "questionNumber=" + W + "AutoCompleteTextView", "answerNumber=" + W + "AutoCompleteTextView"},
            {"menu_indicator", "newMarker=android.view.View"},
    };

    /**
     * Each nested class of ResourceIds, such as id or layout, is paired with the R class of the
     * same simple name, and each of its static int fields must equal R's field of that name; a
     * name R lacks makes getField throw NoSuchFieldException, failing the test before any
     * assertion.
     */
    @Test
    public void resourceIdsEqualTheLinkedIds() throws Exception {
        for (Class<?> type : ResourceIds.class.getDeclaredClasses()) {
            // Nested classes are named Outer$Inner, so ResourceIds.layout is matched with
            // ir.dorbenor.tikcheck.R$layout; getSimpleName drops the outer class.
            Class<?> r = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                // The fields are static, so getInt takes null; the message names the field, for
                // example layout.activity_main, and R's value is the expected one.
                assertEquals(type.getSimpleName() + "." + f.getName(), r.getField(f.getName()).getInt(null), f.getInt(null));
            }
        }
    }

    /**
     * Inflates each row's layout and checks that every listed id is found under the root as an
     * instance of the listed class, then checks the few single views whose exact setup the code
     * depends on.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeFinds() throws Exception {
        // A set-up AppCompatActivity supplies the inflater, so views inflate with an activity
        // context and its theme.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (String[] row : LAYOUTS) {
            // With a null parent the layout's own root view is returned; a layout name
            // ResourceIds.layout lacks makes getField throw.
            View root = inflater.inflate(ResourceIds.layout.class.getField(row[0]).getInt(null), null);
            for (int i = 1; i < row.length; i++) {
                // Splitting on = gives {id, class name}: "main=android.view.View" yields main and
                // android.view.View, and such View or ViewGroup entries only require the id to
                // exist.
                String[] idType = row[i].split("=");
                View view = root.findViewById(R.id.class.getField(idType[0]).getInt(null));
                assertNotNull(row[0] + "/" + idType[0], view);
                // isInstance accepts subclasses, so a MaterialButton satisfies a Button entry; a
                // class name missing from the test classpath makes Class.forName throw instead of
                // failing the assertion.
                assertTrue(row[0] + "/" + idType[0] + " is " + view.getClass().getName(), Class.forName(idType[1]).isInstance(view));
            }
        }
        // the checks on single views that the code relies on
        assertEquals(R.id.t_text, inflater.inflate(R.layout.autocompleteview_option_layout, null).getId());
        ProgressBar loading = inflater.inflate(R.layout.error_alert_dialog_layout, null).findViewById(R.id.alertDialog_loadingProgressBar);
        assertFalse("horizontal, determinate", loading.isIndeterminate());
        // Sets 54 and then 50 on the settings slider; any exception the slider raises for these
        // values fails the test.
        RangeSlider slider = inflater.inflate(ResourceIds.layout.dialog_settings, null).findViewById(ResourceIds.id.detectionSensSlider);
        slider.setValues(54f);
        slider.setValues(50f);
        View main = inflater.inflate(R.layout.activity_main, null);
        // The drawer must be the direct parent of the view with id main, not that view itself.
        assertTrue(main.findViewById(R.id.main).getParent() instanceof androidx.drawerlayout.widget.DrawerLayout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // findItem returns null for an item the inflated navigation menu lacks, so each of the
        // five must be present.
        for (int item : new int[]{R.id.nav_inbox, R.id.nav_settings, R.id.nav_support, R.id.nav_help, R.id.nav_logout}) {
            assertNotNull(nav.getMenu().findItem(item));
        }
        // A missing action view on the inbox item would throw a NullPointerException here rather
        // than fail the assertion.
        assertNotNull(nav.getMenu().findItem(R.id.nav_inbox).getActionView().findViewById(R.id.newMarker));
    }

    @Test
    public void drawablesFontsAndAnimsTheCodeLoads() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (int id : new int[]{R.drawable.baseline_delete_24, R.drawable.baseline_edit_24}) {
            Drawable icon = ResourcesCompat.getDrawable(activity.getResources(), id, null);
            // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no intrinsic
            // size, so such a drawable fails here, as does a zero size.
            assertTrue(icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0);
        }
        assertNotNull(ResourcesCompat.getFont(activity, R.font.iransans));
        for (int anim : new int[]{R.anim.from_bottom_fab, R.anim.to_bottom_fab, R.anim.rotate_clock_wise, R.anim.rotate_anti_clock_wise}) {
            assertNotNull(AnimationUtils.loadAnimation(activity, anim));
        }
        assertTrue(activity.getResources().getDimension(R.dimen.text_margin) > 0);
        // The asset is opened by file name rather than resource id; Typeface.createFromAsset
        // throws when the file is absent from assets.
        assertNotNull(android.graphics.Typeface.createFromAsset(activity.getAssets(), "irnazanin_bold.ttf"));
    }
}
