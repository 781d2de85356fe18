package de.daltezo.casacontrolpremiumv2.widget.graphview;

/**
 * A single graph data point, read as an x and y pair.
 */
public interface GraphViewDataInterface
{
	/**
	 * @return the x value
	 */
	double getX();

	/**
	 * @return the y value
	 */
	double getY();
}
