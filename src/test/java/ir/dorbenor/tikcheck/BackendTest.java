package ir.dorbenor.tikcheck;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ir.dorbenor.tikcheck.stub.BackendStub;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in (fresh seed) for each test and points the app at it. */
public abstract class BackendTest
{
	@Before
	public void startBackend() throws Exception
	{
		int port = BackendStub.start(0);
		System.setProperty(ApiHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + port + "/");
	}
	
	@After
	public void stopBackend()
	{
		BackendStub.stop();
	}
	
	/** Runs the main looper until the condition holds (network calls finish on other threads). */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		fail("condition not reached in time");
	}
	
	/** Collects the names of threads other than the main one on which the list's adapter reports a change. */
	static List<String> offMainThreadChanges(RecyclerView list)
	{
		List<String> threads = Collections.synchronizedList(new ArrayList<>());
		list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override public void onChanged() { check(); }
			@Override public void onItemRangeChanged(int start, int count) { check(); }
			@Override public void onItemRangeInserted(int start, int count) { check(); }
			@Override public void onItemRangeRemoved(int start, int count) { check(); }
			
			private void check()
			{
				if (Looper.myLooper() != Looper.getMainLooper())
					threads.add(Thread.currentThread().getName());
			}
		});
		return threads;
	}
	
	/** Re-creates the activity, as a rotation does; a shown dialog of the type, which cannot keep its data, is closed. */
	static <A extends FragmentActivity> A recreate(ActivityController<A> controller, Class<? extends Fragment> type)
	{
		controller.recreate();
		waitFor(() -> true);
		A activity = controller.get();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			assertFalse(type.getSimpleName() + " is still shown", type.isInstance(fragment));
		return activity;
	}
}
