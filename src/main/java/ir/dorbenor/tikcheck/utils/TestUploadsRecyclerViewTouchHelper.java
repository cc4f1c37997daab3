/*
 * Swipe-to-delete for the test uploads list, where only right swipes are enabled and a swipe opens
 * a confirmation dialog. While swiping, onChildDraw paints a gray or delete-colored rounded
 * background with a delete icon at the left. Pressing yes calls the adapter's deleteTestUpload for
 * the swiped position and closes the dialog within the same click handler. Cancelling or pressing
 * no redraws the row back into place.
 */
package ir.dorbenor.tikcheck.utils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.DialogInterface;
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

import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.adapter.TestUploadsAdapter;

public class TestUploadsRecyclerViewTouchHelper extends ItemTouchHelper.SimpleCallback {
    private TestUploadsAdapter adapter;
    private Resources resources;

    public TestUploadsRecyclerViewTouchHelper(
            TestUploadsAdapter testUploadsAdapter,
            Resources resources
    ) {
        // Only RIGHT is passed as the swipe direction and no drag flags are set, so left swipes
        // and dragging are disabled.
        super(0, ItemTouchHelper.RIGHT);
        this.adapter = testUploadsAdapter;
        this.resources = resources;
    }

    /**
     * Same dp-to-pixel rounding as the participants helper; for example, 8 dp at density 2 is 16
     * px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics()));
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The redraw clears the painted background after the row settles.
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
        // Screen width in dp, converted back to pixels by dp(width) for the one-third threshold.
        int width = (int) (resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density);
        int height = (int) (resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().density);
        RectF rectF = new RectF(
                viewHolder.itemView.getLeft(),
                viewHolder.itemView.getTop(),
                viewHolder.itemView.getRight(),
                viewHolder.itemView.getBottom()
        );
        Paint paint = new Paint();
        // Within a third of the screen width the background is gray, and past it to the right it
        // turns the delete color; no background is painted for other offsets.
        if (Math.abs(dX) < dp(width) / 3) {
            paint.setColor(resources.getColor(R.color.gray, null));
            c.drawRoundRect(rectF, 24f, 24f, paint);
        } else if (dX > dp(width) / 3) {
            paint.setColor(resources.getColor(R.color.delete_color, null));
            c.drawRoundRect(rectF, 24f, 24f, paint);
        }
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

        // The icon appears only for a rightward offset, and it is painted before super.onChildDraw
        // moves the item so it sits in the uncovered space.
        if (dX > 0)
            deleteDrawable.draw(c);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Every dialog callback below captures this swiped position.
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.RIGHT) {
            // remove row
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(adapter.getActivity());
            View dialogView = adapter.getActivity().getLayoutInflater().inflate(R.layout.error_alert_dialog_layout, null);
            alertDialogBuilder.setView(dialogView);
            DialogInterface.OnCancelListener onCancel = dialogInterface -> {
                adapter.notifyItemChanged(position);
            };
            alertDialogBuilder.setOnCancelListener(onCancel);
            AlertDialog _alertDialog = alertDialogBuilder.create();

            TextView titleTextView = dialogView.findViewById(R.id.alertDialog_titleTextView);
            Button yesButton = dialogView.findViewById(R.id.alertDialog_yesButton);
            Button noButton = dialogView.findViewById(R.id.alertDialog_noButton);
            ProgressBar yesProgressBar = dialogView.findViewById(R.id.alertDialog_yesProgressBar);

            titleTextView.setText("پاسخ\u200cبرگ حذف شود؟");

            // The delete runs synchronously inside the click, so the spinner state set here is
            // undone before the handler returns, and the dialog closes right after.
            yesButton.setOnClickListener(view -> {
                yesButton.setClickable(false);
                yesButton.setText("");
                yesProgressBar.setVisibility(View.VISIBLE);
                adapter.deleteTestUpload(position);
                yesButton.setClickable(true);
                yesButton.setText("بله");
                yesProgressBar.setVisibility(View.GONE);
                _alertDialog.dismiss();
            });
            // Pressing no redraws the row so the swiped item slides back without being removed.
            noButton.setOnClickListener(view -> {
                adapter.notifyItemChanged(position);
                _alertDialog.dismiss();
            });

            _alertDialog.show();

        }
    }
}
