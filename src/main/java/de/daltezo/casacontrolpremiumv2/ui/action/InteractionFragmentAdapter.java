/*
 * Binds a list of interactions to an expandable list and writes toggle changes back through the
 * DataManager. Each group row shows the interaction's name, its icon and an arrow for its expanded
 * state. The single child row is inflated fresh for every call and reads the same interaction from
 * groupItem, since getChild returns null. Expanding a group collapses the one recorded in
 * lastExpandedGroupPosition, and the edit button hands the interaction to InteractionAddActivity.
 */
package de.daltezo.casacontrolpremiumv2.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.util.ShareUtils;

import java.util.List;

/**
 * Expandable list of interactions. Each interaction group has exactly one child row, which holds
 * its on/off toggle and edit button, and at most one group is kept expanded.
 */
public class InteractionFragmentAdapter extends BaseExpandableListAdapter {

	public LayoutInflater inflater;
	public Activity activity;

	/**
	 * The list passed in is kept as given, and group positions index straight into it, so the
	 * caller must not change it without refreshing the adapter.
	 */
	public List<Interaction> groupItem;
	private DataManager dataManager;
	private ExpandableListView listView;
	/**
	 * Starts at 0, so the first expand of, say, group 3 collapses group 0 as well, which does
	 * nothing when group 0 is closed.
	 */
	private int lastExpandedGroupPosition;

	public InteractionFragmentAdapter(Activity act, ExpandableListView listView,
			DataManager dataManager, List<Interaction> grList) {
		activity = act;
		this.listView = listView;
		this.dataManager = dataManager;
		groupItem = grList;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * A fresh child view is inflated on every call. The toggle stores the interaction's active
	 * flag; the edit button opens the interaction in InteractionAddActivity.
	 */
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		final Interaction interaction = groupItem.get(groupPosition);

		View v = inflater.inflate(R.layout.row_scene_child_view, parent, false);
		final TextView textView = (TextView) v.findViewById(R.id.textView);
		// The label shows the opposite of the state: an active interaction shows R.string.off, an
		// inactive one R.string.on.
		if (interaction.isActive()) {
			textView.setText(R.string.off);
		} else {
			textView.setText(R.string.on);
		}

		final CheckBox ic_onOff = (CheckBox) v.findViewById(R.id.ic_onOff);
		ic_onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the CheckBox has already flipped, so isChecked() is
				// the new state the user picked.
				interaction.setActive(ic_onOff.isChecked());
				if (interaction.isActive()) {
					textView.setText(R.string.off);
				} else {
					textView.setText(R.string.on);
				}
				try {
					// A failed store is only printed; the flag on the in-memory interaction and
					// the label stay changed.
					dataManager.storeInteractionItem(interaction);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// setChecked does not fire the OnClickListener, so binding a row stores nothing.
		ic_onOff.setChecked(interaction.isActive());

		final ImageView ic_edit = (ImageView) v.findViewById(R.id.imageView);
		ic_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startInteractionEditActivity(interaction);
			}
		});

		return v;
	}

	/**
	 * The result is not read: InteractionFragment reloads the list when it resumes.
	 */
	private void startInteractionEditActivity(Interaction interaction) {
		Intent intent = new Intent(activity, InteractionAddActivity.class);
		intent.putExtra("interactionItem", interaction);
		activity.startActivityForResult(intent, 1);
	}

	public int getChildrenCount(int groupPosition) {
		// Every interaction has one child: the toggle row.
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	public int getGroupCount() {
		return groupItem.size();
	}

	public void onGroupExpanded(int groupPosition) {
		// Trace: with group 2 open, expanding group 5 collapses 2 and then records 5; expanding 5
		// again collapses nothing.
		if (groupPosition != lastExpandedGroupPosition) {
			listView.collapseGroup(lastExpandedGroupPosition);
		}
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every field below is set on each call;
		// otherwise a row would keep another interaction's name, icon or arrow.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grouprow, null);
		}

		Interaction interaction = groupItem.get(groupPosition);

		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		textView.setText(interaction.getName());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		// The icon's drawable id is looked up by ShareUtils from the resource name stored on the
		// interaction.
		imageView.setImageResource(ShareUtils.getAndroidDrawable(interaction
				.getResourceName()));

		ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
		if (isExpanded) {
			indicator.setImageResource(R.drawable.arrow_down);
		} else {
			indicator.setImageResource(R.drawable.arrow_right);
		}
		return convertView;
	}

	/**
	 * Ids are always 0, so the list cannot tell rows apart by id and keeps no id-based state
	 * across data changes.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
