/*
 * Holds one list row: date and time parts, a title, and parallel per-cell arrays of images,
 * bitmaps, time strings and names that the grid adapters index by cell position. The cell count is
 * set separately from the arrays, so callers must keep each array read by the adapters at least
 * that long.
 */
package com.component.gridviewlist;

import android.graphics.Bitmap;

public class ListViewData 
{
	int mYear = 0;
	int mMonth = 0;
	int mDay = 0;
	int mHour = 0;
	int mMin = 0;
	int mSecond = 0;
	String mTitle = "";
	
	int mGridViewCount = 0;
	int[] mGridViewImage = null;
	Bitmap[] mGridViewBitmap = null;
	/**
	 * Both arrays start as one-element arrays holding null, so before the setters run index 0
	 * yields null and any higher index throws.
	 */
	String mGridViewTime[] = {null};
	String mGridViewName[] = {null};
	
	public void setYear(int year)
	{
	    mYear = year;
	}
	
	public void setMonth(int month)
	{
	    mMonth = month;
	}
	
	public void setDay(int day)
	{
	    mDay = day;
	}
	
	public void setHour(int hour)
	{
	    mHour = hour;
	}
	
	public void setMin(int min)
	{
	    mMin = min;
	}
	
	public void setSecond(int second)
	{
	    mSecond = second;
	}
	
	public void setTitle(String title)
	{
	    mTitle = title;
	}
	
	public void setGridViewCount(int count)
	{
	    mGridViewCount = count;
	}
	
	public void setGridViewImage(int[] image)
	{
	    // Stored by reference, unlike the time and name arrays, which are copied.
	    mGridViewImage = image;
	}
	
	public void setGridViewBitmap(Bitmap[] image)
	{
	    mGridViewBitmap = image;
	}
	
	public void setGridViewTime(String[] image)
	{
	    int length = image.length;
	    // Copies the caller's array, so later changes to it do not reach this row; the strings
	    // themselves are shared.
	    mGridViewTime = new String[length];
	    System.arraycopy(image, 0, mGridViewTime, 0, length);
	}
	
	public void setGridViewName(String[] image)
	{
	    int length = image.length;
	    mGridViewName = new String[length];
	    System.arraycopy(image, 0, mGridViewName, 0, length);
	}
	
	public int getYear()
	{
	    return mYear;
	}
	
	public int getMonth()
	{
	    return mMonth;
	}
	
	public int getDay()
	{
	    return mDay;
	}
	
	public int getHour()
	{
	    return mHour;
	}
	
	public int getMin()
	{
	    return mMin;
	}
	
	public int getSecond()
	{
	    return mSecond;
	}
	
	public String getTitle()
	{
	    return mTitle;
	}
	
	public int getGridViewCount()
	{
	    return mGridViewCount;
	}
	
	public int getGridViewImage(int position)
	{
	    return mGridViewImage[position];
	}
	
	public Bitmap getGridViewBitmap(int position)
	{
	    return mGridViewBitmap[position];
	}
	
	public String getGridViewTime(int position)
	{
	    return mGridViewTime[position];
	}
	
	public String getGridViewName(int position)
	{
	    return mGridViewName[position];
	}
	
	public int getPosition(String filename)
	{
		int position = -1;
		
		// A linear scan returns the first index whose name equals filename, or -1 if there is
		// none. Every entry must be non-null, or equals throws.
		for(int i = 0; i < mGridViewName.length; i++)
		{
			if(mGridViewName[i].equals(filename))
			{
				position = i;
				break;
			}
		}
		
		return position;
	}
}
