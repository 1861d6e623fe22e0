/*
 * Tests of the app's start from the splash screen rather than from the AR screen, so only the host
 * is installed before each test. The splash must download and unpack the material zip once, open
 * the AR screen and start location monitoring; a later start only checks the zip with a HEAD
 * request. When the material cannot be stored, the splash shows a network error and closes, and
 * the management status returns to UNINIT even without a handler.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.net.quavalin.marrywed.R;
import tw.net.quavalin.marrywed.WelcomeActivity;
import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	/**
	 * Counts requests with this method for the material zip, looking only at those received from
	 * index from onward.
	 */
	private static long requests(String method, int from) {
		return StubServer.received.subList(from, StubServer.received.size()).stream()
				.filter(r -> r.method.equals(method) && r.path.equals("/material/WeddingParty.zip")).count();
	}

	@Test
	public void splashDownloadsTheMaterialThenOpensTheARScreen() throws Exception {
		// Requests already received are skipped when counting.
		int mark = StubServer.received.size();
		WelcomeActivity splash = (WelcomeActivity) Host.launch();
		FrameLayout layout = (FrameLayout) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// The background and logo are checked by the resource ids they were created from.
		assertEquals(R.drawable.launch, shadowOf(layout.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.logo, shadowOf(((ImageView) layout.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// Waits up to 30000 ms of clock for the download, the unpacking and the switch to the AR
		// screen.
		Host.idleUntil(ARViewActivity.class, 30000);
		assertTrue(new File(AiRpassManagement.getPostDiretory(), "target.json").isFile());
		assertTrue(new File(AiRpassManagement.getPostDiretory(), "MarryWed.xml").isFile());
		assertTrue(splash.isDestroyed());
		StubServer.feedback("APP_FRESH_INST");
		StubServer.feedback("APP_LAUNCHED");
		StubServer.feedback("USER_OPEN_CAMERA");
		assertEquals(1, requests("GET", mark));

		// The location is monitored from the start (this JVM runs no other test class).
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.1477);
		here.setLongitude(120.6736);
		shadowOf((LocationManager) splash.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Running the main looper delivers the simulated location.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(24.1477, AiRpassManagement.getCurrentLatitude(), 1e-6);

		// A second start with the same zip on the server skips the download.
		Host.front().finish();
		Host.idle(100);
		Host.launch();
		Host.idleUntil(ARViewActivity.class, 30000);
		// The second start sends one HEAD request and no second GET.
		assertEquals(1, requests("HEAD", mark));
		assertEquals(1, requests("GET", mark));
	}

	@Test
	public void aSecondInitStillMonitorsTheLocation() {
		// Initialized again on top of the earlier init, then checked for still receiving
		// locations.
		AiRpassManagement.initAiRpassManagement(RuntimeEnvironment.getApplication());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.6273);
		here.setLongitude(120.3014);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22.6273, AiRpassManagement.getCurrentLatitude(), 1e-6);
	}

	/** Launches the app while the material cannot be stored: the splash shows the error and closes. */
	private static void failedLaunch() throws Exception {
		Host.launch();
		// Runs the clock until no activity is in front, for at most 10 s of real time.
		for (long end = System.currentTimeMillis() + 10000; Host.front() != null && System.currentTimeMillis() < end; )
			Host.idle(16);
		assertNull(Host.front());
		assertEquals("請確定網路連線品質是否良好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMaterialThatCannotBeStoredEndsTheSplashWithAnError() throws Exception {
		// The material folder and the zip beside it, each blocked below with an entry of the wrong
		// kind.
		File post = new File(AiRpassManagement.getPostDiretory()), zip = new File(post.getPath() + ".zip");
		post.getParentFile().mkdirs();
		assertTrue(post.createNewFile());	// a file where the material folder goes: unpacking fails
		try {
			failedLaunch();
			assertTrue(zip.mkdir());	// a folder where the zip goes: downloading fails
			failedLaunch();

			// Without a handler the status goes back too.
			AiRpassManagement.prepareAiRpass(null);
			// The private static thread field is read by reflection and joined for up to 10 s, so
			// the status is read only after the background init has ended.
			Field task = AiRpassManagement.class.getDeclaredField("airpassInitTask");
			task.setAccessible(true);
			Thread running = (Thread) task.get(null);
			if (running != null)
				running.join(10000);
			assertEquals(AiRpassManagement.AiRpassStatus.UNINIT, AiRpassManagement.getStatus());
		} finally {
			// The blocking entries are removed so later starts can store the material.
			zip.delete();
			post.delete();
		}
	}
}
