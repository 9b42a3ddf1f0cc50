/*
 * Lets a widget show or hide scroll bars and be scrolled by a delta.
 */
package shm.mobile.shgui;

public interface Scrollable
{
	public void setScrollBarsVisible(boolean vertical, boolean horizontal);

	public void scroll(int delta);
}
