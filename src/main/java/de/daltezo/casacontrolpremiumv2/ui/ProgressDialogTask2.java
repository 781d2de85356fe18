/*
 * A RoboAsyncTask base that keeps at most one progress dialog in progress. Each showIndeterminate
 * dismisses the previous dialog before creating a new one. onSuccess and onException both dismiss
 * it, so overriding subclasses have to call them to close it.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.app.AlertDialog;
import android.content.Context;

import de.daltezo.casacontrolpremiumv2.util.ApiUtils;

import java.util.concurrent.Executor;

import roboguice.util.RoboAsyncTask;

public abstract class ProgressDialogTask2<E> extends RoboAsyncTask<E> {

	protected ProgressDialogTask2(Context context) {
		super(context);
	}

	public ProgressDialogTask2(Context context, Executor executor) {
		super(context, executor);
	}

	protected AlertDialog progress;

	protected void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * The text variant makes the dialog non-cancelable; the resource variant leaves the dialog's
	 * default cancelable setting.
	 */
	protected void showIndeterminate(CharSequence message) {
		dismissProgress();

		progress = LightProgressDialog.create(getContext(), message);
		progress.setCancelable(false);
		progress.show();
	}

	protected void showIndeterminate(int resId) {
		dismissProgress();

		progress = LightProgressDialog.create(getContext(), resId);
		progress.show();
	}

	protected void onSuccess(E e) throws Exception {
		dismissProgress();
	}

	protected void onException(Exception e) throws RuntimeException {
		dismissProgress();
	}

	protected String getString(int resId) {
		return getContext().getString(resId);
	}

	protected void sleep(int time) {
		ApiUtils.sleep(time);
	}

}
