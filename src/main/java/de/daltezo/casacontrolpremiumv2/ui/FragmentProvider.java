/*
 * Exposes whichever SherlockFragment is currently selected.
 */
package de.daltezo.casacontrolpremiumv2.ui;

import com.actionbarsherlock.app.SherlockFragment;

public interface FragmentProvider {

  SherlockFragment getSelected();
}
