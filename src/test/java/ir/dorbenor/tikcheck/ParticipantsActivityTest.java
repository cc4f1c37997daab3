/*
 * Drives the participants screen against the backend stub, and provides helpers that
 * CategoriesFragmentTest also uses. signIn fills Utility from the API, swipe calls the list's
 * swipe callback directly, and dialog idles the looper and then finds an attached fragment by
 * class. Each test opens the screen after signIn, acts through views, the file dialog or a picker
 * result, and checks the rows, the server's participants and the toasts. List changes must arrive
 * on the main thread. CSV input is served by Robolectric's content resolver from streams
 * registered per URI.
 */
package ir.dorbenor.tikcheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.dorbenor.tikcheck.model.ParticipantModel;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the participants tab: list, add, edit (swipe left), delete (swipe right), CSV template and import. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsActivityTest extends BackendTest
{
	ActivityController<ParticipantsActivity> controller;
	ParticipantsActivity activity;
	
	/** The sign-in state the screen reads, as LoginActivity leaves it. */
	static void signIn() throws Exception
	{
		ApiService api = ApiHelper.getApiService();
		// Login comes first, because each later call needs the token it returns.
		Utility.authToken = api.login("YOUR_APP_SECRET", "school1234").blockingGet().body().getToken();
		Utility.categories = api.getCategories(Utility.authToken).blockingGet().body().getCategories();
		Utility.participants = api.getParticipants(Utility.authToken).blockingGet().body().getParticipants();
		// The code the add sheet shows for the next new participant.
		Utility.newParticipantCode = api.getNewParticipantCode(Utility.authToken).blockingGet().body().getNewCode();
	}
	
	static List<ParticipantModel> serverParticipants()
	{
		// The server's participants in server order, independent of the UI.
		return ApiHelper.getApiService().getParticipants(Utility.authToken).blockingGet().body().getParticipants();
	}
	
	/** The swipe callback the screen attached to its list, swiped on a row. */
	static void swipe(RecyclerView list, int position, int direction) throws Exception
	{
		// Cast to ItemTouchHelper, which attaches itself to the list as an item decoration; this
		// fails with a ClassCastException if another decoration sits at index 0.
		ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
		// The callback is read from a private field, so that onSwiped can be called without
		// simulating a drag.
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
		// The condition holds at once, so this only idles the main looper a single time to run the
		// work queued by the swipe.
		waitFor(() -> true);
	}
	
	/**
	 * Returns the first attached fragment of the class, dialog or not (it also finds the
	 * ParticipantsFragment tab), and otherwise fails with an AssertionError.
	 */
	static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type)
	{
		waitFor(() -> true);
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}
	
	@Before
	public void open() throws Exception
	{
		signIn();
		controller = Robolectric.buildActivity(ParticipantsActivity.class).setup();
		activity = controller.get();
		// A single idle so the list built during setup is laid out before the tests use it.
		waitFor(() -> true);
	}
	
	RecyclerView list()
	{
		return activity.findViewById(R.id.participantsRecyclerView);
	}
	
	@Test
	public void listsAndAddsParticipant()
	{
		// The four seeded participants.
		assertEquals(4, list().getAdapter().getItemCount());
		List<String> offMain = offMainThreadChanges(list());
		// Taken before adding, because a successful add replaces it with a fresh code (checked
		// further down).
		String code = Utility.newParticipantCode;
		activity.findViewById(R.id.addParticipantFabButton).performClick();
		View sheet = dialog(activity, AddNewParticipant.class).requireView();
		assertEquals(code, ((TextView) sheet.findViewById(R.id.participantCode)).getText().toString());
		((EditText) sheet.findViewById(R.id.participantNameInput)).setText("رضا نوری");
		((AutoCompleteTextView) sheet.findViewById(R.id.participantGradeInput)).setText("هفتم");
		AutoCompleteTextView category = sheet.findViewById(R.id.participantCategoryInput);
		// Simulates picking the second entry of the category dropdown; the server then stores
		// category id 2 for the new participant.
		category.getOnItemClickListener().onItemClick(null, null, 1, 1);
		sheet.findViewById(R.id.addParticipantButton).performClick();
		
		// Five rows means four seeded plus the new one; a null tag lookup means the sheet has
		// closed.
		waitFor(() -> list().getAdapter().getItemCount() == 5 && activity.getSupportFragmentManager().findFragmentByTag(AddNewParticipant.TAG) == null);
		// The new participant is appended at index 4.
		ParticipantModel added = serverParticipants().get(4);
		assertEquals("رضا نوری", added.getFullName());
		assertEquals(code, added.getCode());
		assertEquals(2, added.getCategoryId());
		assertTrue(!code.equals(Utility.newParticipantCode));
		assertEquals(List.of(), offMain);
	}
	
	@Test
	public void swipeLeftEditsParticipant() throws Exception
	{
		List<String> offMain = offMainThreadChanges(list());
		swipe(list(), 0, ItemTouchHelper.LEFT);
		View sheet = dialog(activity, AddNewParticipant.class).requireView();
		EditText name = sheet.findViewById(R.id.participantNameInput);
		assertEquals("علی رضایی", name.getText().toString());
		name.setText("علی رضوی");
		sheet.findViewById(R.id.addParticipantButton).performClick();
		
		// Two waits: the server's copy changes first, then the row on screen.
		waitFor(() -> "علی رضوی".equals(serverParticipants().get(0).getFullName()));
		waitFor(() -> "علی رضوی".equals(((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.participantName)).getText().toString()));
		// The edit keeps the participant's category.
		assertEquals(1, serverParticipants().get(0).getCategoryId());
		assertEquals(List.of(), offMain);
	}
	
	@Test
	public void swipeRightDeletesParticipant() throws Exception
	{
		List<String> offMain = offMainThreadChanges(list());
		// Row 1 holds the participant with id 2, which the check further down confirms is gone.
		swipe(list(), 1, ItemTouchHelper.RIGHT);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.alertDialog_yesButton).performClick();
		
		// Three rows are left out of the four.
		waitFor(() -> list().getAdapter().getItemCount() == 3 && !confirm.isShowing());
		assertEquals(3, serverParticipants().size());
		assertTrue(serverParticipants().stream().noneMatch(p -> p.getId() == 2));
		assertEquals(List.of(), offMain);
	}
	
	@Test
	public void savesTemplateToDownloads() throws Exception
	{
		ContentResolver resolver = activity.getContentResolver();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		shadowOf(resolver).setNextDatabaseIdForInserts(0);
		// Together with the id set just above, this sends the app's write into the saved stream.
		shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
		activity.findViewById(R.id.openParticipantsFileFabButton).performClick();
		Dialog fileDialog = dialog(activity, ParticipantsFileDialogFragment.class).requireDialog();
		fileDialog.findViewById(R.id.getTemplateFile).performClick();
		
		// No waiting: the assertions rely on the template being saved during the click.
		assertEquals("students.csv", shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
		try (InputStream template = activity.getAssets().open("students_template.csv"))
		{
			// The saved file must equal the bundled template byte for byte when read as UTF-8.
			assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8), saved.toString("UTF-8"));
		}
	}
	
	/** Imports the template's rows through the file picker; a row whose grade is outside 5..18 is skipped. */
	@Test
	public void importsCsvFile() throws Exception
	{
		String csv;
		try (InputStream template = activity.getAssets().open("students_template.csv"))
		{
			// Adds a row with grade 4, which the import must skip.
			csv = new String(template.readAllBytes(), StandardCharsets.UTF_8) + "کوچک,4\n";
		}
		Uri picked = Uri.parse("content://files/picked.csv");
		// The app reads this stream when it opens the picked URI.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
		activity.findViewById(R.id.openParticipantsFileFabButton).performClick();
		dialog(activity, ParticipantsFileDialogFragment.class).requireDialog().findViewById(R.id.importParticipantsFile).performClick();
		// peek leaves the intent queued; receiveResult then delivers the URI as if the user had
		// picked the file.
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		
		waitFor(() -> "داوطلبین با موفقیت ایجاد شدند.".equals(ShadowToast.getTextOfLatestToast()));
		// Six means four seeded plus the template's imported rows, so the appended row added
		// nothing.
		assertEquals(6, list().getAdapter().getItemCount());
		List<ParticipantModel> all = serverParticipants();
		assertEquals(6, all.size());
		// The numeric grade in the file is stored as a grade name, as in the header test where "
		// 7" becomes the same name.
		assertEquals("هفتم", all.get(4).getGrade());
		assertEquals("0012345678", all.get(4).getNationalCode());
		assertEquals("دهم ریاضی", all.get(5).getGrade());
	}
	
	/** A header row has no numeric grade and is skipped; spaces around a grade are dropped. */
	@Test
	public void importSkipsHeaderRowAndTrimsGrades() throws Exception
	{
		Uri picked = Uri.parse("content://files/header.csv");
		// "name,grade" has no numeric grade, so it is skipped; " 7" must be trimmed before it is
		// read as a number.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("name,grade\nرضا, 7\n".getBytes(StandardCharsets.UTF_8)));
		activity.findViewById(R.id.openParticipantsFileFabButton).performClick();
		ParticipantsFileDialogFragment fileDialog = dialog(activity, ParticipantsFileDialogFragment.class);
		// Calls onPickFile directly, leaving out the picker intent.
		fileDialog.onPickFile(picked);
		
		waitFor(() -> "داوطلبین با موفقیت ایجاد شدند.".equals(ShadowToast.getTextOfLatestToast()));
		// Only one row imported: four seeded plus one.
		assertEquals(5, serverParticipants().size());
		assertEquals("رضا", serverParticipants().get(4).getFullName());
		assertEquals("هفتم", serverParticipants().get(4).getGrade());
		// The import button shows its normal label again after the import.
		assertEquals("بارگذاری فایل", ((TextView) fileDialog.requireDialog().findViewById(R.id.importParticipantsFile)).getText().toString());
	}
	
	/** The tab's own import: an empty file leaves adding open, and a header row is skipped. */
	@Test
	public void tabImportOfEmptyFileKeepsAddingOpenAndSkipsHeaderRow() throws Exception
	{
		// The participants tab fragment, found by class through the same helper that finds
		// dialogs.
		ParticipantsFragment tab = dialog(activity, ParticipantsFragment.class);
		Uri empty = Uri.parse("content://files/empty.csv");
		Uri header = Uri.parse("content://files/header.csv");
		shadowOf(activity.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
		shadowOf(activity.getContentResolver()).registerInputStream(header, new ByteArrayInputStream("name,grade\nرضا,7\n".getBytes(StandardCharsets.UTF_8)));
		tab.onPickFile(empty);
		// After the empty import, the add button must still open the sheet; dialog() would fail
		// otherwise.
		activity.findViewById(R.id.addParticipantFabButton).performClick();
		dialog(activity, AddNewParticipant.class).dismiss();
		
		// The next import still works after the empty one.
		tab.onPickFile(header);
		waitFor(() -> "داوطلبین با موفقیت ایجاد شدند.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("رضا", serverParticipants().get(4).getFullName());
		// Five rows: the header row was skipped and one participant was added.
		assertEquals(5, list().getAdapter().getItemCount());
	}
	
	/** Each dialog of the screen, shown when the screen is re-created (a rotation), is closed instead of crashing. */
	@Test
	public void shownDialogsCloseWhenTheScreenIsRecreated()
	{
		activity.findViewById(R.id.addParticipantFabButton).performClick();
		dialog(activity, AddNewParticipant.class);
		// recreate returns the new activity; the field is reassigned so later lookups use the
		// rebuilt screen rather than the destroyed one.
		activity = recreate(controller, AddNewParticipant.class);
		activity.findViewById(R.id.openParticipantsFileFabButton).performClick();
		dialog(activity, ParticipantsFileDialogFragment.class);
		activity = recreate(controller, ParticipantsFileDialogFragment.class);
		((TabLayout) activity.findViewById(R.id.participants_tabLayout)).getTabAt(1).select();
		// The categories tab content appears only after the looper runs the tab switch.
		waitFor(() -> activity.findViewById(R.id.participants_category_addCategoryButton) != null);
		activity.findViewById(R.id.participants_category_addCategoryButton).performClick();
		dialog(activity, AddNewParticipantCategory.class);
		recreate(controller, AddNewParticipantCategory.class);
	}
}
