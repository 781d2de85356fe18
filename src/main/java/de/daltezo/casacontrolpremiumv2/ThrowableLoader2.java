package de.daltezo.casacontrolpremiumv2;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

/**
 * Loader that runs {@link #loadData()} in the background and keeps the exception it throws. When
 * it throws, the data given to the constructor is delivered instead, and the caller reads the
 * exception through {@link #clearException()}.
 * 
 * @param <D>
 */
public abstract class ThrowableLoader2<D> extends AsyncTaskLoader<D> {

	private static final String TAG = "ThrowableLoader2";

	private final D data;

	private Exception exception;

	/**
	 * Last result delivered, given again when the loader is started anew
	 */
	private D result;

	/**
	 * Create loader for context and seeded with initial data
	 * 
	 * @param context
	 * @param data
	 *            delivered when loading throws
	 */
	public ThrowableLoader2(final Context context, final D data) {
		super(context);

		this.data = data;
	}

	@Override
	public void deliverResult(final D data) {
		if (isReset())
			return;

		result = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// The first start loads; a later start (after the host was stopped) gives the result it
		// already has, and loads again only if that content was reported changed.
		if (result != null)
			deliverResult(result);
		if (takeContentChanged() || result == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();
		result = null;
	}

	@Override
	public D loadInBackground() {
		exception = null;
		try {
			return loadData();
		} catch (Exception e) {
			Log.d(TAG, "Exception loading data", e);
			exception = e;
			return data;
		}
	}

	/**
	 * Load data
	 * 
	 * @return data
	 * @throws Exception
	 */
	public abstract D loadData() throws Exception;

	/**
	 * Clear the stored exception and return it
	 * 
	 * @return exception or null if the last load did not throw
	 */
	public Exception clearException() {
		final Exception throwable = exception;
		exception = null;
		return throwable;
	}
}
