/*
 * Swipe handling for the participants list: a right swipe opens a confirmation dialog whose yes
 * button is a ParticipantDeleteClickListener, and a left swipe asks the adapter to open the edit
 * dialog. While a row is being swiped, onChildDraw paints a colored rounded background and a
 * delete or edit icon beneath it. The helper also carries the adapter, the API service and the
 * Disposable of the latest delete request, which the listener reads and writes through the static
 * accessors.
 */
package ir.dorbenor.tikcheck.utils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.disposables.Disposable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import ir.dorbenor.tikcheck.ApiService;
import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.adapter.ParticipantsAdapter;
import ir.dorbenor.tikcheck.model.ParticipantModel;

public class ParticipantsRecyclerViewTouchHelper extends ItemTouchHelper.SimpleCallback {
    private ParticipantsAdapter adapter;
    private Resources resources;
    /**
     * Set by ParticipantDeleteClickListener after subscribing and disposed in its cleanup; it
     * holds only the latest request.
     */
    private Disposable disposable;
    /**
     * Obtained once in the constructor and shared by every delete started from this helper.
     */
    private ApiService apiService;

    public ParticipantsRecyclerViewTouchHelper(
            ParticipantsAdapter participantsAdapter,
            Resources resources
    ) {
        // Drag flags of 0 disable dragging, and both horizontal directions are swipeable.
        super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
        this.adapter = participantsAdapter;
        this.resources = resources;
        apiService = ApiHelper.getApiService();
    }

    public static ParticipantsAdapter getAdapter(ParticipantsRecyclerViewTouchHelper helper) {
        return helper.adapter;
    }

    public static ApiService getApiService(ParticipantsRecyclerViewTouchHelper helper) {
        return helper.apiService;
    }

    public static Disposable getDisposable(ParticipantsRecyclerViewTouchHelper helper) {
        return helper.disposable;
    }

    public static void setDisposable(ParticipantsRecyclerViewTouchHelper helper, Disposable disposable) {
        helper.disposable = disposable;
    }

    /**
     * Converts dp to whole pixels; for example, 8 dp at density 2.75 is 22 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics()));
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Invalidating forces a redraw, so the swipe background painted in onChildDraw is cleared
        // once the row settles.
        recyclerView.invalidate();
    }

    @Override
    public void onChildDraw(
            @NonNull Canvas c,
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive
    ) {
        // Screen width in dp, which dp(width) converts back to pixels. For example, 1080 px at
        // density 3 gives 360 dp and converts back to 1080 px, so the threshold below is 360 px.
        int width = (int) (resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density);
        int height = (int) (resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().density);
        RectF rectF = new RectF(
                viewHolder.itemView.getLeft(),
                viewHolder.itemView.getTop(),
                viewHolder.itemView.getRight(),
                viewHolder.itemView.getBottom()
        );
        Paint paint = new Paint();
        // Below a third of the screen width in either direction the background is gray; past that
        // to the right it takes the delete color, and other offsets get the edit color.
        if (Math.abs(dX) < dp(width) / 3) {
            paint.setColor(resources.getColor(R.color.gray, null));
            c.drawRoundRect(rectF, 24f, 24f, paint);
        } else if (dX > dp(width) / 3) {
            paint.setColor(resources.getColor(R.color.delete_color, null));
            c.drawRoundRect(rectF, 24f, 24f, paint);
        } else {
            paint.setColor(resources.getColor(R.color.edit_color, null));
            c.drawRoundRect(rectF, 24f, 24f, paint);
        }
        // Each icon sits this margin plus 8 dp in from its side, aligned to the row's top.
        int intrinsicMargin = Math.round(resources.getDimension(R.dimen.text_margin));
        // set delete button
        Drawable deleteDrawable = resources.getDrawable(R.drawable.baseline_delete_24, null);
        deleteDrawable.setTint(0xFFFFFFFF);
        deleteDrawable.setBounds(
                new Rect(
                        intrinsicMargin + dp(8),
                        (viewHolder.itemView.getTop() + intrinsicMargin),
                        intrinsicMargin + deleteDrawable.getIntrinsicWidth() + dp(8),
                        (viewHolder.itemView.getTop() + deleteDrawable.getIntrinsicHeight() + intrinsicMargin)
                )
        );
        // set edit button
        Drawable editDrawable = resources.getDrawable(R.drawable.baseline_edit_24, null);
        editDrawable.setTint(0xFFFFFFFF);
        // The edit icon is anchored to the screen's right edge, not to the item's right edge.
        editDrawable.setBounds(
                new Rect(
                        dp(width) - intrinsicMargin - editDrawable.getIntrinsicWidth() - dp(8),
                        (viewHolder.itemView.getTop() + intrinsicMargin),
                        dp(width) - intrinsicMargin - dp(8),
                        (viewHolder.itemView.getTop() + editDrawable.getIntrinsicWidth() + intrinsicMargin)
                )
        );

        // Background and icon are painted before super.onChildDraw translates the item, so they
        // appear in the space the row slides away from. A rightward offset shows the delete icon;
        // otherwise the edit icon is shown.
        if (dX > 0)
            deleteDrawable.draw(c);
        else
            editDrawable.draw(c);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Moves are refused, so this callback handles swipes only.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read once and captured by the dialog callbacks, so all of them act on
        // the row that was swiped.
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.RIGHT) {
            // remove row
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(adapter.getContext());
            View dialogView = adapter.getFragment().requireActivity().getLayoutInflater().inflate(R.layout.error_alert_dialog_layout, null);
            alertDialogBuilder.setView(dialogView);
            // Cancelling the dialog redraws the row, bringing the swiped item back since nothing
            // was deleted.
            alertDialogBuilder.setOnCancelListener(dialogInterface -> {
                adapter.notifyItemChanged(position);
            });
            AlertDialog _alertDialog = alertDialogBuilder.create();

            TextView titleTextView = dialogView.findViewById(R.id.alertDialog_titleTextView);
            Button yesButton = dialogView.findViewById(R.id.alertDialog_yesButton);
            Button noButton = dialogView.findViewById(R.id.alertDialog_noButton);
            ProgressBar yesProgressBar = dialogView.findViewById(R.id.alertDialog_yesProgressBar);

            titleTextView.setText("داوطلب حذف شود؟");

            // The model is read before the dialog opens, so the request uses the id of the
            // participant that was swiped.
            ParticipantModel participantToDelete = adapter.getParticipant(position);
            // The listener receives the dialog and its views, and resets and dismisses them when
            // the request ends.
            yesButton.setOnClickListener(new ParticipantDeleteClickListener(this, yesButton, yesProgressBar, participantToDelete, position, _alertDialog));
            noButton.setOnClickListener(view -> {
                // Pressing no redraws the row so it slides back, then closes the dialog.
                adapter.notifyItemChanged(position);
                _alertDialog.dismiss();
            });

            _alertDialog.show();

        } else if (direction == ItemTouchHelper.LEFT) {
            // A left swipe skips the dialog and passes the position straight to the adapter.
            adapter.openEditParticipantDialog(position);

        }
    }
}
