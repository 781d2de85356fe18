/*
 * Callback that passes a dialog's result to a listener as two integer codes and a Bundle.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import android.os.Bundle;

public interface DialogResultListener {

	void onDialogResult(int requestWhat, int requestCode, Bundle data);
}
