/*
 * Shows a support dialog with a close icon and four contact cards. onCreateDialog inflates the
 * layout and finds the views. For each card it streams the shared Utility.contacts list, takes the
 * first entry that passes a FilterPredicate, and hands it to a SupportContactConsumer. The static
 * helpers test a ContactModel's name against a fixed string, or give a card a click listener that
 * opens a view or dial intent built from the contact's value. Each bind helper reads a card field
 * from the fragment it receives, so it needs those fields assigned first, as onCreateDialog does.
 */
package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ir.dorbenor.tikcheck.model.ContactModel;

public class SupportDialogFragment extends androidx.fragment.app.DialogFragment {

    private ImageView closeIcon;
    private MaterialCardView eitaaContact;
    private MaterialCardView baleContact;
    private MaterialCardView phoneContact;
    private MaterialCardView websiteContact;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the activity as its context; requireActivity on the next line throws
        // if the fragment is not attached.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View dialog_support_view = inflater.inflate(ResourceIds.layout.dialog_support, null);

        // This layout's close icon has its own id, distinct from the settings dialog's closeIcon.
        closeIcon = dialog_support_view.findViewById(ResourceIds.id.support_closeIcon);
        eitaaContact = dialog_support_view.findViewById(ResourceIds.id.eitaaContact);
        baleContact = dialog_support_view.findViewById(ResourceIds.id.baleContact);
        phoneContact = dialog_support_view.findViewById(ResourceIds.id.phoneContact);
        websiteContact = dialog_support_view.findViewById(ResourceIds.id.websiteContact);

        // The lambda passes this fragment to handleClick, which dismisses the dialog.
        closeIcon.setOnClickListener(v -> {
            handleClick(this, v);

        });

        // each contact card opens its link only if a matching contact was loaded
        Utility.contacts.stream().filter(new FilterPredicate(2)).findFirst().ifPresent(new SupportContactConsumer(this, 0));

        // Each stream stops at its first match, so with duplicate entries only the earliest one in
        // list order reaches the consumer; with no match, ifPresent does nothing and this code
        // sets no listener on that card.
        Utility.contacts.stream().filter(new FilterPredicate(3)).findFirst().ifPresent(new SupportContactConsumer(this, 1));

        Utility.contacts.stream().filter(new FilterPredicate(4)).findFirst().ifPresent(new SupportContactConsumer(this, 2));

        Utility.contacts.stream().filter(new FilterPredicate(5)).findFirst().ifPresent(new SupportContactConsumer(this, 3));

        // attach the inflated layout as the dialog's custom view
        builder.setView(dialog_support_view);
        return builder.create();

    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog){
        super.onDismiss(dialog);
    }

    /**
     * dismiss rather than cancel, so the dialog's cancel listener is not triggered; getDialog
     * returns null if the fragment holds no dialog.
     */
    static void handleClick(SupportDialogFragment fragment, View v) {
        fragment.getDialog().dismiss();
    }

    /**
     * An exact, case-sensitive match through equals; a name in different letter case does not
     * match, and a null name throws.
     */
    static boolean isEitaaContact(ContactModel t) {
        return t.getContact_name().equals("eitaa");
    }

    /**
     * The listener holds on to the contact object and reads its value at click time, not when
     * binding, so later changes to that same object are seen.
     */
    static void bindEitaaContact(SupportDialogFragment fragment, ContactModel eitaaCnt) {
        fragment.eitaaContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact_value = eitaaCnt.getContact_value();
                // An empty value opens nothing; a null value would throw on isEmpty.
                if (!contact_value.isEmpty()) {
                    // The value is appended as a path to a fixed web base address, so it must be a
                    // bare handle rather than a full address: a value of abc gives the base
                    // followed by abc.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://eitaa.com/".concat(contact_value)));
                    // startActivity throws ActivityNotFoundException if no installed app can
                    // handle the intent.
                    fragment.startActivity(intent);
                }
            }
        });
    }

    /**
     * Same exact, case-sensitive test as isEitaaContact, against a different name.
     */
    static boolean isBaleContact(ContactModel t) {
        return t.getContact_name().equals("bale");
    }

    static void bindBaleContact(SupportDialogFragment fragment, ContactModel baleCnt) {
        fragment.baleContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact_value = baleCnt.getContact_value();
                if (!contact_value.isEmpty()) {
                    // Same pattern as the eitaa card, with a different fixed base address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ble.ir/".concat(contact_value)));
                    fragment.startActivity(intent);
                }
            }
        });
    }

    static boolean isPhoneContact(ContactModel t) {
        return t.getContact_name().equals("phone");
    }

    static void bindPhoneContact(SupportDialogFragment fragment, ContactModel phoneCnt) {
        fragment.phoneContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact_value = phoneCnt.getContact_value();
                if (!contact_value.isEmpty()) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(contact_value)));
                    fragment.startActivity(intent);
                }
            }
        });
    }

    static boolean isWebsiteContact(ContactModel t) {
        return t.getContact_name().equals("website");
    }

    static void bindWebsiteContact(SupportDialogFragment fragment, ContactModel webCnt) {
        fragment.websiteContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contact_value = webCnt.getContact_value();
                if (!contact_value.isEmpty()) {
                    // Unlike the other cards, the value is parsed as a complete address, so it
                    // must include its own scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact_value));
                    fragment.startActivity(intent);
                }
            }
        });
    }
}
