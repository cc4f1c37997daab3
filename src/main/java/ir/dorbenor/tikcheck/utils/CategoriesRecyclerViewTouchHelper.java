/*
 * Handles swipes on a category list: dragging is off, and a swipe paints a rounded colour band
 * with a delete or edit icon behind the row. A left swipe hands the row to the adapter's edit
 * dialog. A right swipe asks for confirmation, then sends the delete request on the IO scheduler
 * and handles the reply on the main thread. Status 100 removes the row; other outcomes restore it
 * and show a toast, and the dialog is then reset and dismissed.
 */
package ir.dorbenor.tikcheck.utils;

import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import io.reactivex.rxjava3.exceptions.Exceptions;

import androidx.appcompat.app.AlertDialog;

import ir.dorbenor.tikcheck.ApiService;
import ir.dorbenor.tikcheck.R;
import ir.dorbenor.tikcheck.Utility;
import ir.dorbenor.tikcheck.adapter.ParticipantsCategoryAdapter;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.CategoryModel;

import retrofit2.Response;

public class CategoriesRecyclerViewTouchHelper extends ItemTouchHelper.SimpleCallback
{
	private final ParticipantsCategoryAdapter adapter;
	
	private final ApiService apiService;
	
	private final Resources resources;
	
	private Disposable disposable;
	
	
	public CategoriesRecyclerViewTouchHelper(ParticipantsCategoryAdapter adapter, Resources resources)
	{
		// Swipe directions: left (4) and right (8)
		super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		
		this.adapter = adapter;
		this.resources = resources;
		apiService = ApiHelper.getApiService();
	}
	
	
	/**
	 * Static entry points for CategoriesCallback, DeferredAction and GeneralModelConsumer.
	 */
	static SingleSource processDeleteResponse(CategoriesRecyclerViewTouchHelper helper, int position, Response<API_GeneralModel> response) throws ApiException
	{
		// Each static entry forwards to the matching private instance method on the given helper,
		// so code outside this class can reach those methods.
		return helper.handleDeleteResponse(position, response);
	}
	
	static void dispatchDeleteSuccess(API_GeneralModel generalModel)
	{
		acceptDeleteResult(generalModel);
	}
	
	static void dispatchDeleteError(CategoriesRecyclerViewTouchHelper helper, int position, Throwable throwable)
	{
		helper.onDeleteError(position, throwable);
	}
	
	static void resetYesButton(CategoriesRecyclerViewTouchHelper helper, Button button, ProgressBar progressBar, AlertDialog alertDialog)
	{
		helper.resetDeleteDialog(button, progressBar, alertDialog);
	}
	
	
	private int dp(int pixels)
	{
		// Converts the argument from density-independent units to whole pixels; at density 2.0,
		// dp(8) gives 16.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, resources.getDisplayMetrics()));
	}
	
	
	private SingleSource handleDeleteResponse(int position, Response<API_GeneralModel> deleteResponse) throws ApiException
	{
		// A non-2xx HTTP reply fails with the HTTP code and reason phrase before the body is read.
		if (!deleteResponse.isSuccessful())
		{
			throw new ApiException(deleteResponse.code(), deleteResponse.message());
		}
		
		API_GeneralModel response = deleteResponse.body();
		
		// Only server status 100 counts as a deleted category. Because flatMap follows
		// observeOn(mainThread), the adapter row is removed on the main thread before the body is
		// emitted.
		if (response != null && response.getStatus() == 100)
		{
			adapter.deleteCategory(position);
			return Single.just(response);
		}
		else if (response != null)
		{
			// A body with any other status fails with the server's own status and message, which
			// onDeleteError then shows.
			throw new ApiException(response.getStatus(), response.getMessage());
		}
		
		// A successful reply with no body fails with status 0 and a fixed error text.
		throw new ApiException(0, "خطا در ارتباط با سرور!");
	}
	
	
	/**
	 * Success needs no more work here, because handleDeleteResponse has already removed the row.
	 */
	private static void acceptDeleteResult(API_GeneralModel t)
	{
	
	}
	
	
	private void onDeleteError(int position, Throwable e)
	{
		// Redraws the swiped row so it slides back into the list instead of staying swiped away.
		adapter.notifyItemChanged(position);
		
		boolean isApiException = (e instanceof ApiException);
		// Errors other than ApiException show status -1 and their own message, so an exception
		// with message timeout shows as "timeout (-1)".
		int statusCode = isApiException ? ((ApiException) e).getStatusCode() : -1;
		String message = isApiException ? ((ApiException) e).getErrorMessage() : e.getMessage();
		
		Toast.makeText(adapter.getContext(), message + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
	}
	
	
	private void resetDeleteDialog(Button alertDialog_yesButton, ProgressBar alertDialog_yesProgressBar, AlertDialog alertDialog)
	{
		// Runs from doFinally after success, error or disposal; disposing first stops a request
		// that is still running from delivering into a dismissed dialog.
		if (disposable != null && !disposable.isDisposed())
		{
			disposable.dispose();
		}
		
		alertDialog_yesButton.setClickable(true);
		alertDialog_yesButton.setText("بله");
		alertDialog_yesProgressBar.setVisibility(View.GONE);
		alertDialog.dismiss();
	}
	
	
	@Override
	public void clearView(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder)
	{
		super.clearView(recyclerView, viewHolder);
		// Forces a redraw so the band and icon painted in onChildDraw disappear once the row
		// settles.
		recyclerView.invalidate();
	}
	
	
	@Override
	public void onChildDraw(
		@androidx.annotation.NonNull Canvas c,
		@androidx.annotation.NonNull RecyclerView recyclerView,
		@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder,
		float dX,
		float dY,
		int actionState,
		boolean isCurrentlyActive)
	{
		// Takes the width in dp, truncated to an int, then converts it back to pixels: 1080 px at
		// density 2.75 gives 392 dp, then 1078 px.
		int screenWidth = dp((int) (resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density));
		
		float x = viewHolder.itemView.getLeft();
		float y = viewHolder.itemView.getTop();
		float width = viewHolder.itemView.getRight();
		float height = viewHolder.itemView.getBottom();
		
		RectF rect = new RectF(x, y, width, height);
		
		Paint paint = new Paint();
		
		// The colour is chosen against a third of the width, which is 359 when the width is 1078.
		// A shorter swipe either way is gray, a longer right swipe takes the delete colour and a
		// longer left swipe takes the edit colour.
		if (Math.abs(dX) < (screenWidth / 3))
		{
			paint.setColor(resources.getColor(R.color.gray, null));
			c.drawRoundRect(rect, 24, 24, paint);
		}
		else if (dX > (screenWidth / 3))
		{
			paint.setColor(resources.getColor(R.color.delete_color, null));
			c.drawRoundRect(rect, 24, 24, paint);
		}
		else
		{
			paint.setColor(resources.getColor(R.color.edit_color, null));
			c.drawRoundRect(rect, 24, 24, paint);
		}
		
		int horizontalMargin = Math.round(resources.getDimension(R.dimen.text_margin));
		
		Drawable icon = resources.getDrawable(R.drawable.baseline_delete_24, null);
		icon.setTint(Color.WHITE);
		icon.setBounds(
			new Rect(
				horizontalMargin + dp(8),
				viewHolder.itemView.getTop() + horizontalMargin,
				horizontalMargin + icon.getIntrinsicWidth() + dp(8),
				viewHolder.itemView.getTop() + icon.getIntrinsicHeight() + horizontalMargin
			)
		);
		
		Drawable icon2 = resources.getDrawable(R.drawable.baseline_edit_24, null);
		icon2.setTint(Color.WHITE);
		icon2.setBounds(
			new Rect(
				screenWidth - horizontalMargin - icon2.getIntrinsicWidth() - dp(8),
				viewHolder.itemView.getTop() + horizontalMargin,
				screenWidth - horizontalMargin - dp(8),
				viewHolder.itemView.getTop() + icon2.getIntrinsicWidth() + horizontalMargin
			)
		);
		
		// A positive dX means a right swipe, so only the delete icon shows; a zero or negative dX
		// shows the edit icon.
		if (dX > 0)
		{
			icon.draw(c);
		}
		else
		{
			icon2.draw(c);
		}
		
		// Called last so the translated row is drawn over the band and the icon.
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}
	
	
	@Override
	public boolean onMove(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, @androidx.annotation.NonNull RecyclerView.ViewHolder target)
	{
		// Returning false rejects every move; with drag directions set to 0, no drag starts
		// anyway.
		return false;
	}
	
	
	@Override
	public void onSwiped(@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, int direction)
	{
		int position = viewHolder.getAdapterPosition();
		
		// 4 = swiped left
		if (direction == 4)
		{
			//────────  EDIT CATEGORY  ────────//
			
			adapter.openEditCategoryDialog(position);
		}
		// 8 = swiped right
		else if (direction == 8)
		{
			//────────  DELETE CATEGORY  ────────//
			
			MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(adapter.getContext());
			
			View alertDialogView = adapter.getFragment().requireActivity().getLayoutInflater().inflate(R.layout.error_alert_dialog_layout, null);
			alertDialogBuilder.setView(alertDialogView);
			
			// Cancelling by back press or by a tap outside the dialog restores the swiped row.
			alertDialogBuilder.setOnCancelListener(dialog ->
			{
				adapter.notifyItemChanged(position);
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			Button alertDialog_yesButton = alertDialogView.findViewById(R.id.alertDialog_yesButton);
			Button alertDialog_noButton = alertDialogView.findViewById(R.id.alertDialog_noButton);
			ProgressBar alertDialog_yesProgressBar = alertDialogView.findViewById(R.id.alertDialog_yesProgressBar);
			
			CategoryModel category = adapter.getCategory(position);
			
			alertDialog_yesButton.setOnClickListener(
				_alertDialog_yesButton ->
				{
					// Disabling the button and swapping its label for a spinner blocks a second
					// delete request while one is running.
					alertDialog_yesButton.setClickable(false);
					alertDialog_yesButton.setText("");
					alertDialog_yesProgressBar.setVisibility(View.VISIBLE);
					
					Single<Response<API_GeneralModel>> single = apiService.deleteCategory(Utility.authToken, category.getId());
					
					// Map the response to a result, running the request on the IO scheduler
					Single deleteSingle = single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(
						response -> handleDeleteResponse(position, response)
					);
					// A second observeOn to the main thread below makes doFinally, and so the
					// dialog reset, run on the main thread.
					Scheduler mainThread = AndroidSchedulers.mainThread();
					
					// Routes success to acceptDeleteResult and any failure, including the
					// ApiExceptions thrown in handleDeleteResponse, to onDeleteError.
					io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver deleteSubscription = new io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver(
						result -> acceptDeleteResult((API_GeneralModel) result),
						t -> onDeleteError(position, (Throwable) t)
					);
					
					// Observe on the main thread and reset the dialog once finished
					try
					{
						// doFinally resets and dismisses the dialog once the request ends by
						// success, error or disposal.
						Single finallySingle = deleteSingle.observeOn(mainThread).doFinally(
							() -> resetDeleteDialog(alertDialog_yesButton, alertDialog_yesProgressBar, alertDialog)
						);
						
						try
						{
							finallySingle.subscribe(deleteSubscription);
						}
						catch (NullPointerException e)
						{
							throw e;
						}
						catch (Throwable e)
						{
							// Only NullPointerException escapes unchanged. Any other throwable
							// goes to Exceptions.throwIfFatal and is rethrown wrapped, with the original as its
							// cause.
							Exceptions.throwIfFatal(e);
							NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
							subscribeError.initCause(e);
							throw subscribeError;
						}
					}
					catch (NullPointerException e)
					{
						throw e;
					}
					catch (Throwable e)
					{
						Exceptions.throwIfFatal(e);
						NullPointerException subscribeError = new NullPointerException("subscribeActual failed");
						subscribeError.initCause(e);
						throw subscribeError;
					}
					
					// Stored after subscribing so that resetDeleteDialog can dispose of it if it
					// is still active.
					disposable = deleteSubscription;
				}
			);
			
			alertDialog_noButton.setOnClickListener(
				_alertDialog_noButton ->
				{
					// dismiss does not fire the cancel listener, so the row has to be restored
					// here as well.
					adapter.notifyItemChanged(position);
					alertDialog.dismiss();
				}
			);
			
			alertDialog.show();
		}
	}
}
