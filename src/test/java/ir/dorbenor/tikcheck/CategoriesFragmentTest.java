/*
 * Drives the categories tab of the participants screen against the backend stub that BackendTest
 * starts for each test. Each test signs in through the API, builds the screen, selects the second
 * tab and waits for its list. It then acts through the add button or a swipe and checks both the
 * rows on screen and what the server returns afterwards. Adapter change notifications are recorded
 * with offMainThreadChanges, and the list of off-main threads must stay empty. Each row's text is
 * the category name followed by a number in parentheses.
 */
package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.dorbenor.tikcheck.model.CategoryModel;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static ir.dorbenor.tikcheck.ParticipantsActivityTest.dialog;
import static ir.dorbenor.tikcheck.ParticipantsActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs of the categories tab: list, add, rename (swipe left), delete (swipe right). */
@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest extends BackendTest
{
	/**
	 * Built anew in open before every test, so no screen state carries over between tests.
	 */
	ParticipantsActivity activity;
	
	@Before
	public void open() throws Exception
	{
		// Must run before buildActivity: the screen reads the token, categories, participants and
		// new code from Utility while it is being created.
		ParticipantsActivityTest.signIn();
		activity = Robolectric.buildActivity(ParticipantsActivity.class).setup().get();
		((TabLayout) activity.findViewById(R.id.participants_tabLayout)).getTabAt(1).select();
		// The tab's content is not in the view hierarchy yet, so list() returns null until the
		// looper has run the tab switch.
		waitFor(() -> list() != null);
	}
	
	/**
	 * Looked up on each call rather than cached, because the view is absent at first and waitFor
	 * polls this method.
	 */
	RecyclerView list()
	{
		return activity.findViewById(R.id.participants_category_categoriesRecyclerView);
	}
	
	/**
	 * Blocking call to the stub, giving the server's view of the categories independent of what
	 * the UI shows.
	 */
	static List<CategoryModel> serverCategories()
	{
		return ApiHelper.getApiService().getCategories(Utility.authToken).blockingGet().body().getCategories();
	}
	
	String row(int position)
	{
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, which
		// makes this line throw.
		return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.categoryName)).getText().toString();
	}
	
	@Test
	public void listsAndAddsCategory()
	{
		// The first of the two seeded categories.
		assertEquals("کلاس الف (1)", row(0));
		// Registered before the click, so the insert triggered by saving is observed.
		List<String> offMain = offMainThreadChanges(list());
		activity.findViewById(R.id.participants_category_addCategoryButton).performClick();
		View sheet = dialog(activity, AddNewParticipantCategory.class).requireView();
		View save = sheet.findViewById(R.id.addCategoryButton);
		// Save starts disabled while the name field is empty.
		assertTrue(!save.isEnabled());
		((EditText) sheet.findViewById(R.id.categoryNameInput)).setText("کلاس ج");
		save.performClick();
		
		// Three rows means the two seeded categories plus the new one; a null tag lookup means the
		// sheet has closed.
		waitFor(() -> list().getAdapter().getItemCount() == 3 && activity.getSupportFragmentManager().findFragmentByTag(AddNewParticipantCategory.TAG) == null);
		// The new category is appended, so it sits at index 2 both on the server and in the shared
		// Utility.categories list.
		assertEquals("کلاس ج", serverCategories().get(2).getName());
		assertEquals("کلاس ج", Utility.categories.get(2).getName());
		// Equality with an empty list proves that no change notification arrived off the main
		// thread.
		assertEquals(List.of(), offMain);
	}
	
	@Test
	public void swipeLeftRenamesCategory() throws Exception
	{
		List<String> offMain = offMainThreadChanges(list());
		// A left swipe on row 1 opens the same sheet in edit mode, prefilled with that row's name.
		swipe(list(), 1, ItemTouchHelper.LEFT);
		View sheet = dialog(activity, AddNewParticipantCategory.class).requireView();
		EditText name = sheet.findViewById(R.id.categoryNameInput);
		assertEquals("کلاس ب", name.getText().toString());
		name.setText("کلاس دوم");
		sheet.findViewById(R.id.addCategoryButton).performClick();
		
		// Polls until the row shows the new name, because the update returns on another thread.
		waitFor(() -> "کلاس دوم (2)".equals(row(1)));
		assertEquals("کلاس دوم", serverCategories().get(1).getName());
		assertEquals(List.of(), offMain);
	}
	
	@Test
	public void swipeRightDeletesCategory() throws Exception
	{
		List<String> offMain = offMainThreadChanges(list());
		// A right swipe on row 0 shows a confirmation dialog, the latest one Robolectric recorded,
		// before anything is deleted.
		swipe(list(), 0, ItemTouchHelper.RIGHT);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.alertDialog_yesButton).performClick();
		
		// One row left: two seeded minus the deleted one.
		waitFor(() -> list().getAdapter().getItemCount() == 1 && !confirm.isShowing());
		// The only remaining server category has id 2, so the deleted row was the one with id 1.
		assertEquals(2, serverCategories().get(0).getId());
		assertEquals(List.of(), offMain);
	}
	
	/** A rename the server refuses leaves the row as it was and shows the server's message with its status. */
	@Test
	public void refusedRenameKeepsRow() throws Exception
	{
		// The category is removed on the server only; the screen still lists it, so the rename
		// below targets a category the server no longer has.
		ApiHelper.getApiService().deleteCategory(Utility.authToken, 2).blockingGet();
		swipe(list(), 1, ItemTouchHelper.LEFT);
		View sheet = dialog(activity, AddNewParticipantCategory.class).requireView();
		((EditText) sheet.findViewById(R.id.categoryNameInput)).setText("کلاس دوم");
		sheet.findViewById(R.id.addCategoryButton).performClick();
		
		// Waits for any toast, because the refusal comes back asynchronously.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(105)"));
		// The row keeps both its old name and its number.
		assertEquals("کلاس ب (2)", row(1));
	}
}
