package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingActivity;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingFragment;
import roboguice.RoboGuice;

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
		synchronized (JobTestCase.class) {
			if (cloudServer == null)
				cloudServer = new CloudServer().start();
		}
		cloud = cloudServer;
		gateway = new GatewayServer(SERIAL, "LONG" + SERIAL).start(0);
	}

	@After
	public void stopGateway() {
		gateway.stop();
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
		return "http://cloud.example/smarthome/rest/" + path;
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

	protected static List<String> names(List<ControlItem> items) {
		List<String> names = new ArrayList<String>();
		for (ControlItem item : items)
			names.add(item.getName());
		return names;
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The clock moves on a little each round, so the frames that lay views out are drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}
}
