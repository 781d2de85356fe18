/*
 * Callback that picks a color int for a given data point.
 */
package de.daltezo.casacontrolpremiumv2.widget.graphview;

public interface ValueDependentColor
{
	public int get(GraphViewDataInterface data);
}
