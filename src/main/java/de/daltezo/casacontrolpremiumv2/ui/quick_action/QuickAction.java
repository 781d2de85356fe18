package de.daltezo.casacontrolpremiumv2.ui.quick_action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import de.daltezo.casacontrolpremiumv2.R;

/**
 * A popup shown at an anchor view. Subclasses add their rows to mTrack and report a choice through
 * mItemClickListener. After dismiss() the same popup can be filled and shown again.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ViewGroup mTrack;
	protected OnActionItemClickListener mItemClickListener;

	private PopupWindow mWindow;

	/**
	 * @param orientation 0 puts the rows side by side, 1 one under another
	 */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		LinearLayout track = (LinearLayout) mInflater.inflate(R.layout.quick_action_popup, null);
		track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		mTrack = track;

		mWindow = new PopupWindow(context);
		mWindow.setContentView(track);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background, so a touch outside the popup or the back key dismisses it.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setmItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Shows the popup below the anchor, centred on it and kept on the screen; above the anchor
	 * when there is no room below.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		mTrack.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = mTrack.getMeasuredWidth();
		int height = mTrack.getMeasuredHeight();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int x = Math.max(0, Math.min(location[0] + (anchor.getWidth() - width) / 2, metrics.widthPixels - width));
		int y = location[1] + anchor.getHeight();
		if (y + height > metrics.heightPixels && location[1] - height >= 0) {
			y = location[1] - height;
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * How the popup comes and goes, from its next show on: 0 without animation, any other value
	 * with the platform's dialog animation.
	 */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
	}
}
