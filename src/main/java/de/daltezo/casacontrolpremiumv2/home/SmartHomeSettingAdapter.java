/*
 * Backs the edit screen for one base station (SmartHome) as an ExpandableListView adapter. Text
 * watchers write edits straight into the held SmartHome, so getSmartHome returns the edited
 * object. Group 0 holds a serial number row (child 0) and an IP address row (child 1), group 1 a
 * name field and group 2 a delete row. Deleting asks for confirmation, runs SmartHomeDeleteTask,
 * then removes the home's devices, rooms and the home itself through DataManager and finishes the
 * activity with RESULT_OK. As in the settings list, expanding one group collapses the previously
 * expanded one.
 */
package de.daltezo.casacontrolpremiumv2.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daltezo.casacontrolpremiumv2.R;
import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.domain.Category;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;
import de.daltezo.casacontrolpremiumv2.persistence.DataManager;
import de.daltezo.casacontrolpremiumv2.ui.LightAlertDialog;
import de.daltezo.casacontrolpremiumv2.ui.TextWatcherAdapter;
import de.daltezo.casacontrolpremiumv2.ui.service.GetSerialNumberTask;
import de.daltezo.casacontrolpremiumv2.ui.service.SmartHomeDeleteTask;
import de.daltezo.casacontrolpremiumv2.util.ToastUtils;

import java.util.List;

public class SmartHomeSettingAdapter extends BaseExpandableListAdapter {
	public Activity activity;
	private DataManager dataManager;
	public LayoutInflater inflater;
	public List<Category> groupItem;
	private EditText autoIPEditText;
	private View autoIPView;
	private TextView autoTv;
	private Button btnAutoSearch;
	private Button btnOkSerNum;
	private LinearLayout autoSearchLayout;
	private EditText et_password;
	private EditText et_name;
	private EditText et_username;
	private SmartHome smartHome;
	private View viewName;
	private View viewUsername;
	private View viewPassword;
	private ExpandableListView listView;
	private int lastExpandedGroupPosition;
	private Intent mServiceIntent;
	private AlertDialog progress;


	public SmartHomeSettingAdapter(Activity act, DataManager dataManager, ExpandableListView listView, List<Category> grList, SmartHome smartHome) {
		activity = act;
		this.listView = listView;
		groupItem = grList;
		this.smartHome = smartHome;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataManager = dataManager;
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
	public int getChildrenCount(int groupPosition) {
		// A group with a null or empty control item list still reports one child, so for example
		// the name group always shows its single edit row.
		return groupItem.get(groupPosition).getControlItems() != null && groupItem.get(groupPosition).getControlItems().size() > 0 ? groupItem.get(groupPosition).getControlItems().size() : 1;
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
		if (groupPosition != lastExpandedGroupPosition) {
			listView.collapseGroup(lastExpandedGroupPosition);
		}
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are their positions, which is what lets hasStableIds return true.
		return groupPosition;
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

		if (isExpanded) {
			indicator.setImageResource(R.drawable.arrow_down);
		} else {
			indicator.setImageResource(R.drawable.arrow_right);
		}

		return row;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
	                         boolean isLastChild, View view, ViewGroup parent) {


		return getSystemStationView(childPosition, groupPosition, view, parent);
	}

	private View getSystemStationView(final int childPosition, int groupPosition, View view, ViewGroup parent) {

		// Group 0 children past index 1 keep the passed view, because the inner switch has no
		// default branch.
		switch (groupPosition) {
			case 0:
				Category category = groupItem.get(groupPosition);
				final ControlItem controlItem = category.getControlItems().get(childPosition);
				switch (childPosition) {
					case 0:
						view = getChildSerialNumberView(view, parent, controlItem, smartHome);
						break;
					case 1:
						view = getChildIpView(view, parent, controlItem, smartHome);
						break;
				}

				break;
			case 1:
				view = getSmartHomeNameView(view, parent, smartHome);
				break;
		case 2:
			// The delete row labels itself with the control item at childPosition and opens the
			// confirmation dialog on click.
			view = LayoutInflater.from(activity).inflate(R.layout.row_delete_device, null);
			assert view != null;
			TextView textView = (TextView) view.findViewById(R.id.textView);
			final ControlItem controlItem2 = groupItem.get(groupPosition).getControlItems().get(childPosition);
			textView.setText(controlItem2.getName());
			Button button = (Button) view.findViewById(R.id.button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alert();
				}
			});

			break;
		}

		return view;
	}

	private View getSmartHomeNameView(View view, ViewGroup parent, final SmartHome smartHome) {
		// Reuses the IP address layout and hides its extra panel, label and button, leaving only
		// the edit field.
		view = inflater.inflate(R.layout.system_child_ip_address, parent, false);
		LinearLayout llayout = (LinearLayout) view.findViewById(R.id.llayout);
		llayout.setVisibility(View.INVISIBLE);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setVisibility(View.INVISIBLE);
		Button button = (Button) view.findViewById(R.id.button);
		button.setVisibility(View.INVISIBLE);
		et_name = (EditText) view.findViewById(R.id.editText);
		et_name.setInputType(InputType.TYPE_CLASS_TEXT);
		et_name.setText(smartHome.getName());
		et_name.setHint(activity.getString(R.string.basename));
		// Each edit is copied into smartHome right away, so no separate save step reads the field.
		et_name.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				smartHome.setName(s.toString());
			}
		});
		return view;
	}

	private View getChildSerialNumberView(View view, ViewGroup parent, ControlItem controlItem,
	                                      final SmartHome smartHome) {
		view = inflater.inflate(R.layout.system_child_ip_address2, parent, false);

		TextView tvType = (TextView) view.findViewById(R.id.tvType);
		tvType.setText(controlItem.getName());

		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.llayout);
		layout.setVisibility(View.INVISIBLE);

		final TextView typeTextView = (TextView) view.findViewById(R.id.textView);
		typeTextView.setVisibility(View.INVISIBLE);

		EditText editText = (EditText) view.findViewById(R.id.editText);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.clearFocus();
		editText.setHint(controlItem.getHint());
		// The watcher is attached before setText below, so the prefilled serial also runs through
		// it and shows the model label at once. For example a serial starting "02" shows the
		// premium string, while "04..." hides the label.
		editText.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable s) {
				smartHome.setSerialNumber(s.toString());
				// The serial number prefix tells the base station model
				if (s.toString().startsWith("01")) {
					typeTextView.setVisibility(View.VISIBLE);
					typeTextView.setText(activity.getString(R.string.easy));
				} else if (s.toString().startsWith("02")) {
					typeTextView.setVisibility(View.VISIBLE);
					typeTextView.setText(activity.getString(R.string.premium));
				} else if (s.toString().startsWith("03")) {
					typeTextView.setVisibility(View.VISIBLE);
					typeTextView.setText(activity.getString(R.string.deluxe));
				} else {
					typeTextView.setVisibility(View.INVISIBLE);
				}
			}

		});

		editText.setText(smartHome.getSerialNumber());

		Button button = (Button) view.findViewById(R.id.button);
		// This button stays hidden and its click does nothing.
		button.setVisibility(View.INVISIBLE);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return view;
	}

	private View getChildIpView(View view, ViewGroup parent,
	                            ControlItem controlItem, final SmartHome smartHome) {

		view = inflater.inflate(R.layout.system_child_ip_address2, parent, false);

		TextView tvType = (TextView) view.findViewById(R.id.tvType);
		tvType.setText(controlItem.getName());

		final LinearLayout llayout = (LinearLayout) view
				.findViewById(R.id.llayout);
		llayout.setVisibility(View.INVISIBLE);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setVisibility(View.INVISIBLE);

		final EditText ipEditText = (EditText) view
				.findViewById(R.id.editText);
		ipEditText.setHint(controlItem.getHint());
		ipEditText.clearFocus();
		// Here the text is set before the watcher is added, so the initial fill does not call
		// setIpAddress.
		ipEditText.setText(smartHome.getIpAddress());
		ipEditText.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void afterTextChanged(Editable s) {
				smartHome.setIpAddress(s.toString());
			}
		});

		btnOkSerNum = (Button) view
				.findViewById(R.id.button);
		btnOkSerNum.setVisibility(View.INVISIBLE);
		btnOkSerNum.setText(activity.getString(R.string.ok));
		// Copies the field into smartHome before the check, so the task sees the latest address
		// even if no text change fired.
		btnOkSerNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				smartHome.setIpAddress(ipEditText.getText().toString());
				checkSerialNumber(llayout, smartHome);
			}
		});

		return view;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public SmartHome getSmartHome() {
		return smartHome;
	}

	public void setSmartHome(SmartHome smartHome) {
		this.smartHome = smartHome;
	}

	/**
	 * Hides the panel first; it becomes visible again only when the task reports true. Both
	 * callbacks call the base handlers.
	 */
	private void checkSerialNumber(final LinearLayout layout, SmartHome smartHome) {
		layout.setVisibility(View.INVISIBLE);
		new GetSerialNumberTask(activity, smartHome) {
			@Override
			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				super.onSuccess(aBoolean);
				if (aBoolean) {
					layout.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	private void alert() {
		// The negative button only closes the dialog; the neutral OK button starts the deletion.
		AlertDialog progress = LightAlertDialog.create(activity);
		progress.setMessage(activity.getString(R.string.message_delete_box));
		progress.setButton(DialogInterface.BUTTON_NEGATIVE,
		                         activity.getString(android.R.string.cancel),
		                         new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog,
			                                             int which) {
				                         dialog.dismiss();
			                         }
		                         }
		);

		progress.setButton(DialogInterface.BUTTON_NEUTRAL,
		                         activity.getString(android.R.string.ok),
		                         new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog,
			                                             int which) {
				                         deleteSmartHome();
			                         }
		                         }
		);

		progress.show();
	}

	private void deleteSmartHome() {
		// Deletes the home passed as "deviceItem" in the activity's intent, not the adapter's
		// smartHome field.
		final SmartHome smartHome = (SmartHome) activity.getIntent().getSerializableExtra("deviceItem");
		assert smartHome != null;
		final SmartHomeDeleteTask task = new SmartHomeDeleteTask(activity, smartHome) {
			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				// A true result removes the local data; false shows a toast and passes on to the
				// base handler.
				if (aBoolean) {
					deleteSmartHomeFromLocalDb();
				} else {
					ToastUtils.show(activity, "Error!");
					super.onSuccess(aBoolean);
				}
			}

			// All three removals use the same home id, then the activity finishes with RESULT_OK
			// to close the edit screen.
			private void deleteSmartHomeFromLocalDb() throws Exception {
				dataManager.removeDeviceItemBySmartHomeId(smartHome.getId());
				dataManager.removeRoomBySmartHomeId(smartHome.getId());
				dataManager.removeSmartHomeById(smartHome.getId());
				super.onSuccess(true);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				// Exceptions of other types skip this handling and go only to the base handler
				// below.
				if (e instanceof SmartHomeException) {
					SmartHomeException smartHomeException = (SmartHomeException) e;
					SmartHomeError error = smartHomeException.getSmartHomeError();
					// Error code 1: the box no longer knows this home, so only remove it locally
					if (error.getCode() == 1) {
						try {
							deleteSmartHomeFromLocalDb();
						} catch (Exception e1) {
							// A failed local removal is only printed, so the activity is not
							// finished.
							e1.printStackTrace();
						}
					} else {
						ToastUtils.show(activity, error.getMessage());
					}
				}
				super.onException(e);
			}
		};
		// The delete call starts the task; its outcome arrives later in onSuccess or onException.
		task.delete();
	}
}
