/*
 * Stand-in for the phone that hosts the app: started by the README's start command, it does the
 * host's part through Robolectric and no more. The cloud and gateway stand-ins are started by
 * JobTestCase; Robolectric creates CasaControlApplication (ACRA, the status alarm, the sync of the
 * selected gateway) as a phone would. A gateway, a room and a lamp in it are added through the
 * app's own screens, then the manifest's launcher activity opens; the texts its Home page shows are
 * printed and a picture of the screen is written to target/home-screen.png.
 */
package standin;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.daltezo.casacontrolpremiumv2.JobTestCase;
import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.ui.DeviceAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.RoomAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends JobTestCase {

	@Test
	public void start() throws Exception {
		addGateway("My home");

		Activity roomScreen = Robolectric.buildActivity(RoomAddActivity.class).setup().get();
		waitUntil(() -> {
			ExpandableListView list = find(roomScreen.getWindow().getDecorView(), ExpandableListView.class);
			if (list.getExpandableListAdapter() != null)
				list.expandGroup(0);
			return find(roomScreen.getWindow().getDecorView(), EditText.class) != null;
		});
		find(roomScreen.getWindow().getDecorView(), EditText.class).setText("Living room");
		roomScreen.findViewById(R.id.button1).performClick();
		waitUntil(roomScreen::isFinishing);

		DeviceAddActivity deviceScreen = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		ExpandableListView form = (ExpandableListView) deviceScreen.findViewById(android.R.id.list);
		waitUntil(() -> form.getExpandableListAdapter() != null);
		form.expandGroup(2);
		layout(deviceScreen);
		((EditText) form.findViewById(R.id.editText)).setText("Ceiling lamp");
		form.expandGroup(3);
		layout(deviceScreen);
		find(form, CheckBox.class, "Living room").performClick();
		deviceScreen.findViewById(R.id.pair_button).performClick();
		waitUntil(deviceScreen::isFinishing);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertNotNull("no launcher activity", info);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity home = Robolectric.buildActivity(type, launcher).setup().get();
		Thread.sleep(2000);
		waitUntil(() -> true);

		View screen = layout(home);
		System.out.println("== " + info.activityInfo.name + " shows:");
		printTexts(((HomeActivity) home).getAdapter().getHomeFragment().getView());
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File picture = new File("target/home-screen.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture of the screen: " + picture.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, null);
	}

	/** The first view of that type, showing that text where a text is given. */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
