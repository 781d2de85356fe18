/*
 * Feeds a settings ExpandableListView from a list of Category groups, where each group position
 * gets its own kind of row. Group 0 lists SmartHome entries: stored ones (id > 0) as check boxes
 * kept to a single selection, others as a text row that opens the base station setting screen
 * without a home. Each child of group 1 is a row of five radio buttons that store a theme id and
 * repaint the window at once. Tapping the header of group 2 opens the about screen. Expanding a
 * group collapses the one expanded before it, and getSelectedSmartHome, getPassword and validate
 * report the user's choices.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.ui.AboutActivity;
import de.daltezo.casacontrolpremiumv2.ui.SmartHomeSettingActivity;
import de.daltezo.casacontrolpremiumv2.util.Constants;
import de.daltezo.casacontrolpremiumv2.util.PreferenceUtils;

import java.util.List;

public class SettingsFragmentAdapter extends BaseExpandableListAdapter {
	public Activity activity;
	public LayoutInflater inflater;
	public List<Category> groupItem;
	private EditText etConfirmPassword;
	private EditText etPassword;
	private View viewPassword;
	private SmartHome selectedSmartHome;
	private ExpandableListView listView;
	/**
	 * Starts at 0, so the first expansion of any other group asks the list to collapse group 0.
	 */
	private int lastExpandedGroupPosition;


	public SettingsFragmentAdapter(Activity act, ExpandableListView listView, List<Category> grList) {
		activity = act;
		this.listView = listView;
		groupItem = grList;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
	                         boolean isLastChild, View rowview, ViewGroup parent) {

		// Group positions are tied to the order of groupItem; any other group returns the passed
		// rowview unchanged.
		switch (groupPosition) {
			case 0:
				final SmartHome selectSmartHome = groupItem.get(groupPosition).getSmartHomeList()
						.get(childPosition);
				rowview = getCheckBoxView(groupPosition, parent, selectSmartHome);
				break;
			case 1:
				// A new row is inflated on each call; the recycled rowview is not reused here.
				rowview = inflater.inflate(R.layout.system_background_row, null);
				// One listener serves all five buttons and picks the action by view id. Each
				// choice saves a theme style id, then paints the decor view: the first uses a
				// drawable, the other four a plain colour.
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.imageView1:
								PreferenceUtils.setBackGroundId(R.style.Theme_ItorgGreen);
								setActivityBackground(R.drawable.view_background);
								break;
							case R.id.imageView2:
								PreferenceUtils.setBackGroundId(R.style.Theme_ItorgBlueLight);
								setActivityBackgroundColor(activity.getResources()
										.getColor(R.color.blue_light));
								break;
							case R.id.imageView3:
								PreferenceUtils.setBackGroundId(R.style.Theme_ItorgViolet);
								setActivityBackgroundColor(activity.getResources()
										.getColor(R.color.violet));
								break;
							case R.id.imageView4:
								PreferenceUtils.setBackGroundId(R.style.Theme_ItorgBlueDark);
								setActivityBackgroundColor(activity.getResources()
										.getColor(R.color.blue_dark));
								break;
							case R.id.imageView5:
								PreferenceUtils.setBackGroundId(R.style.Theme_ItorgRed);
								setActivityBackgroundColor(activity.getResources()
										.getColor(R.color.red));
								break;
							default:
								break;
						}
					}
				};
				RadioButton imageView1 = (RadioButton) rowview.findViewById(R.id.imageView1);
				RadioButton imageView2 = (RadioButton) rowview.findViewById(R.id.imageView2);
				RadioButton imageView3 = (RadioButton) rowview.findViewById(R.id.imageView3);
				RadioButton imageView4 = (RadioButton) rowview.findViewById(R.id.imageView4);
				RadioButton imageView5 = (RadioButton) rowview.findViewById(R.id.imageView5);
				imageView1.setOnClickListener(onClickListener);
				imageView2.setOnClickListener(onClickListener);
				imageView3.setOnClickListener(onClickListener);
				imageView4.setOnClickListener(onClickListener);
				imageView5.setOnClickListener(onClickListener);
				break;
			default:
				break;
		}

		return rowview;
	}

	/**
	 * Changes only the current window's decor view; the saved theme id is stored separately
	 * through PreferenceUtils.
	 */
	public void setActivityBackgroundColor(int color) {
		View view = activity.getWindow().getDecorView();
		view.setBackgroundColor(color);
	}

	public void setActivityBackground(int drawable) {
		View view = activity.getWindow().getDecorView();
		view.setBackgroundResource(drawable);
	}

	private View getCheckBoxView(final int groupPosition, ViewGroup parent, final SmartHome smartHome) {
		View view;
		// An id above 0 marks a stored home shown as a check box. Any other entry, for example id
		// 0, becomes a text row whose click opens the setting screen with no home attached.
		if (smartHome.getId() > 0) {
			view = inflater.inflate(R.layout.basisstation_item_view, parent, false);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
			checkbox.setText(smartHome.getName());
			checkbox.setChecked(smartHome.isSelected());
			// selectedSmartHome is only updated for rows that have been bound, so it reflects the
			// selected homes drawn so far.
			if (smartHome.isSelected()) selectedSmartHome = smartHome;
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
				                             boolean isChecked) {
					// Exactly one base station stays selected: unchecking is reverted
					if (!isChecked) {
						// Re-checking fires this listener again with isChecked true, which runs
						// the else branch and reselects the same home, so a box can never be left
						// unchecked.
						buttonView.setChecked(true);
					} else {
						// Clearing every flag first, then setting this one and calling
						// notifyDataSetChanged, redraws the list so the other boxes show
						// unchecked.
						for (SmartHome home : groupItem.get(groupPosition)
								.getSmartHomeList()) {
							home.setSelected(false);
						}
						smartHome.setSelected(isChecked);
						if (smartHome.isSelected())
							selectedSmartHome = smartHome;
						notifyDataSetChanged();
					}
				}
			});

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			// Tapping the image edits this stored home rather than changing the selection.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBasistationActivity(smartHome);
				}
			});
		} else {
			view = inflater.inflate(R.layout.text_item_view, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(smartHome.getName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBasistationActivity(null);
				}
			});
		}
		return view;
	}


	/**
	 * The "deviceItem" extra is what SmartHomeSettingAdapter.deleteSmartHome reads back from its
	 * activity's intent; with a null home the extra is left out. The request code lets the caller
	 * recognise the result.
	 */
	private void startBasistationActivity(SmartHome smartHome) {
		Intent intent = new Intent(activity, SmartHomeSettingActivity.class);
		if (smartHome != null)
			intent.putExtra("deviceItem", smartHome);
		activity.startActivityForResult(intent, Constants.SMARTHOME_SETTING_FRAGMENT);
	}

	/**
	 * Returns false only when a password field exists, holds text and differs from the
	 * confirmation. For example "abc" against "abd" gives false, while an empty or absent field
	 * gives true.
	 */
	public boolean validate() {
		boolean valid = true;

		if (etPassword != null && !TextUtils.isEmpty(etPassword.getText())) {
			String password_new = etPassword.getText().toString();
			String password_confirm = etConfirmPassword.getText().toString();
			if (password_new.equals(password_confirm)) {
				valid = true;
			} else {
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Group 0 counts smart homes, every other group counts control items; a null or empty list
		// gives 0 children.
		if (groupPosition == 0) {
			if (groupItem.get(groupPosition).getSmartHomeList() != null
					&& groupItem.get(groupPosition).getSmartHomeList().size() > 0) {
				return groupItem.get(groupPosition).getSmartHomeList().size();
			}
		} else {
			if (groupItem.get(groupPosition).getControlItems() != null
					&& groupItem.get(groupPosition).getControlItems().size() > 0) {
				return groupItem.get(groupPosition).getControlItems().size();
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupItem.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return groupItem.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Collapsing the previous group first keeps at most one group open at a time.
		if (groupPosition != lastExpandedGroupPosition) {
			listView.collapseGroup(lastExpandedGroupPosition);
		}
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
	                         View view, ViewGroup parent) {

		View row = inflater.inflate(R.layout.grouprow, null);
		TextView textView = (TextView) row.findViewById(R.id.textView);
		textView.setText(groupItem.get(groupPosition).getName());
		ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
		imageView.setVisibility(View.GONE);
		ImageView indicator = (ImageView) row.findViewById(R.id.indicator);

		// The arrow reflects the current expanded state because the row is rebuilt on each call.
		if (isExpanded) {
			indicator.setImageResource(R.drawable.arrow_down);
		} else {
			indicator.setImageResource(R.drawable.arrow_right);
		}

		// Only the third group reacts to a header click, opening the about screen with request
		// code 101.
		if (groupPosition == 2) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, AboutActivity.class);
					activity.startActivityForResult(intent, 101);
				}
			});
		}

		return row;
	}

	@Override
	public boolean hasStableIds() {
		// False matches getGroupId and getChildId, which return 0 for every item.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public String getPassword() {
		// With no password field the stored app password is returned; an empty field yields "";
		// otherwise the typed text is returned.
		return etPassword == null ? PreferenceUtils.getAppPassword() : TextUtils.isEmpty(etPassword.getText()) ? "" : etPassword.getText().toString();
	}

	public SmartHome getSelectedSmartHome() {
		return selectedSmartHome;
	}
}
