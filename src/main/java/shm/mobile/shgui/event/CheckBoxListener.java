/*
 * Callback interface receiving the CheckBox and a boolean state, answering with a boolean.
 */
package shm.mobile.shgui.event;

import shm.mobile.shgui.CheckBox;

public interface CheckBoxListener {
    public boolean stateChanged (CheckBox checkBox, boolean state);
}
