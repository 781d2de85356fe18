/*
 * Platform scale detector that sends each onScale event to the given listener. It passes the given
 * detector object to the listener instead of itself. Every other scale callback keeps the default
 * listener's behavior.
 */
package de.daltezo.casacontrolpremiumv2.widget.graphview.compatible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ScaleGestureDetector;

@SuppressLint("NewApi")
public class RealScaleGestureDetector extends ScaleGestureDetector
{

	public RealScaleGestureDetector(Context context,
			final ScaleGestureDetector fakeScaleGestureDetector, final SimpleOnScaleGestureListener fakeListener)
	{
		super(context, new SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				return fakeListener.onScale(fakeScaleGestureDetector);
			}
		});
	}

}
