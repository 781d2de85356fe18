/*
 * Exercises the Interactions page of HomeActivity through Robolectric. One test builds an
 * interaction (when Lamp is on, then Heater), checks what DataManager stored, then edits it and
 * deletes it. The other checks that saving is refused without a gateway, a name, a condition
 * device or an action. Both tests reach the page through interactionsPage, which builds a fresh
 * HomeActivity into the homeActivity field. The add or edit screen is then built from the intent
 * that activity recorded as started, so interactionsPage must run before each
 * getNextStartedActivity call.
 */
package de.daltezo.casacontrolpremiumv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.ui.action.InteractionAddActivity;
import de.daltezo.casacontrolpremiumv2.ui.action.InteractionAddAdapter;
import de.daltezo.casacontrolpremiumv2.ui.action.InteractionFragment;
import de.daltezo.casacontrolpremiumv2.ui.user.HomeActivity;

/** Job 33: interactions on the Interactions page. */
public class InteractionsJobsTest extends DeviceJobsCase {

	/**
	 * Set only by interactionsPage, so started intents are always read from the HomeActivity built
	 * most recently.
	 */
	private HomeActivity homeActivity;

	@Test
	public void interactionIsCreatedEditedAndDeleted() throws Exception {
		homeWithLampAndHeater();
		// The page's imageButton starts the add screen; the next line builds it from the intent
		// HomeActivity recorded.
		interactionsPage().getActivity().findViewById(R.id.imageButton).performClick();
		InteractionAddActivity screen = build(InteractionAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
		ExpandableListView list = list(screen);
		typeName(list, "Warm evening");
		choose(list, 1, "Lamp"); // when the lamp ...
		// Tapping the on/off icon of the chosen condition row sets the condition to on, which
		// isOnOffValue checks below.
		tap(chosenRow(list, 1), R.id.ic_onOff); // ... is on
		choose(list, 2, "Heater"); // then the heater ...
		// Opens the temperature popup that the two following taps choose from; the resulting value
		// is checked below as the thermostat value.
		tap(chosenRow(list, 2), R.id.tvTemp);
		tapPopupItem(1); // auto
		tapPopupItem(1); // ... at comfort
		((GridView) child(list, 3, 0).findViewById(R.id.gridView)).performItemClick(null, 2, 2);
		// The icon picked at grid position 2 just before is expected to be stored as icon_3, as
		// asserted below.
		done(screen);

		// The first interaction of the home is the one just saved; after the edit the test checks
		// there is still exactly one.
		Interaction interaction = dataManager().getInteractions(home).get(0);
		assertEquals("Warm evening", interaction.getName());
		assertEquals("icon_3", interaction.getResourceName());
		// The condition is looked up by the interaction's id and must be the Lamp's database row
		// with its on value set.
		ControlItem condition = dataManager().getIfConditionItemByInteractionId(interaction.getId());
		assertEquals(device("Lamp").getDbId(), condition.getDbId());
		assertTrue(condition.isOnOffValue());
		List<ControlItem> actions = dataManager().getInteractionControlItems(interaction.getId());
		assertEquals(1, actions.size());
		assertEquals(device("Heater").getDbId(), actions.get(0).getDbId());
		assertEquals(44, actions.get(0).getThermostatValue());

		// edit: another name, when the lamp is off
		screen = editFirstInteraction();
		// editFirstInteraction builds a new page and a new edit screen, so the list must be
		// fetched again from that screen.
		list = list(screen);
		typeName(list, "Warm night");
		// A second tap on the same icon toggles the condition to off, checked below with
		// assertFalse.
		tap(chosenRow(list, 1), R.id.ic_onOff);
		done(screen);
		// Editing must update in place: still one interaction, and its id still holds one action.
		assertEquals(1, dataManager().getInteractions(home).size());
		assertEquals("Warm night", dataManager().getInteractions(home).get(0).getName());
		assertFalse(dataManager().getIfConditionItemByInteractionId(interaction.getId()).isOnOffValue());
		assertEquals(1, dataManager().getInteractionControlItems(interaction.getId()).size());

		// delete
		screen = editFirstInteraction();
		// Group 4's row of the edit screen holds the delete button; the screen finishes once
		// deletion is done.
		child(list(screen), 4, 0).findViewById(R.id.button).performClick();
		waitUntil(screen::isFinishing);
		assertTrue(dataManager().getInteractions(home).isEmpty());
		// Deleting also removes the action items stored under the interaction's id.
		assertTrue(dataManager().getInteractionControlItems(interaction.getId()).isEmpty());
	}

	@Test
	public void interactionIsRefusedWithoutGatewayNameConditionOrAction() throws Exception {
		// No gateway exists yet, so the add button only shows a toast and starts no activity.
		interactionsPage().getActivity().findViewById(R.id.imageButton).performClick();
		assertEquals(homeActivity.getString(R.string.please_add_base_station), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(homeActivity).getNextStartedActivity());

		homeWithLampAndHeater();
		// whileLoading holds the loader threads, so Done is tapped on an add screen whose form has
		// not loaded; the test goes on only if that tap throws nothing.
		whileLoading(() -> {
			Robolectric.buildActivity(InteractionAddActivity.class).setup().get().findViewById(R.id.button1).performClick();
			return null;
		});
		interactionsPage().getActivity().findViewById(R.id.imageButton).performClick();
		InteractionAddActivity screen = build(InteractionAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
		ExpandableListView list = list(screen);
		// Each tap of Done reports the next missing field in turn (name, then condition device,
		// then action), as the toasts show.
		screen.findViewById(R.id.button1).performClick();
		assertEquals(screen.getString(R.string.pls_enter_interaction_name), ShadowToast.getTextOfLatestToast());
		typeName(list, "Warm evening");
		screen.findViewById(R.id.button1).performClick();
		assertEquals("Please set condition device!", ShadowToast.getTextOfLatestToast());
		choose(list, 1, "Lamp");
		screen.findViewById(R.id.button1).performClick();
		assertEquals("Please add action items!", ShadowToast.getTextOfLatestToast());
		// After all three refusals the screen stays open and nothing has been stored.
		assertFalse(screen.isFinishing());
		assertTrue(dataManager().getInteractions(home).isEmpty());
	}

	private InteractionFragment interactionsPage() throws Exception {
		// A new HomeActivity on each call, stored in homeActivity so later getNextStartedActivity
		// calls read its intents.
		homeActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		homeActivity.onPageSelected(5);
		InteractionFragment page = homeActivity.getAdapter().getInteractionFragment();
		// The list fills asynchronously after refresh, so the wait runs the looper until the
		// adapter is set.
		page.refresh();
		waitUntil(() -> interactions(page).getExpandableListAdapter() != null);
		return page;
	}

	private static ExpandableListView interactions(InteractionFragment page) {
		return (ExpandableListView) page.getView().findViewById(android.R.id.list);
	}

	private InteractionAddActivity editFirstInteraction() throws Exception {
		// Tapping the imageView of the first interaction's row (group 0, child 0) starts the edit
		// screen for it.
		child(interactions(interactionsPage()), 0, 0).findViewById(R.id.imageView).performClick();
		return build(InteractionAddActivity.class, shadowOf(homeActivity).getNextStartedActivity());
	}

	/** Chooses a device for "when" (group 1) or "then" (group 2) from the devices not chosen yet. */
	private void choose(ExpandableListView list, int group, String name) {
		// The adapter's interaction holds the condition and actions chosen so far on this screen.
		Interaction interaction = ((InteractionAddAdapter) list.getExpandableListAdapter()).getInteractionItem();
		List<ControlItem> offered = new ArrayList<ControlItem>();
		// Devices of category 5 and any already chosen as condition or action are left out; the
		// remaining list goes to chooseDevice with the wanted name.
		for (ControlItem device : dataManager().getControlItems(home))
			if (device.getCategoryId() != 5 && !chosen(interaction, device))
				offered.add(device);
		chooseDevice(list, group, name, offered, 0, R.id.tvSelectDevice);
	}

	/**
	 * Compares by database id, first with the condition item, which is null until one is chosen,
	 * then with each action item.
	 */
	private static boolean chosen(Interaction interaction, ControlItem device) {
		if (interaction.getControlItem() != null && interaction.getControlItem().getDbId() == device.getDbId())
			return true;
		for (ControlItem action : interaction.getControlItems())
			if (action.getDbId() == device.getDbId())
				return true;
		return false;
	}

	private static ViewGroup chosenRow(ExpandableListView list, int group) {
		// The first child of the llBody layout in the group's row is the chosen device's row,
		// whose controls the test taps.
		return (ViewGroup) ((ViewGroup) child(list, group, 0).findViewById(R.id.llBody)).getChildAt(0);
	}
}
