/*
 * Base for panel layouts: a Panel is attached through setPanel, then size, child and position
 * changes arrive.
 */
package shm.mobile.shgui;

public abstract class Layout
{
	protected Panel panel;

	public abstract void viewPortSizeChanged( int vXSize, int vYSize );
	public abstract void childrenChanged();
	public abstract void setChildrenPositions( int x, int y );

	protected void setPanel( Panel panel )
	{
		this.panel = panel;
	}
}
