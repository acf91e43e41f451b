package com.component.gridviewlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes its full content height, for use inside a scrolling list.
 */
public class NoScrollGridView extends GridView 
{

	public NoScrollGridView(Context context) 
	{
		super(context);
	}
	
	public NoScrollGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// measure with an unbounded height so the grid shows all rows instead of scrolling
		int expandSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
