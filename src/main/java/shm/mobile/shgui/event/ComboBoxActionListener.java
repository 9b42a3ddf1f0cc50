/*
 * Callback interface whose single method receives the selected index as an int.
 */
package shm.mobile.shgui.event;

public interface ComboBoxActionListener {
    public void itemSelected (int selectedIndex);
}
