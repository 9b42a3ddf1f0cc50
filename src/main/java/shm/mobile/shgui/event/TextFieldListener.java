/*
 * Callback interface that receives the source TextField together with its content string.
 */
package shm.mobile.shgui.event;

import shm.mobile.shgui.TextField;

public interface TextFieldListener {
    public void textChanged (TextField source, String content);
}
