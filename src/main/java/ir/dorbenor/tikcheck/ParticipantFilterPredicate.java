package ir.dorbenor.tikcheck;

import ir.dorbenor.tikcheck.model.ParticipantModel;

import java.util.function.Predicate;

// Tests a participant against the built code with one of TestUploadActivity's matchers, selected by index.
public final class ParticipantFilterPredicate implements Predicate {
    public final int index;
    public final StringBuilder builder;

    public ParticipantFilterPredicate(StringBuilder builder, int index) {
        this.index = index;
        this.builder = builder;
    }

    /**
     * A non-zero index uses matchesCode200. The builder is read when test runs, so text appended
     * after construction counts.
     */
    @Override
    public boolean test(Object participant) {
        return this.index == 0
                ? TestUploadActivity.matchesCode60(this.builder, (ParticipantModel)participant)
                : TestUploadActivity.matchesCode200(this.builder, (ParticipantModel)participant);
    }
}
