/*
 * Robolectric tests drive the Home page of HomeActivity. Each test seeds a home with rooms and
 * devices through homeWithRooms, opens the activity, and reads tile titles from the HomeFragment's
 * two grids. Favourites are changed in ChooseDeviceActivity: it is built from the Intent that the
 * favourite button records, and its result is handed back to the Home activity by hand. Other
 * checks read what the gateway server switched and what the data manager stored.
 */
package de.daltezo.casacontrolpremiumv2;

import static de.daltezo.casacontrolpremiumv2.RoomsJobsTest.LAMP;
import static de.daltezo.casacontrolpremiumv2.RoomsJobsTest.SOCKET;
import static de.daltezo.casacontrolpremiumv2.RoomsJobsTest.device;
import static de.daltezo.casacontrolpremiumv2.RoomsJobsTest.homeWithRooms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.ChooseDeviceActivity;
import de.daltezo.casacontrolpremiumv2.ui.HomeFragment;
import de.daltezo.casacontrolpremiumv2.ui.RoomListFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;
import standin.GatewayServer;

public class HomePageJobsTest extends JobTestCase {

	/** HomeActivity on its Home page, once the tiles are loaded. */
	private HomeActivity openHomePage() throws Exception {
		// setup() only brings the activity to resumed, and the tiles arrive later, so the wait
		// needs both an adapter and at least one child; without it, titles would read an empty
		// grid.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> grid(activity, R.id.favoriteGridView).getAdapter() != null
				&& grid(activity, R.id.favoriteGridView).getChildCount() > 0);
		return activity;
	}

	private static GridView grid(HomeActivity activity, int id) {
		// The lookup runs on every call against the given activity, so a grid taken from a freshly
		// opened activity never points at the views of an earlier one.
		HomeFragment home = activity.getAdapter().getHomeFragment();
		return (GridView) home.getView().findViewById(id);
	}

	/** The titles of the tiles a grid shows, in order. */
	private static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		// Only child views that are already laid out are read, in child order, so a title is
		// missing until its tile has been drawn.
		for (int i = 0; i < grid.getChildCount(); i++)
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
		return titles;
	}

	private static View tile(GridView grid, String title) {
		// An absent title gives indexOf -1, and ViewGroup.getChildAt returns null for an
		// out-of-range index, so callers can test the result for null.
		return grid.getChildAt(titles(grid).indexOf(title));
	}

	// Job 23
	@Test
	public void homePageShowsAllLampsAllSocketsAndRoomTiles() throws Exception {
		// Each room name is followed by its devices. Kitchen holds lamp 1 and socket 2, and Hall
		// holds only socket 3, yet only Kitchen is expected among the room tiles.
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"),
				"Hall", device(SOCKET, 3, "Heater"));
		HomeActivity activity = openHomePage();
		// With no favourite chosen, the favourite grid holds just the two category tiles, lamps
		// before sockets.
		assertEquals(Arrays.asList(activity.getString(R.string.all_lamps), activity.getString(R.string.all_sockets)),
				titles(grid(activity, R.id.favoriteGridView)));
		assertEquals(Arrays.asList("Kitchen"), titles(grid(activity, R.id.homeGridView)));
	}

	/** Ticks (or unticks) a device in the favourites chooser opened from the Home page, then Done. */
	private void tickFavourite(HomeActivity activity, String name) throws Exception {
		activity.findViewById(R.id.btnFavorite).performClick();
		// Robolectric only records the started Intent, so the chooser is built from it by hand.
		Intent started = shadowOf(activity).getNextStartedActivity();
		ChooseDeviceActivity choose = Robolectric.buildActivity(ChooseDeviceActivity.class, started).setup().get();
		tapRow(choose, name);
		choose.findViewById(R.id.button1).performClick();
		// Done (button1) has to close the chooser before its result is handed back.
		assertTrue(choose.isFinishing());
		// The result is passed with no data Intent, so the Home page's refresh cannot depend on
		// extras.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
	}

	/** The chooser's row of a device, once the list is shown. */
	private View chooserRow(ChooseDeviceActivity choose, String name) throws Exception {
		ListView list = (ListView) choose.findViewById(android.R.id.list);
		// Only visible rows are searched, after the adapter has filled the list, and a missing
		// name fails with a readable AssertionError.
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString()))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	private void tapRow(ChooseDeviceActivity choose, String name) throws Exception {
		ListView list = (ListView) choose.findViewById(android.R.id.list);
		// The child index is used as the adapter position and as the row id, which holds while the
		// list shows its first row at the top.
		int position = list.indexOfChild(chooserRow(choose, name));
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private void chooseFavourite(HomeActivity activity, String name) throws Exception {
		tickFavourite(activity, name);
		// The grid reloads asynchronously, so the helper returns only once the chosen tile is
		// drawn.
		waitUntil(() -> titles(grid(activity, R.id.favoriteGridView)).contains(name));
	}

	// Job 24
	@Test
	public void chosenFavouriteIsStoredAndShown() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"));
		HomeActivity activity = openHomePage();
		chooseFavourite(activity, "Kettle");
		List<String> favourites = new ArrayList<String>();
		// Names are read from storage rather than from the grid, so the check proves the favourite
		// was saved and not just drawn.
		for (ControlItem favourite : dataManager().getFavoriteItems())
			favourites.add(favourite.getName());
		assertTrue(favourites.toString(), favourites.contains("Kettle"));
	}

	// Job 25
	@Test
	public void favouritesKeepTheirDraggedOrder() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"));
		HomeActivity activity = openHomePage();
		chooseFavourite(activity, "Kettle");
		String lamps = activity.getString(R.string.all_lamps);
		String sockets = activity.getString(R.string.all_sockets);
		GridView favourites = grid(activity, R.id.favoriteGridView);
		// A chosen favourite sits before the two category tiles.
		assertEquals(Arrays.asList("Kettle", lamps, sockets), titles(favourites));

		// Across the columns: the sideways move stays with the grid, not the page's ViewPager.
		RoomsJobsTest.drag(tile(favourites, "Kettle").findViewById(R.id.ivIcon),
				tile(favourites, lamps).findViewById(R.id.ivIcon));
		// The horizontal drag must not be taken as a page swipe, so the selected page is still
		// Home.
		assertTrue(activity.getAdapter().getSelected() instanceof HomeFragment);
		// Kettle, dropped on the lamps tile, moves from index 0 to index 1.
		assertEquals(Arrays.asList(lamps, "Kettle", sockets), titles(favourites));
		// openHomePage builds a new activity, so this order can only come from what was stored.
		assertEquals(Arrays.asList(lamps, "Kettle", sockets), titles(grid(openHomePage(), R.id.favoriteGridView)));
	}

	// Job 26
	@Test
	public void roomAndAllSocketsTilesSwitchTheGatewaysDevices() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"));
		HomeActivity activity = openHomePage();
		tile(grid(activity, R.id.homeGridView), "Kitchen").findViewById(R.id.checkBox).performClick();
		// Switch states are compared with Boolean.TRUE.equals so that a null state counts as not
		// yet switched.
		waitUntil(() -> Boolean.TRUE.equals(gateway.getSwitchState(1)) && Boolean.TRUE.equals(gateway.getSwitchState(2)));

		GridView favourites = grid(activity, R.id.favoriteGridView);
		String sockets = activity.getString(R.string.all_sockets);
		// The tile can be null while the grid reloads, so it is checked before its checkbox is
		// read.
		waitUntil(() -> tile(favourites, sockets) != null
				&& ((CheckBox) tile(favourites, sockets).findViewById(R.id.checkBox)).isChecked());
		tile(favourites, sockets).findViewById(R.id.checkBox).performClick();
		// Unticking all sockets switches off only socket 2, and lamp 1 stays on.
		waitUntil(() -> Boolean.FALSE.equals(gateway.getSwitchState(2)));
		assertTrue(gateway.getSwitchState(1));
	}

	/** A batch the gateway can't be reached for stores no state the lamps never reached. */
	@Test
	public void allLampsTileStoresNothingWhenTheGatewayIsGone() throws Exception {
		ControlItem ceiling = device(LAMP, 1, "Ceiling");
		// Ceiling is stored on and Spot off, and the all-lamps tile is expected ticked with one of
		// its two lamps on.
		ceiling.setOnOffValue(true);
		SmartHome home = homeWithRooms(this, "Kitchen", ceiling, device(LAMP, 3, "Spot"));
		HomeActivity activity = openHomePage();
		View allLamps = tile(grid(activity, R.id.favoriteGridView), activity.getString(R.string.all_lamps));
		assertTrue(((CheckBox) allLamps.findViewById(R.id.checkBox)).isChecked());
		gateway.stop();
		// The click tries to switch the lamps off with the server stopped, and a progress
		// indicator must appear and then go away.
		allLamps.findViewById(R.id.checkBox).performClick();
		assertTrue(progressShown());
		waitUntil(() -> !progressShown());
		// A new server with the same serial replaces the stopped one in the gateway field.
		gateway = new GatewayServer(SERIAL, "LONG" + SERIAL).start(0);
		// Stored states must be unchanged: Ceiling true and Spot false, with the lamp name as the
		// failure message.
		for (ControlItem lamp : dataManager().getControlItems(home))
			assertEquals(lamp.getName(), "Ceiling".equals(lamp.getName()), lamp.isOnOffValue());
	}

	// Job 27
	@Test
	public void roomTileTitleOpensTheRoomsPageWithThatRoomExpanded() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), "Hall", device(LAMP, 3, "Spot"));
		HomeActivity activity = openHomePage();
		// Tapping the title, not the checkbox, changes the page.
		tile(grid(activity, R.id.homeGridView), "Hall").findViewById(R.id.tvTitle).performClick();
		assertTrue(activity.getAdapter().getSelected() instanceof RoomListFragment);
		ExpandableListView rooms = (ExpandableListView) activity.getAdapter().getRoomListFragment().getView()
				.findViewById(android.R.id.list);
		// Hall is group 1 and Kitchen group 0, and only the tapped room is expanded.
		waitUntil(() -> rooms.getExpandableListAdapter() != null && rooms.isGroupExpanded(1));
		assertEquals("Hall", ((ControlItem) rooms.getExpandableListAdapter().getGroup(1)).getName());
		assertFalse(rooms.isGroupExpanded(0));
	}

	/** A stored favourite's row starts ticked; tapping it unticks it. */
	@Test
	public void untickedFavouriteIsRemoved() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"));
		HomeActivity activity = openHomePage();
		chooseFavourite(activity, "Kettle");
		// A second pass through the chooser taps the ticked Kettle row and so removes it.
		tickFavourite(activity, "Kettle");
		waitUntil(() -> !titles(grid(activity, R.id.favoriteGridView)).contains("Kettle"));
		// The two left are the category favourites: choosing Kettle made three stored, and
		// removing it leaves two.
		assertEquals(2, dataManager().getFavoriteItems().size());
	}

	/** The chooser turned with the phone keeps the stored favourites ticked, and the ticks made before. */
	@Test
	public void chooserTurnedKeepsItsTicks() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"), device(SOCKET, 2, "Kettle"));
		HomeActivity activity = openHomePage();
		chooseFavourite(activity, "Kettle");
		activity.findViewById(R.id.btnFavorite).performClick();
		ActivityController<ChooseDeviceActivity> chooser = Robolectric.buildActivity(ChooseDeviceActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		tapRow(chooser.get(), "Ceiling");
		// recreate() rebuilds the chooser as a turn of the phone would, dropping its views.
		chooser.recreate();
		// Kettle is ticked from storage, and Ceiling from the tap made before the rebuild.
		assertTrue(((CheckBox) chooserRow(chooser.get(), "Kettle").findViewById(R.id.checkBox)).isChecked());
		assertTrue(((CheckBox) chooserRow(chooser.get(), "Ceiling").findViewById(R.id.checkBox)).isChecked());
		chooser.get().findViewById(R.id.button1).performClick();
		// Two category favourites plus Kettle and Ceiling make four.
		assertEquals(4, dataManager().getFavoriteItems().size());
	}

	/** An "all ..." tile shows only while its category has devices. */
	@Test
	public void allSocketsTileOnlyWhenThereAreSockets() throws Exception {
		homeWithRooms(this, "Kitchen", device(LAMP, 1, "Ceiling"));
		HomeActivity activity = openHomePage();
		// With lamps only, the all-sockets tile is left out and a single tile remains.
		assertEquals(Arrays.asList(activity.getString(R.string.all_lamps)), titles(grid(activity, R.id.favoriteGridView)));
	}
}
