package ir.dorbenor.tikcheck;

import android.os.Looper;

import ir.dorbenor.tikcheck.stub.BackendStub;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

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
}
