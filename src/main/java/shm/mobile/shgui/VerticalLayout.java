/*
 * Stacks a panel's widgets top to bottom with a fixed gap between them. A viewport change sizes
 * the panel, passes the padded inner size to each child, and then sums the children's heights into
 * the panel's content height. setChildrenPositions lays the children out from a given start point.
 */
package shm.mobile.shgui;

public class VerticalLayout extends Layout {

	/**
	 * Space between child components in pixels.
	 */
	private int vSpacing;
	
	public VerticalLayout() {
		this(2);
	}
	
	public VerticalLayout(int vSpacing) {
		this.vSpacing = vSpacing;
	}
	
	protected void setPanel(Panel p) {
		panel = p;
	}
	
	public void viewPortSizeChanged(int vXSize, int vYSize) {

		// A designated size of -1 means the panel fills the viewport in that direction.
		panel.xSize = panel.dXSize == -1 ? vXSize : panel.dXSize;
		panel.ySize = panel.dYSize == -1 ? vYSize : panel.dYSize;	

		panel.actualXSize = panel.xSize;

		if (panel.vScrollVisible)
			panel.actualXSize -= VerticalScrollBar.width;

		// Children must be resized before computeContentSize runs, because it reads their new
		// heights.
		notifyChildrenViewPorts(panel.actualXSize, panel.ySize);
		computeContentSize();

	}

	private void notifyChildrenViewPorts(int vXSize, int vYSize) {

		for (int i = 0; i < panel.widgets.size(); i++) {
			((Widget)panel.widgets.elementAt(i)).viewPortSizeChanged(
					vXSize - 2 * panel.hPadding, 
					vYSize - 2 * panel.vPadding);
		}

	}

	public void childrenChanged() {

		computeContentSize();

	}

	private void computeContentSize() {

		panel.contentYSize = 2 * panel.vPadding;

		for (int i = 0; i < panel.widgets.size(); i++) {

			panel.contentYSize += ((Widget)panel.widgets.elementAt(i)).ySize;

			// Spacing goes only between widgets. Three 20-pixel children with spacing 2 and
			// padding 3 give 6 + 60 + 4 = 70.
			if (i < panel.widgets.size() - 1)
				panel.contentYSize += vSpacing;

		}

	}

	/**
	 * No padding is added here, so the caller passes the already padded start point.
	 */
	public void setChildrenPositions(int x, int y) {

		for (int i = 0; i < panel.widgets.size(); i++) {

			Widget control = (Widget)(panel.widgets.elementAt(i));

			control.setPosition(x, y);

			y += control.ySize + vSpacing;

		}

	}

}
