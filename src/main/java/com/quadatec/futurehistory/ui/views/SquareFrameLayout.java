/*
 * Measures the frame as a square whose side is the smaller of the two sizes offered. Example: 1080
 * by 800 passes the height spec for both and gives 800 by 800. When the sizes are equal, the width
 * spec is used.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout
{
	public SquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthSize > heightSize)
		{
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}
}
