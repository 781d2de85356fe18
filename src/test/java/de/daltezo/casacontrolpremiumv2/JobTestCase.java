package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingActivity;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingFragment;
import roboguice.RoboGuice;
import roboguice.util.SafeAsyncTask;

import standin.CloudServer;
import standin.GatewayServer;

/**
 * Base of the job tests: the app runs in Robolectric with its own Application, against the cloud
 * stand-in (one per test JVM, at the address stubs/hosts gives cloud.example) and a fresh gateway
 * stand-in for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

	protected static final String SERIAL = "0312345678";

	private static CloudServer cloudServer;

	protected CloudServer cloud;
	protected GatewayServer gateway;

	@Before
	public void startStandIns() throws Exception {
		// The app set ACRA as the handler of uncaught exceptions. Under Robolectric, ACRA's own
		// report threads die of uncaught exceptions too, and each is reported again, so the threads
		// multiply until the test JVM stalls. Here an uncaught exception is printed instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		synchronized (JobTestCase.class) {
			if (cloudServer == null)
				cloudServer = new CloudServer().start();
		}
		cloud = cloudServer;
		gateway = new GatewayServer(SERIAL, "LONG" + SERIAL).start(0);
	}

	@After
	public void stopGateway() throws Exception {
		finishTasks();
		gateway.stop();
	}

	/**
	 * Lets the tasks and loads a test leaves running finish against its stand-ins and hand on their
	 * results, for at most ten seconds. Otherwise they would run on into the next test, which starts
	 * with an empty main queue: a task still waiting there for its turn would wait for ever.
	 */
	private void finishTasks() throws Exception {
		Field field = SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) field.get(null);
		ThreadPoolExecutor loaders = loaders();
		runUntil(() -> tasks.getActiveCount() + loaders.getActiveCount() + tasks.getQueue().size()
				+ loaders.getQueue().size() == 0, 10000);
	}

	/** The address the user types for the gateway stand-in. */
	protected String gatewayAddress() {
		return "127.0.0.1:" + gateway.port();
	}

	/**
	 * Adds the gateway stand-in to the app as the gateway screen does: serial number, address and
	 * name, then Done; waits until the screen closes and gives the stored gateway.
	 */
	protected SmartHome addGateway(String name) throws Exception {
		SmartHomeSettingActivity activity = Robolectric.buildActivity(SmartHomeSettingActivity.class).setup().get();
		SmartHomeSettingFragment fragment = (SmartHomeSettingFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		waitUntil(() -> fragment.getAdapter() != null);
		SmartHome typed = fragment.getAdapter().getSmartHome();
		typed.setSerialNumber(SERIAL);
		typed.setIpAddress(gatewayAddress());
		typed.setName(name);
		activity.findViewById(R.id.button1).performClick();
		waitUntil(activity::isFinishing);
		for (SmartHome smartHome : dataManager().getSmartHomes())
			if (name.equals(smartHome.getName()))
				return smartHome;
		throw new AssertionError("gateway not stored");
	}

	protected DataManager dataManager() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DataManager.class);
	}

	/** The cloud stand-in's address of a REST path, as CasaControlService names it. */
	protected static String cloudUrl(String path) {
		return "https://cloud.example/smarthome/rest/" + path;
	}

	/** Puts a JSON body to the cloud stand-in, as another phone would, and gives the answer's key. */
	protected static String cloudPut(String path, String json, String key) throws Exception {
		return new JSONObject(HttpRequest.put(cloudUrl(path)).send(json).body()).getString(key);
	}

	/** Lays the activity's window out at a phone's size, so lists build their rows. */
	protected static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first item of that name, or null. */
	protected static ControlItem named(List<ControlItem> items, String name) {
		for (ControlItem item : items)
			if (name.equals(item.getName()))
				return item;
		return null;
	}

	protected static List<String> names(List<ControlItem> items) {
		List<String> names = new ArrayList<String>();
		for (ControlItem item : items)
			names.add(item.getName());
		return names;
	}

	/**
	 * A gateway that shows its pages but takes no command, as a busy one does: txcomm.asp answers
	 * 503, every other page an empty 200. The caller stops it.
	 */
	protected static HttpServer busyGateway() throws Exception {
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders("/txcomm.asp".equals(exchange.getRequestURI().getPath()) ? 503 : 200, -1);
			exchange.close();
		});
		busy.start();
		return busy;
	}

	/** The threads that run the screens' loaders. */
	private static ThreadPoolExecutor loaders() throws Exception {
		Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		return (ThreadPoolExecutor) field.get(null);
	}

	/**
	 * Runs the action while no screen's loader can finish, as on a slow phone: the threads that run
	 * the loaders are kept busy until it returns.
	 */
	protected static void whileLoading(Callable<?> action) throws Exception {
		ThreadPoolExecutor loaders = loaders();
		AtomicInteger busy = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		for (int i = Math.max(loaders.getCorePoolSize(), loaders.getPoolSize()); i > 0; i--)
			loaders.execute(() -> {
				busy.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
		// every thread of the pool, idle ones beyond its core too, waits for the release
		while (busy.get() < loaders.getPoolSize())
			Thread.sleep(5);
		try {
			action.call();
		} finally {
			release.countDown();
		}
	}

	/** Waits until no screen loads any more: the loaders' threads idle and their results handed on. */
	protected void waitForLoads() throws Exception {
		ThreadPoolExecutor loaders = loaders();
		waitUntil(() -> {
			if (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty())
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			return loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty();
		});
	}

	/** Whether a task's progress dialog shows. */
	protected static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		if (!runUntil(condition, 20000))
			fail("condition not reached in time");
	}

	/** Runs the main looper until the condition holds or the milliseconds pass; whether it held. */
	private static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// The clock moves on a little each round, so the frames that lay views out are drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
