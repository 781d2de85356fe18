/*
 * GraphView.onDraw calls drawSeries once per series, passing the same drawing area and value range
 * to every series. Each call sets the one Paint held here to that series' colour and thickness
 * before drawing. As a result, one series' style never carries over to the next.
 */
package de.daltezo.casacontrolpremiumv2.widget.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A GraphView that joins the points of each series with lines, in the order they are given, and
 * can mark each point with a dot.
 */
public class LineGraphView extends GraphView
{
	/**
	 * This Paint is kept apart from GraphView's private paint, so the series stroke width set here
	 * leaves the grid and label drawing untouched.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawDataPoints;

	public LineGraphView(Context context, String title)
	{
		super(context, title);
	}

	public LineGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDrawDataPoints(boolean drawDataPoints)
	{
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top,
			float width, float height, double minX, double minY, double diffX, double diffY,
			GraphViewSeries.GraphViewSeriesStyle style)
	{
		paint.setColor(style.color);
		paint.setStrokeWidth(style.thickness);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// The first point has no earlier point to join, so these zeros are never used as a segment
		// start: the i > 0 test skips the segment for it.
		float lastX = 0;
		float lastY = 0;
		for (int i = 0; i < values.length; i++)
		{
			float x = left + (float) ((values[i].getX() - minX) / diffX * width);
			// Larger values are drawn higher on screen. Example: top 10, height 100, minY 0, diffY
			// 4 and a y of 1 give 10 + 100 - 25 = 85.
			float y = top + height - (float) ((values[i].getY() - minY) / diffY * height);
			if (i > 0)
			{
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			if (drawDataPoints)
			{
				// The dot's radius equals the series' line thickness in pixels.
				canvas.drawCircle(x, y, style.thickness, paint);
			}
			lastX = x;
			lastY = y;
		}
	}
}
