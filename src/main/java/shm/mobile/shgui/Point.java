/*
 * A mutable position whose x and y callers change directly.
 */
package shm.mobile.shgui;

/**
 * A mutable position.
 */
public class Point
{
	public int x;
	public int y;

	public Point( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
}
