/*
 * Holds two points with helpers to log them, to check that both are set, and to test their order
 * along a row or a column.
 */
package app.core;

import android.graphics.Point;

import com.torbedor.iReader.tools.LOG;

public class PointPair
{
	public Point first = new Point();
	public Point second = new Point();

	public void logPoints()
	{
		LOG.E("LOG", "Point1:[" + first.x + "," + first.y + "],Point2:[" + second.x + "," + second.y + "]");
	}

	public boolean isValid()
	{
		boolean ret = true;
		// Both fields start as new Points, but they are public and can be set to null.
		if (first == null || second == null)
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Compares x for a row and y otherwise; equal coordinates count as not reversed. For first
	 * (10,5) and second (3,8), a row gives true and a column gives false.
	 */
	public boolean isReversed(boolean isRow)
	{
		boolean ret = false;

		if (isRow)
		{
			if (second.x < first.x)
			{
				ret = true;
			}
		}
		else
		{
			if (second.y < first.y)
			{
				ret = true;
			}
		}

		return ret;

	}
}
