package de.daltezo.casacontrolpremiumv2.widget.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws series of points scaled to the smallest and largest x and y of all of them, with a grid,
 * vertical labels on the left (largest y at the top) and horizontal labels below; subclasses draw
 * the points themselves (drawSeries). Labels come from the CustomLabelFormatter when one is set.
 */
public abstract class GraphView extends View
{
	/**
	 * One point of a series.
	 */
	public static class GraphViewData implements GraphViewDataInterface
	{
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY)
		{
			this.valueX = valueX;
			this.valueY = valueY;
		}

		@Override
		public double getX()
		{
			return valueX;
		}

		@Override
		public double getY()
		{
			return valueY;
		}
	}

	/**
	 * How the labels and the legend look.
	 */
	public static class GraphViewStyle
	{
		private int numHorizontalLabels = 5;
		private int numVerticalLabels = 5;
		private int horizontalLabelsColor = Color.WHITE;
		private int verticalLabelsColor = Color.WHITE;
		private int legendBorder = 10;

		public void setNumHorizontalLabels(int numHorizontalLabels)
		{
			this.numHorizontalLabels = numHorizontalLabels;
		}

		public void setNumVerticalLabels(int numVerticalLabels)
		{
			this.numVerticalLabels = numVerticalLabels;
		}

		public void setHorizontalLabelsColor(int horizontalLabelsColor)
		{
			this.horizontalLabelsColor = horizontalLabelsColor;
		}

		public void setVerticalLabelsColor(int verticalLabelsColor)
		{
			this.verticalLabelsColor = verticalLabelsColor;
		}

		/**
		 * Space in pixels between the legend's frame and its entries.
		 */
		public void setLegendBorder(int legendBorder)
		{
			this.legendBorder = legendBorder;
		}
	}

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CustomLabelFormatter customLabelFormatter;

	public GraphView(Context context, String title)
	{
		super(context);
		this.title = title;
	}

	public GraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.title = null;
	}

	public void addSeries(GraphViewSeries graphViewSeries)
	{
		series.add(graphViewSeries);
		invalidate();
	}

	public void setCustomLabelFormatter(CustomLabelFormatter customLabelFormatter)
	{
		this.customLabelFormatter = customLabelFormatter;
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle()
	{
		return graphViewStyle;
	}

	/**
	 * Draws the points of one series into the graph area whose top left corner is (left, top);
	 * a point's x maps minX..minX+diffX onto 0..width and its y minY..minY+diffY onto height..0.
	 */
	protected abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top,
			float width, float height, double minX, double minY, double diffX, double diffY,
			GraphViewSeries.GraphViewSeriesStyle style);

	@Override
	protected void onDraw(Canvas canvas)
	{
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series)
		{
			for (GraphViewDataInterface value : s.values)
			{
				minX = Math.min(minX, value.getX());
				maxX = Math.max(maxX, value.getX());
				minY = Math.min(minY, value.getY());
				maxY = Math.max(maxY, value.getY());
			}
		}
		if (minX > maxX)
		{
			return; // no points
		}
		// A flat series (e.g. all readings 0) still gets a range to scale to.
		if (maxX == minX)
		{
			maxX = minX + 1;
		}
		if (maxY == minY)
		{
			maxY = minY + 1;
		}

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		float pad = textSize / 2;
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1);

		int numVertical = Math.max(2, graphViewStyle.numVerticalLabels);
		int numHorizontal = Math.max(2, graphViewStyle.numHorizontalLabels);
		String[] verticalLabels = new String[numVertical];
		float labelWidth = 0;
		for (int i = 0; i < numVertical; i++)
		{
			verticalLabels[i] = formatLabel(maxY - i * (maxY - minY) / (numVertical - 1), false);
			labelWidth = Math.max(labelWidth, paint.measureText(verticalLabels[i]));
		}
		String[] horizontalLabels = new String[numHorizontal];
		for (int i = 0; i < numHorizontal; i++)
		{
			horizontalLabels[i] = formatLabel(minX + i * (maxX - minX) / (numHorizontal - 1), true);
		}

		boolean hasTitle = title != null && title.length() > 0;
		float left = pad + labelWidth + pad;
		float top = pad + (hasTitle ? textSize + pad : 0) + textSize / 2;
		float right = getWidth() - pad - paint.measureText(horizontalLabels[numHorizontal - 1]) / 2;
		float bottom = getHeight() - pad - textSize - pad;
		float width = right - left;
		float height = bottom - top;

		if (hasTitle)
		{
			paint.setColor(graphViewStyle.verticalLabelsColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2, pad + textSize, paint);
		}

		// horizontal grid lines with the vertical labels
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < numVertical; i++)
		{
			float y = top + i * height / (numVertical - 1);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(graphViewStyle.verticalLabelsColor);
			canvas.drawText(verticalLabels[i], left - pad, y + textSize / 3, paint);
		}

		// vertical grid lines with the horizontal labels
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < numHorizontal; i++)
		{
			float x = left + i * width / (numHorizontal - 1);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(graphViewStyle.horizontalLabelsColor);
			canvas.drawText(horizontalLabels[i], x, bottom + pad + textSize, paint);
		}

		for (GraphViewSeries s : series)
		{
			drawSeries(canvas, s.values, left, top, width, height, minX, minY, maxX - minX, maxY - minY, s.style);
		}

		drawLegend(canvas, right, top, textSize);
	}

	/**
	 * Lists the series that have a description in a framed box at the top right of the graph.
	 */
	private void drawLegend(Canvas canvas, float right, float top, float textSize)
	{
		List<GraphViewSeries> described = new ArrayList<GraphViewSeries>();
		float textWidth = 0;
		for (GraphViewSeries s : series)
		{
			if (s.description != null)
			{
				described.add(s);
				textWidth = Math.max(textWidth, paint.measureText(s.description));
			}
		}
		if (described.isEmpty())
		{
			return;
		}
		float border = graphViewStyle.legendBorder;
		float lineLength = textSize;
		float boxWidth = border + lineLength + border + textWidth + border;
		float boxHeight = border + described.size() * (textSize + border);
		float boxLeft = right - boxWidth;

		paint.setColor(Color.argb(180, 100, 100, 100));
		canvas.drawRect(boxLeft, top, right, top + boxHeight, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < described.size(); i++)
		{
			GraphViewSeries s = described.get(i);
			float y = top + border + i * (textSize + border) + textSize / 2;
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			canvas.drawLine(boxLeft + border, y, boxLeft + border + lineLength, y, paint);
			paint.setStrokeWidth(1);
			paint.setColor(graphViewStyle.verticalLabelsColor);
			canvas.drawText(s.description, boxLeft + border + lineLength + border, y + textSize / 3, paint);
		}
	}

	private String formatLabel(double value, boolean isValueX)
	{
		if (customLabelFormatter != null)
		{
			return customLabelFormatter.formatLabel(value, isValueX);
		}
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(2);
		return numberFormat.format(value);
	}
}
