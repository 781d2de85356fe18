package de.daltezo.casacontrolpremiumv2.widget.graphview;

/**
 * Turns an axis value into its label text, with isValueX choosing the axis.
 */
public interface CustomLabelFormatter
{

	/**
	 * formats the label for the X or Y axis. For this use the value and isValueX.
	 * 
	 * @param value the value to format
	 * @param isValueX indicates whether the value is for the x or the y axis
	 * @return the formatted axis label
	 */
	public String formatLabel(double value, boolean isValueX);

}
