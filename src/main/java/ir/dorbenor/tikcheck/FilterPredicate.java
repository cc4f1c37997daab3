/*
 * Tests an item with the filter chosen by the index fixed at construction, so one class can serve
 * as several stream filters. Indexes 0 to 5 cast the item to a contact or message model and
 * delegate to a static check in MainActivity or SupportDialogFragment.
 */
package ir.dorbenor.tikcheck;

import java.util.Objects;
import java.util.function.Predicate;

// Stream filters, selected by index.
public final class FilterPredicate implements Predicate{
    public final int index;
    @Override
    public boolean test(java.lang.Object p1) {
        // The cast must fit the index: index 1 given a ContactModel throws ClassCastException.
        switch(index){
            case 0:return MainActivity.matchesContact((ir.dorbenor.tikcheck.model.ContactModel)p1);
            case 1:return MainActivity.matchesMessage((ir.dorbenor.tikcheck.model.MessageModel)p1);
            case 2:return SupportDialogFragment.isEitaaContact((ir.dorbenor.tikcheck.model.ContactModel)p1);
            case 3:return SupportDialogFragment.isBaleContact((ir.dorbenor.tikcheck.model.ContactModel)p1);
            case 4:return SupportDialogFragment.isPhoneContact((ir.dorbenor.tikcheck.model.ContactModel)p1);
            case 5:return SupportDialogFragment.isWebsiteContact((ir.dorbenor.tikcheck.model.ContactModel)p1);
            // Any index outside 0 to 5 keeps only non-null items.
            default: return Objects.nonNull(p1);
        }
    }

    public FilterPredicate(int index) {
        this.index = index;
    }
}
