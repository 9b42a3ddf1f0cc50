/*
 * Makes a progress bar adjustable. The arrow keys step the value by one within 0..maxValue, SELECT
 * toggles it to zero and back, and a pointer release sets it from where the tap landed. The
 * listener is told of changes made by keys and by a release, but never of values set while
 * dragging.
 */
package shm.mobile.shgui;

public class Slider extends ProgressBar {
	public SliderListener listener;
	private int xClicked;
	/**
	 * Holds the value to restore when SELECT is pressed at zero; it starts at 0, so SELECT at zero
	 * does nothing visible until a non-zero value has been toggled away.
	 */
	private long lastValue = 0;
    
	public Slider(Container parent, String title) {
		super(parent, title);
	}

	public Slider(Container parent) {
		super(parent);
	}

	protected boolean callKeyPressed(int keyCode) {
        if (keyListener != null)
            if (keyListener.keyPressed(this, keyCode)) return true;
		if (keyCode == Keys.LEFT && value > 0) {
			setValue(value - 1);
			if (listener != null)
				listener.valueChanged(value);
			return true;
		}
		if (keyCode == Keys.RIGHT && value < maxValue) {
			setValue(value + 1);
			if (listener != null)
				listener.valueChanged(value);
			return true;
		}
		// Toggle between zero and the last non-zero value
		if (keyCode == Keys.SELECT) {
			if (value > 0) {
				lastValue = value;
				setValue(0l);
			} else {
				setValue(lastValue);
			}
			if (listener != null)
				listener.valueChanged(value);
			return true;
		}   
		return false;
	}
	
	protected boolean callPointerPressed(int px, int py) {
		xClicked = px;
		return true;
	}

	protected boolean callPointerReleased(int px, int py) {
		// Maps the tap to a value with integer arithmetic. For example, x 0, xSize 104, maxValue
		// 10 and px 40 give 50 * 10 / 100 = 5.
		setValue((px - x + 10) * maxValue / (xSize - 4));
		if (listener != null)
			listener.valueChanged(value);
		return true;
	}
	    
	protected boolean callPointerDragged(int px, int py) {
		if (Screen.draggedWidget == this) {
			setValue((px - x + 10) * maxValue / (xSize - 4));
		} else if ((px - xClicked) * maxValue / (xSize - 4) != 0) {
		    Screen.draggedWidget = this;
		}
		if (Screen.draggedWidget == this)
			return true;
		return false;
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
	}    
}
