/*
 * Callback that receives a slider's new value after a key or a pointer release changes it.
 */
package shm.mobile.shgui;

public interface SliderListener {
	public abstract void valueChanged(long value);
}
