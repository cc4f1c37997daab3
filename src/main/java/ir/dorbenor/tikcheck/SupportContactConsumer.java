/*
 * Hands a ContactModel to one of four static bind methods of SupportDialogFragment, chosen by the
 * index set at construction, along with the fragment held since then.
 */
package ir.dorbenor.tikcheck;

import java.util.function.Consumer;

// Contact consumers of SupportDialogFragment, selected by index.
public final class SupportContactConsumer implements Consumer{
    public final int index;
    public final SupportDialogFragment fragment;
    @Override
    public void accept(java.lang.Object p1) {
        // The item is cast to ContactModel whatever the index, so any other type throws
        // ClassCastException.
        switch(index){
            case 0:SupportDialogFragment.bindEitaaContact(this.fragment, (ir.dorbenor.tikcheck.model.ContactModel)p1); return;
            case 1:SupportDialogFragment.bindBaleContact(this.fragment, (ir.dorbenor.tikcheck.model.ContactModel)p1); return;
            case 2:SupportDialogFragment.bindPhoneContact(this.fragment, (ir.dorbenor.tikcheck.model.ContactModel)p1); return;
            // Index 3 and every unmatched index bind the contact as a website.
            default: SupportDialogFragment.bindWebsiteContact(this.fragment, (ir.dorbenor.tikcheck.model.ContactModel)p1); return;
        }
    }


    public SupportContactConsumer(SupportDialogFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
