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

import f.d_2;

/**
 * Shows contact cards whose targets come from Utility.contacts as it stands when the dialog is
 * created.
 */
public class SupportDialogFragment extends androidx.fragment.app.DialogFragment {

    private ImageView closeIcon;
    private MaterialCardView eitaaContact;
    private MaterialCardView baleContact;
    private MaterialCardView phoneContact;
    private MaterialCardView websiteContact;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L3.i_2 builder = new L3.i_2(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View dialog_support_view = inflater.inflate(ResourceIds.layout.dialog_support, null);

        closeIcon = dialog_support_view.findViewById(ResourceIds.id.support_closeIcon);
        eitaaContact = dialog_support_view.findViewById(ResourceIds.id.eitaaContact);
        baleContact = dialog_support_view.findViewById(ResourceIds.id.baleContact);
        phoneContact = dialog_support_view.findViewById(ResourceIds.id.phoneContact);
        websiteContact = dialog_support_view.findViewById(ResourceIds.id.websiteContact);

        // dismiss() closes without firing an OnCancelListener, unlike the cancel() used by the
        // settings dialog.
        closeIcon.setOnClickListener(v -> {
            getDialog().dismiss();

        });

        // each contact card opens its link only if a matching contact was loaded
        Utility.contacts.stream().filter(t -> t.getContact_name().equals("eitaa")).findFirst().ifPresent(eitaaCnt -> {
            // Because of findFirst, only the first contact named exactly "eitaa" counts. The match
            // is case-sensitive, and a null name makes equals throw.
            eitaaContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is read at tap time from the captured contact and appended after
                    // the fixed prefix, so it must be the bare name without a leading slash.
                    String contact_value = eitaaCnt.getContact_value();
                    if (!contact_value.isEmpty()) {
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://eitaa.com/".concat(contact_value)));
                        startActivity(intent);
                    }
                }
            });
        });

        Utility.contacts.stream().filter(t -> t.getContact_name().equals("bale")).findFirst().ifPresent(baleCnt -> {
            baleContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String contact_value = baleCnt.getContact_value();
                    if (!contact_value.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ble.ir/".concat(contact_value)));
                        startActivity(intent);
                    }
                }
            });
        });

        Utility.contacts.stream().filter(t -> t.getContact_name().equals("phone")).findFirst().ifPresent(phoneCnt -> {
            phoneContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String contact_value = phoneCnt.getContact_value();
                    if (!contact_value.isEmpty()) {
                        // ACTION_DIAL only fills in the dialer, so no CALL_PHONE permission is
                        // needed. The value goes after "tel:" unchanged.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(contact_value)));
                        startActivity(intent);
                    }
                }
            });
        });

        Utility.contacts.stream().filter(t -> t.getContact_name().equals("website")).findFirst().ifPresent(webCnt -> {
            websiteContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String contact_value = webCnt.getContact_value();
                    if (!contact_value.isEmpty()) {
                        // Unlike the other cards, no prefix is added here, so the stored value
                        // must be a complete URI with its own scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact_value));
                        startActivity(intent);
                    }
                }
            });
        });

        // attach the inflated layout as the dialog's custom view
        ((d_2) builder.b).j = dialog_support_view;
        return builder.c();

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog){
        super.onDismiss(dialog);
    }

}
