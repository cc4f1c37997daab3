/*
 * A java.util.function Predicate over ParticipantModel values that delegates by mode to a screen's
 * filter method, passing the stored target as that screen's instance.
 */
package ir.dorbenor.tikcheck;

import ir.dorbenor.tikcheck.model.ParticipantModel;

import java.util.function.Predicate;

public final class ParticipantFilter implements Predicate {

    public final int mode;
    public final Object target;

    public ParticipantFilter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean test(Object participant) {
        // Modes 0 and 1 need an AnswerSheetDialogFragment target, for the 60 and 200 sheets; any
        // other mode needs a TestUploadActivity.
        return switch (mode) {
            case 0 -> AnswerSheetDialogFragment.isSheet60Participant(
                    (AnswerSheetDialogFragment) target,
                    (ParticipantModel) participant);
            case 1 -> AnswerSheetDialogFragment.isSheet200Participant(
                    (AnswerSheetDialogFragment) target,
                    (ParticipantModel) participant);
            default -> TestUploadActivity.matchesParticipantCode(
                    (TestUploadActivity) target,
                    (ParticipantModel) participant);
        };
    }
}
