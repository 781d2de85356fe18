/*
 * Abstract base for expandable list adapters in the app; it adds nothing to Android's base class.
 */
package de.daltezo.casacontrolpremiumv2.widget;

import android.widget.BaseExpandableListAdapter;

public abstract class CasaExpandableListAdapter extends BaseExpandableListAdapter
{
}
