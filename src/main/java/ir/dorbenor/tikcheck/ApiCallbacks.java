/*
 * Stateless multi-role callback keyed only by mode: one class serves as an RxJava Consumer,
 * Function and Predicate and as an AndroidX window-insets listener, and each role forwards to a
 * static method on a screen class. Each role reads mode on its own, so a mode chosen for one role
 * falls to the default branch in the others; for example, mode 7 passed to accept would reach
 * ParticipantsFragment.consumeModel.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.functions.Consumer;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import ir.dorbenor.tikcheck.model.API_AddCategoryModel;
import ir.dorbenor.tikcheck.model.API_AddParticipantModel;
import ir.dorbenor.tikcheck.model.API_GeneralModel;

import retrofit2.Response;

public final class ApiCallbacks implements Consumer, io.reactivex.rxjava3.functions.Function, androidx.core.view.OnApplyWindowInsetsListener, io.reactivex.rxjava3.functions.Predicate {

    public final int mode;

    public ApiCallbacks(int mode) {
        this.mode = mode;
    }

    @Override
    public void accept(Object payload) {
        // Payload type depends on mode: API_GeneralModel for 0 and 5, API_AddCategoryModel for 1,
        // a raw Response for 3, and API_AddParticipantModel for 4, 11 and every other value.
        switch (mode) {
            case 0 -> AddNewParticipantCategory.acceptEditResponse(
                    (API_GeneralModel) payload);
            case 1 -> AddNewParticipantCategory.acceptAddCategoryModel(
                    (API_AddCategoryModel) payload);
            case 11 -> ParticipantsFileDialogFragment.consumeModel(
                    (API_AddParticipantModel) payload);
            case 3 -> TestUploadActivity.onUploadResponse((Response) payload);
            case 4 -> AddNewParticipant.onAddResult((API_AddParticipantModel) payload);
            case 5 -> AddNewParticipant.onEditResult((API_GeneralModel) payload);
            default -> ParticipantsFragment.consumeModel(
                    (API_AddParticipantModel) payload);
        }
    }

    @Override
    public Object apply(Object payload) throws Throwable {
        // Mode 2 maps the contacts response; any other mode parses the tests response.
        return switch (mode) {
            case 2 -> LoginActivityHandler.onContactsResponse((Response) payload);
            default -> TestsActivity.parseTestsResponse((Response) payload);
        };
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Modes 6, 7, 8, 9 and 14 pick their own screen's insets handler; any other mode uses
        // TestsActivity's.
        return switch (mode) {
            case 7 -> LoginActivity.applySystemBarPadding(view, insets);
            case 9 -> ParticipantsActivity.applyWindowInsets(view, insets);
            case 14 -> TestUploadActivity.applyWindowInsets(view, insets);
            case 8 -> MainActivity.applyWindowInsets(view, insets);
            case 6 -> GetTestResultsActivity.applyInsets(view, insets);
            default -> TestsActivity.applyWindowInsets(view, insets);
        };
    }

    @Override
    public boolean test(Object grades) {
        // The input must be a String array; mode 10 uses the file dialog's check and any other
        // mode the fragment's.
        return switch (mode) {
            case 10 -> ParticipantsFileDialogFragment.isGradeValid((String[]) grades);
            default -> ParticipantsFragment.isGradeValid((String[]) grades);
        };
    }
}
