/*
 * Shows a list of messages as cards in a dialog and, once it is dismissed, can tell the host
 * MainActivity to update its view. onCreateDialog builds one card per message with the static
 * createMessageCard, in list order, sharing one loaded font. Each card shows the date and time, a
 * gray divider, and the message body rendered from HTML with tappable links. Whether onDismiss
 * notifies the activity depends on the clearIndicator flag given to the constructor.
 */
package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.card.MaterialCardView;

import androidx.core.text.HtmlCompat;

import ir.dorbenor.tikcheck.model.MessageModel;

import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.core.content.res.ResourcesCompat;

public class InboxDialogFragment extends DialogFragment {
    private ImageView closeIcon;
    private LinearLayout messagesLinearView;
    private List<MessageModel> messages;
    private Typeface typefaceIransans;
    /**
     * When true, dismissing the dialog calls MainActivity.updateViewAfterInboxDismiss.
     */
    private boolean clearIndicator;

    public InboxDialogFragment(List<MessageModel> messages, boolean clearIndicator){
        this.messages = messages;
        this.clearIndicator = clearIndicator;
    }

    /**
     * For the fragment manager, which re-creates a shown dialog after the activity is re-created.
     * The re-created dialog has lost its messages and closes itself.
     */
    public InboxDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes a dialog re-created without its message list, because onCreateDialog iterates
        // over that list.
        if (messages == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_inbox, null);

        //hooks
        closeIcon = rootView.findViewById(R.id.inbox_closeIcon);
        messagesLinearView = rootView.findViewById(R.id.messagesLinearView);

        //load required font
        typefaceIransans = ResourcesCompat.getFont(getActivity().getBaseContext(), R.font.iransans);

        closeIcon.setOnClickListener(v -> getDialog().dismiss());

        // Cards are added in the order of the list, so the caller decides the display order.
        for (MessageModel model : messages) {
            MaterialCardView messageCard = createMessageCard(requireActivity(), getContext(), model, typefaceIransans);

            messagesLinearView.addView(messageCard);
        }

        //set the inflated layout as the dialog's view
        dialog.setView(rootView);

        return dialog.create();
    }

    /**
     * Static and driven only by its arguments, so it needs no dialog instance. Sizes are passed
     * through Utility.convertDP with the given context.
     */
    public static MaterialCardView createMessageCard(FragmentActivity activity, Context context, MessageModel model, Typeface typeface) {
        //create the card
        MaterialCardView card = new MaterialCardView(activity, null);

        TableLayout.LayoutParams cardParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // The top margin puts space above each card, including the first one.
        cardParams.setMargins(0, Utility.convertDP(25, context), 0, 0);
        card.setLayoutParams(cardParams);
        card.setRadius(Utility.convertDP(10, context));
        card.setCardElevation(Utility.convertDP(2, context));
        card.setStrokeWidth(0);

        //create a linear layout containing important information about the message and add it to card
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(Utility.convertDP(20, context), Utility.convertDP(20, context),
                Utility.convertDP(20, context), Utility.convertDP(20, context));
        card.addView(linearLayout);

        //create and add a date-time container to linearlayout
        TextView messageDateTime = new TextView(activity);
        // One params object serves both the date view and the message view, so changing it later
        // affects both.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageDateTime.setLayoutParams(textLayoutParams);
        messageDateTime.setTypeface(typeface);
        messageDateTime.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        messageDateTime.setTextColor(context.getResources().getColor(R.color.gray, null));
        // Forces left-to-right order for the date and time text whatever the direction of the
        // surrounding layout.
        messageDateTime.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        messageDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        String date = model.getDate() + " " + model.getTime();
        messageDateTime.setText(date);
        linearLayout.addView(messageDateTime);

        //create and add a gray divider to linearlayout
        View divider = new View(activity);
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.convertDP(1, context));
        dividerLayoutParams.setMargins(0, 0, 0, Utility.convertDP(10, context));
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(context.getResources().getColor(R.color.gray, null));
        linearLayout.addView(divider);

        //create and add message text to linearlayout
        TextView messageText = new TextView(activity);
        messageText.setLayoutParams(textLayoutParams);
        messageText.setTypeface(typeface);
        messageText.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        messageText.setTextColor(context.getResources().getColor(R.color.night, null));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setLinkTextColor(context.getResources().getColor(R.color.eb_blue, null));
        // Without a movement method, links in the rendered HTML are colored but do not respond to
        // taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        //render the message body as HTML, keeping its line breaks
        messageText.setText(HtmlCompat.fromHtml(model.getText().replace("\n", "<br />"), HtmlCompat.FROM_HTML_MODE_LEGACY));
        linearLayout.addView(messageText);

        return card;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs only while attached and only when clearIndicator is set. The cast expects the host
        // activity to be MainActivity.
        if (getActivity() != null && clearIndicator) ((MainActivity)getActivity()).updateViewAfterInboxDismiss();
    }
}
