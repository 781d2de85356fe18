package de.daltezo.casacontrolpremiumv2.ui;

/**
 * Base of the activities that show a single fragment in android.R.id.content.
 */
public class DialogFragmentActivity extends BaseActivity {
}
