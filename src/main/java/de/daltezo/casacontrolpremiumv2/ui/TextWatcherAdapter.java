package de.daltezo.casacontrolpremiumv2.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher with empty methods, so that a listener overrides only the ones it needs
 */
public class TextWatcherAdapter implements TextWatcher {

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
