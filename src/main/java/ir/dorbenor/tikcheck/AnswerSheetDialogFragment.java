/*
 * Builds a dialog where the user picks a test and a participant category, then writes one
 * filled-in answer-sheet PDF page per matching participant into the Downloads collection. A click
 * on the create button checks the storage permission and posts a job to a background
 * HandlerThread. That job runs either the 60-question or the 200-question generator, chosen by the
 * test's sheet type. Each generator copies a template page per participant, draws text rendered as
 * images, and fills the bubbles of the participant's code. The background thread is created in
 * onResume and shut down in onPause, so generation can only be started while the fragment is
 * resumed.
 */
package ir.dorbenor.tikcheck;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;

import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryArrayAdapter;
import ir.dorbenor.tikcheck.adapter.TestArrayAdapter;
import ir.dorbenor.tikcheck.model.CategoryModel;
import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.model.TestModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AnswerSheetDialogFragment extends androidx.fragment.app.DialogFragment {

    private ImageView closeIcon;
    private AutoCompleteTextView testNameInput, participantCategoryInput;
    private MaterialButton createAnswerSheetsButton;
    /**
     * Set to the first test when the dialog is built, then replaced by the listener on the test
     * dropdown; the create job reads it when the background task runs, not when the button is
     * clicked.
     */
    private TestModel selectedTest = null;
    /**
     * Starts as a synthetic entry with id -1 meaning every category; any other id makes the
     * generators keep only participants whose category id equals it.
     */
    private CategoryModel selectedCategory = null;
    private ProgressBar saveProgressBar;
    /**
     * Bubble centres for the participant code on the 60-question sheet: X is indexed by digit
     * position (0 to 9, 18 units apart), and the Y array below is indexed by digit value (0 at the
     * top, about 12 units per step).
     */
    private double[] sheet60ParticipantCodeX = {59.0, 77.0, 95.0, 113.0, 131.0, 149.0, 167.0, 185.0, 203.0, 221.0};
    private double[] sheet60ParticipantCodeY = {511.5, 499, 487.0, 475.0, 463.0, 450.5, 438.5, 426.5, 414.5, 402.5};
    /**
     * The same layout for the 200-question sheet: X indexed by digit position about 21 units
     * apart, Y indexed by digit value from 762 for 0 down to 635 for 9.
     */
    private double[] sheet200ParticipantCodeX = {62.0, 83.5, 104.5, 125.5, 146.5, 167.5, 188.5, 209.5, 230.5, 252.0};
    private double[] sheet200ParticipantCodeY = {762.0, 748.0, 734.0, 720.0, 705.5, 691.0, 677.0, 663.0, 649.0, 635.0};
    /**
     * Runs sheet creation off the UI thread; it is non-null only between onResume and a completed
     * onPause, and a click while it is null does nothing.
     */
    private Handler sheetCreatingHandler;
    private HandlerThread handlerThread;
    /**
     * Keeps a second job from being queued while one is running; it is set on the UI thread at
     * click time and cleared on the handler thread when the job ends.
     */
    private boolean isProcessing = false;
    /**
     * Registered as a field so it exists before the fragment starts; the callback only warns on
     * denial and never starts generation, so after a grant the user has to press the button again.
     */
    private final ActivityResultLauncher<String> requestPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new androidx.activity.result.ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {

                    if (!result) {
                        Toast.makeText(requireContext(), "برنامه برای ایجاد فایل خروجی نیاز به \"دسترسی نوشتن\" دارد!", Toast.LENGTH_LONG).show();
                    }
                }
            });

    /**
     * Runs on the handler thread and brackets its work with UI-thread calls that disable the
     * button and then re-enable it. It writes a single PDF to Downloads, appending one
     * 200-question page per participant. I/O errors are reported in a toast and still reach the
     * finishing call.
     */
    private void createAnswerSheet200s(TestModel testDate) {

        requireActivity().runOnUiThread(this::onSheet200Started);

        String testName = testDate.getName();

        String testDateTime = testDate.getDate();

        // With the "all" category this is the shared list itself rather than a copy; with a real
        // category it becomes a new filtered list.
        List<ParticipantModel> participants = Utility.participants;

        if (selectedCategory.getId() != -1) {
            participants = Utility.participants.stream().filter(this::isSheet200Participant).collect(Collectors.toList());
        }

        try {

            InputStream inputStream = requireContext().getAssets().open("OMR_Sheet_200.pdf");

            // The file is named after the test only, so generating twice for the same test inserts
            // another Downloads entry with the same display name.
            String fileName = testName + ".pdf";
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // MediaStore.Downloads with RELATIVE_PATH is an API 29+ interface; older devices
            // instead reach here only after the write permission check in the click handler.
            Uri pdfUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream outputStream = resolver.openOutputStream(pdfUri);

            pdf.Document sourceDocument = new pdf.Document(inputStream);

            pdf.Document outputDocument = new pdf.Document(outputStream);

            // An empty participant list skips the loop, and the output document is closed with no
            // pages added.
            for (int i = 0; i < participants.size(); i++) {

                ParticipantModel participant = participants.get(i);

                // One template page is appended per iteration, so the page just added is number i
                // + 1 (1-based): participant 0 fills page 1, participant 1 fills page 2, and so
                // on.
                sourceDocument.copyPagesTo(1, 1, outputDocument);

                pdf.Page currentPage = outputDocument.getPage(i + 1);

                config.SessionConfig pageContentEditor = new config.SessionConfig(currentPage);

                render.RenderSession renderSession = new render.RenderSession(pageContentEditor, currentPage.getPageSize());

                // Each text field is turned into an image, rotated a quarter turn and pinned at y
                // 60. The x positions step by 21: name 53, school 74, test name 95, grade 116,
                // date 137, code 158. The code image is taller (20 instead of 15).
                byte[] participantNamePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getFullName());
                elements.Image photoComponent = new elements.Image(participantNamePhoto);
                photoComponent.setHeight(15F);
                photoComponent.setRotationAngle(Math.PI / 2);
                photoComponent.setFixedPosition(53.0F, 60.0F);
                renderSession.addElement(photoComponent);

                byte[] schoolNamePhoto = Utility.stringToImage(requireContext().getAssets(), Utility.schoolInfo.getName());
                elements.Image schoolNamePhotoComponent = new elements.Image(schoolNamePhoto);
                schoolNamePhotoComponent.setHeight(15F);
                schoolNamePhotoComponent.setRotationAngle(Math.PI / 2);
                schoolNamePhotoComponent.setFixedPosition(74.0F, 60.0F);
                renderSession.addElement(schoolNamePhotoComponent);

                byte[] participantGradePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getGrade());
                elements.Image participantGradePhotoComponent = new elements.Image(participantGradePhoto);
                participantGradePhotoComponent.setHeight(15F);
                participantGradePhotoComponent.setRotationAngle(Math.PI / 2);
                participantGradePhotoComponent.setFixedPosition(116.0F, 60.0F);
                renderSession.addElement(participantGradePhotoComponent);

                byte[] testNamePhoto = Utility.stringToImage(requireContext().getAssets(), testName);
                elements.Image testNamePhotoComponent = new elements.Image(testNamePhoto);
                testNamePhotoComponent.setHeight(15F);
                testNamePhotoComponent.setRotationAngle(Math.PI / 2);
                testNamePhotoComponent.setFixedPosition(95.0F, 60.0F);
                renderSession.addElement(testNamePhotoComponent);

                byte[] testDatePhoto = Utility.stringToImage(requireContext().getAssets(), testDateTime);
                elements.Image testDatePhotoComponent = new elements.Image(testDatePhoto);
                testDatePhotoComponent.setHeight(15F);
                testDatePhotoComponent.setRotationAngle(Math.PI / 2);
                testDatePhotoComponent.setFixedPosition(137.0F, 60.0F);
                renderSession.addElement(testDatePhotoComponent);

                byte[] participantCodePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getCode());

                elements.Image participantCodeComponent = new elements.Image(participantCodePhoto);
                participantCodeComponent.setHeight(20F);
                participantCodeComponent.setRotationAngle(Math.PI / 2);
                participantCodeComponent.setFixedPosition(158.0F, 60.0F);
                renderSession.addElement(participantCodeComponent);

                // The bubble loop reads the first ten characters of the code, so the code must
                // have at least ten characters or the array access throws.
                char[] nationalCodeChars = participant.getCode().toCharArray();

                // Fill the bubble of each code digit: ten digits, each with a column of ten bubbles
                for (int item = 1; item <= 100; item++) {

                    // Item runs 1 to 100 in blocks of ten. For item 23, ceil(2.3) gives block 3
                    // and 23 − 20 gives 3, then both are decremented to digit position 2 and
                    // candidate value 2.
                    int columnIndex = (int) Math.ceil((double) item / 10);

                    // For items 1 to 10 both branches give the same result, because columnIndex is
                    // 1 there.
                    int rowIndex = item > 10 ? item - ((columnIndex - 1) * 10) : item;

                    rowIndex--;

                    // A non-digit character gives -1 or a value above 9, which never equals a
                    // column index of 0 to 9, so that position gets no bubble.
                    int code = Character.getNumericValue(nationalCodeChars[rowIndex]);

                    columnIndex--;

                    // Exactly one of the ten candidates per position matches a digit character, so
                    // each digit fills one bubble at X[position], Y[digit value]; the last
                    // argument is the size value, 16 on this sheet.
                    if (columnIndex == code) {
                        double scale = 16;
                        pageContentEditor.setFillColor(android.graphics.Color.BLACK);
                        pageContentEditor.circle(sheet200ParticipantCodeX[rowIndex], sheet200ParticipantCodeY[columnIndex], scale);
                        pageContentEditor.fill();
                    }
                }

                // The render session was built on this page's editor, so it is closed first and
                // the editor is released afterwards, once per page.
                renderSession.close();

                pageContentEditor.release();
            }

            // Closing the output document finishes writing the PDF into the Downloads stream; the
            // success toast follows only if every page was produced without an IOException.
            sourceDocument.close();
            outputDocument.close();
            Toast.makeText(requireContext(), "پاسخ‌برگ‌ها با موفقیت ایجاد شدند.", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Runs whether generation succeeded or failed, so the button never stays disabled after an
        // I/O error.
        requireActivity().runOnUiThread(this::onSheet200Finished);
    }
    /**
     * Mirrors the 200-question generator, using the 60-question template, its own positions and
     * heights, and the sheet60 bubble arrays with size 14.
     */
    private void createAnswerSheet60s(TestModel testDate) {

        requireActivity().runOnUiThread(this::onSheet60Started);

        String testName = testDate.getName();

        String testDateTime = testDate.getDate();

        List<ParticipantModel> participants = Utility.participants;

        if(selectedCategory.getId() != -1) {
            participants = Utility.participants.stream().filter(this::isSheet60Participant).collect(Collectors.toList());
        }

        try {

            InputStream inputStream = requireContext().getAssets().open("OMR_Sheet_60.pdf");

            String fileName = testName + ".pdf";
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri pdfUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream outputStream = resolver.openOutputStream(pdfUri);

            pdf.Document sourceDocument = new pdf.Document(inputStream);

            pdf.Document outputDocument = new pdf.Document(outputStream);

            for (int i = 0; i < participants.size(); i++) {

                ParticipantModel participant = participants.get(i);

                sourceDocument.copyPagesTo(1, 1, outputDocument);

                pdf.Page currentPage = outputDocument.getPage(i + 1);

                config.SessionConfig pageContentEditor = new config.SessionConfig(currentPage);

                render.RenderSession renderSession = new render.RenderSession(pageContentEditor, currentPage.getPageSize());

                byte[] participantNamePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getFullName());
                elements.Image photoComponent = new elements.Image(participantNamePhoto);
                photoComponent.setHeight(15F);
                photoComponent.setRotationAngle(Math.PI / 2);
                // Text images on this sheet are pinned at y 57, with x 68, 89 and 110 for name,
                // school and grade, then 135, 156 and 177 for test name, date and code. The test
                // name and date heights shrink to 12 and the school height to 14.
                photoComponent.setFixedPosition(68.0F, 57.0F);
                renderSession.addElement(photoComponent);

                byte[] schoolNamePhoto = Utility.stringToImage(requireContext().getAssets(), Utility.schoolInfo.getName());
                elements.Image schoolNamePhotoComponent = new elements.Image(schoolNamePhoto);
                schoolNamePhotoComponent.setHeight(14F);
                schoolNamePhotoComponent.setRotationAngle(Math.PI / 2);
                schoolNamePhotoComponent.setFixedPosition(89.0F, 57.0F);
                renderSession.addElement(schoolNamePhotoComponent);

                byte[] participantGradePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getGrade());
                elements.Image participantGradePhotoComponent = new elements.Image(participantGradePhoto);
                participantGradePhotoComponent.setHeight(15F);
                participantGradePhotoComponent.setRotationAngle(Math.PI / 2);
                participantGradePhotoComponent.setFixedPosition(110.0F, 57.0F);
                renderSession.addElement(participantGradePhotoComponent);

                byte[] testNamePhoto = Utility.stringToImage(requireContext().getAssets(), testName);
                elements.Image testNamePhotoComponent = new elements.Image(testNamePhoto);
                testNamePhotoComponent.setHeight(12F);
                testNamePhotoComponent.setRotationAngle(Math.PI / 2);
                testNamePhotoComponent.setFixedPosition(135.0F, 57.0F);
                renderSession.addElement(testNamePhotoComponent);

                byte[] testDatePhoto = Utility.stringToImage(requireContext().getAssets(), testDateTime);
                elements.Image testDatePhotoComponent = new elements.Image(testDatePhoto);
                testDatePhotoComponent.setHeight(12F);
                testDatePhotoComponent.setRotationAngle(Math.PI / 2);
                testDatePhotoComponent.setFixedPosition(156.0F, 57.0F);
                renderSession.addElement(testDatePhotoComponent);

                byte[] participantCodePhoto = Utility.stringToImage(requireContext().getAssets(), participant.getCode());

                elements.Image participantCodeComponent = new elements.Image(participantCodePhoto);
                participantCodeComponent.setHeight(20F);
                participantCodeComponent.setRotationAngle(Math.PI / 2);
                participantCodeComponent.setFixedPosition(177.0F, 57.0F);
                renderSession.addElement(participantCodeComponent);

                char[] nationalCodeChars = participant.getCode().toCharArray();

                // Fill the bubble of each code digit: ten digits, each with a column of ten bubbles
                for (int item = 1; item <= 100; item++) {

                    int columnIndex = (int) Math.ceil((double) item / 10);

                    int rowIndex = item > 10 ? item - ((columnIndex - 1) * 10) : item;

                    rowIndex--;

                    int code = Character.getNumericValue(nationalCodeChars[rowIndex]);

                    columnIndex--;

                    if (columnIndex == code) {
                        double scale = 14;
                        pageContentEditor.setFillColor(android.graphics.Color.BLACK);
                        // Same position and value indexing as the 200 sheet: a code starting with
                        // 7 fills X[0], Y[7].
                        pageContentEditor.circle(sheet60ParticipantCodeX[rowIndex], sheet60ParticipantCodeY[columnIndex], scale);
                        pageContentEditor.fill();
                    }
                }

                renderSession.close();

                pageContentEditor.release();
            }

            sourceDocument.close();
            outputDocument.close();
            Toast.makeText(requireContext(), "پاسخ‌برگ‌ها با موفقیت ایجاد شدند.", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        requireActivity().runOnUiThread(this::onSheet60Finished);
    }

    /**
     * Static forwarders that take the fragment explicitly and call the matching instance method;
     * these four and the two predicate forwarders below add no logic of their own.
     */
    static void onSheet60Started(AnswerSheetDialogFragment fragment) {
        fragment.onSheet60Started();
    }

    static void onSheet60Finished(AnswerSheetDialogFragment fragment) {
        fragment.onSheet60Finished();
    }

    static void onSheet200Started(AnswerSheetDialogFragment fragment) {
        fragment.onSheet200Started();
    }

    static void onSheet200Finished(AnswerSheetDialogFragment fragment) {
        fragment.onSheet200Finished();
    }

    static boolean isSheet60Participant(AnswerSheetDialogFragment fragment, ParticipantModel participant) {
        return fragment.isSheet60Participant(participant);
    }

    static boolean isSheet200Participant(AnswerSheetDialogFragment fragment, ParticipantModel participant) {
        return fragment.isSheet200Participant(participant);
    }

    /**
     * Clearing the text and making the button unclickable leaves only the progress bar visible, so
     * the user cannot start a second run from the UI.
     */
    private void onSheet60Started() {
        createAnswerSheetsButton.setText("");
        createAnswerSheetsButton.setClickable(false);
        saveProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Compares with the category selected at the time the job runs; the 200 variant below uses the
     * identical rule.
     */
    private boolean isSheet60Participant(ParticipantModel participant) {
        return participant.getCategoryId() == selectedCategory.getId();
    }

    /**
     * Restores the button label and clickability and hides the progress bar; the 200 variant below
     * is identical.
     */
    private void onSheet60Finished() {
        createAnswerSheetsButton.setText("ایجاد پاسخ‌برگ");
        createAnswerSheetsButton.setClickable(true);
        saveProgressBar.setVisibility(View.GONE);
    }

    private void onSheet200Started() {
        createAnswerSheetsButton.setText("");
        createAnswerSheetsButton.setClickable(false);
        saveProgressBar.setVisibility(View.VISIBLE);
    }

    private boolean isSheet200Participant(ParticipantModel participant) {
        return participant.getCategoryId() == selectedCategory.getId();
    }

    private void onSheet200Finished() {
        createAnswerSheetsButton.setText("ایجاد پاسخ‌برگ");
        createAnswerSheetsButton.setClickable(true);
        saveProgressBar.setVisibility(View.GONE);
    }


    /**
     * The view is inflated with a null parent because the alert dialog supplies the container
     * through setView at the end.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction.
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());

        // Get the layout inflater.
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate the dialog layout and set it as the dialog view.
        View dialogView = inflater.inflate(ResourceIds.layout.dialog_answer_sheet, null);

        closeIcon = dialogView.findViewById(ResourceIds.id.closeIcon);
        testNameInput = dialogView.findViewById(ResourceIds.id.testNameInput);
        participantCategoryInput = dialogView.findViewById(ResourceIds.id.participantCategoryInput);
        createAnswerSheetsButton = dialogView.findViewById(ResourceIds.id.createAnswerSheetsButton);
        saveProgressBar = dialogView.findViewById(ResourceIds.id.progressBar);

        // Copies the shared test list and preselects its first entry, so Utility.tests must hold
        // at least one test or get(0) throws.
        ArrayList<TestModel> testList = new ArrayList<>(Utility.tests);
        TestArrayAdapter testsAdapter = new TestArrayAdapter(requireContext(), testList);
        testNameInput.setAdapter(testsAdapter);
        testNameInput.setText(testList.get(0).getName(), false);
        selectedTest = testList.get(0);
        ArrayList<CategoryModel> categoryList = new ArrayList<>(Utility.categories);
        // The adapter position maps directly to the test, because the test adapter receives no
        // inserted entries.
        testNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedTest = testsAdapter.getItem(position);
            }
        });

        ParticipantsCategoryArrayAdapter categoriesAdapter = new ParticipantsCategoryArrayAdapter(requireContext(), categoryList);
        participantCategoryInput.setAdapter(categoriesAdapter);

        // The id -1 is the sentinel both generators check to skip category filtering.
        CategoryModel allCategory = new CategoryModel();
        allCategory.setName("همه دسته‌بندی‌ها");
        allCategory.setId(-1);

        participantCategoryInput.setText("همه دسته‌بندی‌ها", false);
        selectedCategory = allCategory;
        // The "all" entry is inserted at position 0 of the adapter, so position 0 in the category
        // listener returns it and real categories start at 1.
        categoriesAdapter.insert(allCategory, 0);
        participantCategoryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = categoriesAdapter.getItem(position);
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() dismisses the dialog through its cancel path, which ends the fragment's
                // dialog.
                AnswerSheetDialogFragment.this.getDialog().cancel();
            }
        });

        // The click handler either asks for the storage permission or queues a job; it never runs
        // generation on the UI thread.
        createAnswerSheetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only Android 9 and below need the write permission for Downloads; from 10 on it is never granted.
                if (!Utility.isPermissionGranted(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Both conditions must hold: on API 29 and above the permission is never
                    // requested, even though it reports as not granted.
                    requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {

                    if (sheetCreatingHandler != null) {

                        // Captured on the UI thread at click time; the test object itself is read
                        // again inside the job.
                        final int sheetType = selectedTest.getSheetType();

                        if (!isProcessing) {

                            isProcessing = true;

                            sheetCreatingHandler.post(() -> {

                                // Type 1 builds 60-question sheets and type 2 builds 200-question
                                // sheets; any other value queues a job that does nothing but clear
                                // the flag.
                                switch (sheetType) {
                                    case 1: {
                                        createAnswerSheet60s(selectedTest);
                                    }
                                    break;
                                    case 2: {
                                        createAnswerSheet200s(selectedTest);
                                    }
                                    break;
                                }

                                // Cleared only after the generator returns, so the flag covers the
                                // whole file-writing step.
                                isProcessing = false;

                            });
                        }
                    }

                }

            }
        });
        builder.setView(dialogView);

        // Create the AlertDialog object and return it.
        return builder.create();
    }

    /**
     * Stops the background looper after already-queued work, then waits for the thread to end so
     * no job outlives the pause. The handler fields are cleared only when the join completes.
     */
    @Override
    public void onPause() {

        handlerThread.quitSafely();
        try {
            handlerThread.join();
            handlerThread = null;
            sheetCreatingHandler = null;
        } catch (InterruptedException e) {
            // On interruption the fields keep their old values, and onResume replaces them anyway
            // with a new thread.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    /**
     * A fresh thread and handler are created on every resume, because onPause quits the previous
     * looper and a quit looper cannot be restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        handlerThread = new HandlerThread("ImageProcessingThread");
        handlerThread.start();
        sheetCreatingHandler = new Handler(handlerThread.getLooper());
    }
}
