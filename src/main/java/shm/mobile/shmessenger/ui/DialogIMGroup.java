/*
 * Modal form that sends one message to several buddy-list groups. The panel keeps the message
 * field at widget index 0 and a disabled caption at index 1. show appends one checkbox per group
 * whose protocol supports FEATURE_NEW_IM and records that protocol in protocols at the same
 * offset. commandAction then sends to each ticked box using protocols[i - 2].
 */
package shm.mobile.shmessenger.ui;

import java.util.Vector;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.CheckBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Label;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Group;

public class DialogIMGroup extends Panel implements CommandListener {
    private TextField tfMessage;
    private Label label;
    private final Command cmdSend = new Command(this, Labels.getLabel("imCmdSend"));
    private final Command cmdCancel = new Command(this, Labels.getLabel("shGUICmdCancel"));
    /**
     * Protocol for each checkbox: protocols[k] belongs to the widget at index k + 2.
     */
    private int[] protocols;

    public DialogIMGroup(Container parent) {
        super(parent, new VerticalLayout());

        setTitle(Labels.getLabel("grpMsgTitle"));
        tfMessage = new TextField(this, Labels.getLabel("grpMsgMessage"), true, true);
        label = new Label(this);
        label.setText(Labels.getLabel("grpMsgGroups"));
        label.setEnabled(false);
        
        append(tfMessage);
        append(label);
        addMenuCommand(cmdSend);
        addMenuCommand(cmdCancel);
        setBackCommand(cmdCancel);
        setCommandListener(this);
    }

    public void show(Vector groups) {
        // Removes the checkboxes from an earlier show, back to front down to index 2, keeping the
        // field and the caption.
        for (int i = getItemCount() - 1; i > 1; i--) {
            remove(i);
        }

        int count = 0;
        protocols = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            Group g = ((ListItemGroup) groups.elementAt(i)).group;
            if (Main.checkFeature(g.protocol, Constants.FEATURE_NEW_IM)) {
                CheckBox cb = new CheckBox(this, g.name);
                append(cb);
                // count, not i, indexes the array, because groups without the feature get no
                // checkbox. For example, groups [X, Y] with only Y supported put Y's protocol at
                // index 0.
                protocols[count] = g.protocol;
                count++;
            }
        }
        if (count == 0) {
            Screen.showInfo(UI.LerrFeatureNotSupported);
            return;
        }
        Widget.screen.setModal(this);
    }
   
    public void commandAction(Command cmd) {
        if (cmd.equals(cmdSend)) {
            // An empty message sends nothing, but the dialog still closes.
            if (!tfMessage.getText().equals("")) {
                Vector widgets = getWidgets();
                for (int i = 2; i < widgets.size(); i++) {
                    CheckBox cb = (CheckBox) widgets.elementAt(i);
                    if (cb.isSelected()) {
                        // The checkbox text, which is the group name, identifies the target group.
                        Main.shClient.sendGroupMessage(protocols[i - 2], tfMessage.getText(), cb.getText());
                    }
                }
            }
            close();
        } else if (cmd.equals(cmdCancel)) {
            close();
        }
    }

    public void close() {
        Widget.screen.removeModal(this);
    }
}
