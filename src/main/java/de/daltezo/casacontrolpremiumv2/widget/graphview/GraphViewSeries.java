package de.daltezo.casacontrolpremiumv2.widget.graphview;

/**
 * The points of one line of a GraphView, with its description (shown in the legend when not null)
 * and its colour and thickness.
 */
public class GraphViewSeries
{
	/**
	 * Colour (an ARGB int) and line thickness in pixels of a series.
	 */
	public static class GraphViewSeriesStyle
	{
		public int color;
		public int thickness;

		public GraphViewSeriesStyle(int color, int thickness)
		{
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	final GraphViewDataInterface[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values)
	{
		this.description = description;
		this.style = style;
		this.values = values;
	}
}
