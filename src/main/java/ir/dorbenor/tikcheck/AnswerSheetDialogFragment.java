package ir.dorbenor.tikcheck;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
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

import androidx.fragment.app.a0_2;

import b.c_2;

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
    private TestModel selectedTest = null;
    private CategoryModel selectedCategory = null;
    private ProgressBar saveProgressBar;
    /**
     * Bubble X positions for the ten code digit positions of the 60 sheet, indexed 0..9 by
     * position.
     */
    private double[] sheet60ParticipantCodeX = {59.0, 77.0, 95.0, 113.0, 131.0, 149.0, 167.0, 185.0, 203.0, 221.0};
    /**
     * Bubble Y positions for digit values 0..9 of the 60 sheet, indexed by the digit itself.
     */
    private double[] sheet60ParticipantCodeY = {511.5, 499, 487.0, 475.0, 463.0, 450.5, 438.5, 426.5, 414.5, 402.5};
    /**
     * Bubble X positions for the ten code digit positions of the 200 sheet.
     */
    private double[] sheet200ParticipantCodeX = {62.0, 83.5, 104.5, 125.5, 146.5, 167.5, 188.5, 209.5, 230.5, 252.0};
    /**
     * Bubble Y positions for digit values 0..9 of the 200 sheet.
     */
    private double[] sheet200ParticipantCodeY = {762.0, 748.0, 734.0, 720.0, 705.5, 691.0, 677.0, 663.0, 649.0, 635.0};
    private Handler sheetCreatingHandler;
    private HandlerThread handlerThread;
    private boolean isProcessing = false;
    /**
     * Registered in a field initializer, because activity result launchers must be registered
     * before the fragment reaches STARTED.
     */
    private final c_2<String> requestPermission = registerForActivityResult(
            new a0_2(3),
            new b.b_2<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {

                    // A denied permission only shows a message. The user has to press the button
                    // again.
                    if (!result) {
                        Toast.makeText(requireContext(), "برنامه برای ایجاد فایل خروجی نیاز به \"دسترسی نوشتن\" دارد!", Toast.LENGTH_LONG).show();
                    }
                }
            });

    /**
     * Runs on the handler thread. UI changes go through runOnUiThread, while the Toasts here work
     * because a HandlerThread has its own Looper.
     */
    private void createAnswerSheet200s(TestModel testDate) {

        requireActivity().runOnUiThread(this::onSheet200Started);

        String testName = testDate.getName();

        String testDateTime = testDate.getDate();

        List<ParticipantModel> participants = Utility.participants;

        // Id -1 is the "all categories" entry added in onCreateDialog. It uses the shared list as
        // is, with no filtering.
        if (selectedCategory.getId() != -1) {
            participants = Utility.participants.stream().filter(this::isSheet200Participant).collect(Collectors.toList());
        }

        try {

            InputStream inputStream = requireContext().getAssets().open("OMR_Sheet_200.pdf");

            String fileName = testName + ".pdf";
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri pdfUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream outputStream = resolver.openOutputStream(pdfUri);

            e2.n sourceDocument = new e2.n(new e2.G_2(inputStream));

            e2.n outputDocument = new e2.n(new e2.M_2(outputStream));

            // One page is produced per participant. With no participants the loop is skipped, yet
            // the file is still created and success is reported.
            for (int i = 0; i < participants.size(); i++) {

                ParticipantModel participant = participants.get(i);

                outputDocument.n(sourceDocument);

                sourceDocument.j(outputDocument);

                // The argument runs from 1 to participants.size(), advancing once per participant.
                e2.C_2 currentPage = outputDocument.F(i + 1);

                g2.b_2 pageContentEditor = new g2.b_2(currentPage);

                t2.a_2 renderSession = new t2.a_2(pageContentEditor, currentPage.q());

                Q1.b_2 participantNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getFullName()));
                v2.a_2 photoComponent = new v2.a_2(participantNamePhoto);
                photoComponent.x(15F);
                photoComponent.q();
                photoComponent.s(53.0F, 60.0F);
                renderSession.t(photoComponent);

                Q1.b_2 schoolNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), Utility.schoolInfo.getName()));
                v2.a_2 schoolNamePhotoComponent = new v2.a_2(schoolNamePhoto);
                schoolNamePhotoComponent.x(15F);
                schoolNamePhotoComponent.q();
                schoolNamePhotoComponent.s(74.0F, 60.0F);
                renderSession.t(schoolNamePhotoComponent);

                Q1.b_2 participantGradePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getGrade()));
                v2.a_2 participantGradePhotoComponent = new v2.a_2(participantGradePhoto);
                participantGradePhotoComponent.x(15F);
                participantGradePhotoComponent.q();
                participantGradePhotoComponent.s(59.0F, 217.0F);
                renderSession.t(participantGradePhotoComponent);

                Q1.b_2 testNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), testName));
                v2.a_2 testNamePhotoComponent = new v2.a_2(testNamePhoto);
                testNamePhotoComponent.x(15F);
                testNamePhotoComponent.q();
                testNamePhotoComponent.s(85.0F, 60.0F);
                renderSession.t(testNamePhotoComponent);

                Q1.b_2 testDatePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), testDateTime));
                v2.a_2 testDatePhotoComponent = new v2.a_2(testDatePhoto);
                testDatePhotoComponent.x(15F);
                testDatePhotoComponent.q();
                testDatePhotoComponent.s(70.0F, 217.0F);
                renderSession.t(testDatePhotoComponent);

                Q1.b_2 participantNationalCodePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getCode()));

                v2.a_2 participantNationalCodeComponent = new v2.a_2(participantNationalCodePhoto);
                participantNationalCodeComponent.x(20F);
                participantNationalCodeComponent.q();
                participantNationalCodeComponent.u(130.0F, 776.0F);
                renderSession.t(participantNationalCodeComponent);

                char[] nationalCodeChars = participant.getCode().toCharArray();

                // Fill the bubble of each code digit: ten digits, each with a column of ten bubbles
                for (int item = 1; item <= 100; item++) {

                    // The loop walks a 10 by 10 grid. Item 37 gives columnIndex ceil(3.7) = 4 and
                    // rowIndex 37 - 30 = 7; after both decrements it checks whether the digit at
                    // position 6 of the code is 3.
                    int columnIndex = (int) Math.ceil((double) item / 10);

                    int rowIndex = item > 10 ? item - ((columnIndex - 1) * 10) : item;

                    rowIndex--;

                    // The code must have at least ten characters, or this index throws. A
                    // non-digit character yields a value outside 0..9, so no bubble is filled for
                    // that position.
                    int code = Character.getNumericValue(nationalCodeChars[rowIndex]);

                    columnIndex--;

                    // At most one bubble per digit position is filled: the one whose value equals
                    // that digit.
                    if (columnIndex == code) {
                        double scale = 16;
                        pageContentEditor.k(U1.c_2.a);
                        // rowIndex selects the X of the digit position and columnIndex the Y of
                        // the digit value. Both arrays must keep exactly ten entries.
                        pageContentEditor.i(sheet200ParticipantCodeX[rowIndex], sheet200ParticipantCodeY[columnIndex], scale);
                        pageContentEditor.c.e.g(g2.b_2.j);
                    }
                }

                renderSession.close();

                // Drops the editor's references once its page is finished, so nothing from this
                // page is kept into the next iteration.
                pageContentEditor.a = null;
                pageContentEditor.b = null;
                pageContentEditor.c = null;
                pageContentEditor.d = null;
            }

            sourceDocument.close();
            outputDocument.close();
            Toast.makeText(requireContext(), "پاسخ‌برگ‌ها با موفقیت ایجاد شدند.", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Restores the button even after an IOException, so a failed run does not leave it
        // disabled.
        requireActivity().runOnUiThread(this::onSheet200Finished);
    }
    /**
     * Same flow as createAnswerSheet200s, with the 60-question template, its own label positions
     * and its own bubble tables.
     */
    private void createAnswerSheet60s(TestModel testDate) {

        requireActivity().runOnUiThread(this::onSheet60Started);

        String testName = testDate.getName();

        String testDateTime = testDate.getDate();

        List<ParticipantModel> participants = Utility.participants;

        // -1 means all categories, so only a real category filters the list.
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

            e2.n sourceDocument = new e2.n(new e2.G_2(inputStream));

            e2.n outputDocument = new e2.n(new e2.M_2(outputStream));

            // With an empty participant list no pages are written, but the file is still saved and
            // success is shown.
            for (int i = 0; i < participants.size(); i++) {

                ParticipantModel participant = participants.get(i);

                outputDocument.n(sourceDocument);

                sourceDocument.j(outputDocument);

                e2.C_2 currentPage = outputDocument.F(i + 1);

                g2.b_2 pageContentEditor = new g2.b_2(currentPage);

                t2.a_2 renderSession = new t2.a_2(pageContentEditor, currentPage.q());

                Q1.b_2 participantNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getFullName()));
                v2.a_2 photoComponent = new v2.a_2(participantNamePhoto);
                photoComponent.x(15F);
                photoComponent.q();
                photoComponent.s(68.0F, 57.0F);
                renderSession.t(photoComponent);

                Q1.b_2 schoolNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), Utility.schoolInfo.getName()));
                v2.a_2 schoolNamePhotoComponent = new v2.a_2(schoolNamePhoto);
                schoolNamePhotoComponent.x(14F);
                schoolNamePhotoComponent.q();
                schoolNamePhotoComponent.s(89.0F, 57.0F);
                renderSession.t(schoolNamePhotoComponent);

                Q1.b_2 participantGradePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getGrade()));
                v2.a_2 participantGradePhotoComponent = new v2.a_2(participantGradePhoto);
                participantGradePhotoComponent.x(15F);
                participantGradePhotoComponent.q();
                participantGradePhotoComponent.s(110.0F, 57.0F);
                renderSession.t(participantGradePhotoComponent);

                Q1.b_2 testNamePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), testName));
                v2.a_2 testNamePhotoComponent = new v2.a_2(testNamePhoto);
                testNamePhotoComponent.x(12F);
                testNamePhotoComponent.q();
                testNamePhotoComponent.s(135.0F, 57.0F);
                renderSession.t(testNamePhotoComponent);

                Q1.b_2 testDatePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), testDateTime));
                v2.a_2 testDatePhotoComponent = new v2.a_2(testDatePhoto);
                testDatePhotoComponent.x(12F);
                testDatePhotoComponent.q();
                testDatePhotoComponent.s(124.0F, 127.0F);
                renderSession.t(testDatePhotoComponent);

                Q1.b_2 participantNationalCodePhoto = Q1.d_2.a(Utility.stringToImage(requireContext().getAssets(), participant.getCode()));

                v2.a_2 participantNationalCodeComponent = new v2.a_2(participantNationalCodePhoto);
                participantNationalCodeComponent.x(20F);
                participantNationalCodeComponent.q();
                participantNationalCodeComponent.u(110.0F, 520.0F);
                renderSession.t(participantNationalCodeComponent);

                char[] nationalCodeChars = participant.getCode().toCharArray();

                // Fill the bubble of each code digit: ten digits, each with a column of ten bubbles
                for (int item = 1; item <= 100; item++) {

                    // Same grid walk as the 200-question sheet. Item 37 checks whether digit
                    // position 6 holds 3.
                    int columnIndex = (int) Math.ceil((double) item / 10);

                    int rowIndex = item > 10 ? item - ((columnIndex - 1) * 10) : item;

                    rowIndex--;

                    // The code needs at least ten characters here. Non-digits never match a
                    // column, so they leave their position blank.
                    int code = Character.getNumericValue(nationalCodeChars[rowIndex]);

                    columnIndex--;

                    if (columnIndex == code) {
                        double scale = 14;
                        pageContentEditor.k(U1.c_2.a);
                        // Uses the 60-sheet coordinate tables, with a smaller scale than the 200
                        // sheet.
                        pageContentEditor.i(sheet60ParticipantCodeX[rowIndex], sheet60ParticipantCodeY[columnIndex], scale);
                        pageContentEditor.c.e.g(g2.b_2.j);
                    }
                }

                // Clearing the editor fields right after closing keeps each page's editor from
                // holding on to its objects.
                renderSession.close();

                pageContentEditor.a = null;
                pageContentEditor.b = null;
                pageContentEditor.c = null;
                pageContentEditor.d = null;
            }

            sourceDocument.close();
            outputDocument.close();
            Toast.makeText(requireContext(), "پاسخ‌برگ‌ها با موفقیت ایجاد شدند.", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Runs whether or not an IOException occurred, re-enabling the button.
        requireActivity().runOnUiThread(this::onSheet60Finished);
    }

    private void onSheet60Started() {
        createAnswerSheetsButton.setText("");
        // Besides isProcessing, this blocks repeat presses while a sheet job runs.
        createAnswerSheetsButton.setClickable(false);
        saveProgressBar.setVisibility(View.VISIBLE);
    }

    private boolean isSheet60Participant(ParticipantModel participant) {
        // Only called when a real category is selected. The -1 entry bypasses this filter.
        return participant.getCategoryId() == selectedCategory.getId();
    }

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


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction.
        L3.i_2 builder = new L3.i_2(requireContext());

        // Get the layout inflater.
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate the dialog layout and set it as the dialog view.
        View dialogView = inflater.inflate(ResourceIds.layout.dialog_answer_sheet, null);

        closeIcon = dialogView.findViewById(ResourceIds.id.closeIcon);
        testNameInput = dialogView.findViewById(ResourceIds.id.testNameInput);
        participantCategoryInput = dialogView.findViewById(ResourceIds.id.participantCategoryInput);
        createAnswerSheetsButton = dialogView.findViewById(ResourceIds.id.createAnswerSheetsButton);
        saveProgressBar = dialogView.findViewById(ResourceIds.id.progressBar);

        // The adapters get copies of the shared lists. An empty Utility.tests makes get(0) throw.
        ArrayList<TestModel> testList = new ArrayList<>(Utility.tests);
        TestArrayAdapter testsAdapter = new TestArrayAdapter(requireContext(), testList);
        testNameInput.setAdapter(testsAdapter);
        // Passing false sets the text without triggering the dropdown filter. The first test is
        // the default selection.
        testNameInput.setText(testList.get(0).getName(), false);
        selectedTest = testList.get(0);
        ArrayList<CategoryModel> categoryList = new ArrayList<>(Utility.categories);
        testNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedTest = testsAdapter.getItem(position);
            }
        });

        ParticipantsCategoryArrayAdapter categoriesAdapter = new ParticipantsCategoryArrayAdapter(requireContext(), categoryList);
        participantCategoryInput.setAdapter(categoriesAdapter);

        CategoryModel allCategory = new CategoryModel();
        allCategory.setName("همه دسته‌بندی‌ها");
        // -1 is the sentinel the sheet builders check to skip category filtering.
        allCategory.setId(-1);

        // The "all" entry is both the initial text and the initial selection, and it is placed
        // first in the dropdown.
        participantCategoryInput.setText("همه دسته‌بندی‌ها", false);
        selectedCategory = allCategory;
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
                AnswerSheetDialogFragment.this.getDialog().cancel();
            }
        });

        createAnswerSheetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utility.isPermissionGranted(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermission.a(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {

                    // The handler exists only between onResume and onPause. Clicks outside that
                    // window do nothing.
                    if (sheetCreatingHandler != null) {

                        // The sheet type is captured at click time, but selectedTest is read again
                        // when the job runs.
                        final int sheetType = selectedTest.getSheetType();

                        // Prevents a second job from being queued while one is pending or running.
                        // It is cleared on the worker thread once the job returns.
                        if (!isProcessing) {

                            isProcessing = true;

                            sheetCreatingHandler.post(() -> {

                                // Type 1 builds the 60-question sheet and 2 the 200-question
                                // sheet. Any other value does nothing, and isProcessing is still
                                // cleared.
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

                                isProcessing = false;

                            });
                        }
                    }

                }

            }
        });
        ((f.d_2) builder.b).j = dialogView;

        // Create the AlertDialog object and return it.
        return builder.c();
    }

    @Override
    public void onPause() {

        // quitSafely lets the queued job run. join then blocks the main thread until that job
        // finishes, so no PDF is cut off mid-write.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
            // These are only cleared after a successful join. If interrupted, the old references
            // remain until onResume replaces them.
            handlerThread = null;
            sheetCreatingHandler = null;
        } catch (InterruptedException e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh thread, paired with the one stopped in onPause.
        handlerThread = new HandlerThread("ImageProcessingThread");
        handlerThread.start();
        sheetCreatingHandler = new Handler(handlerThread.getLooper());
    }
}
