/*
 * A tab listing one progress bar per file transfer. Each bar owns a back command labelled stop,
 * relabelled remove by transferFinished, and commandAction branches on that label. Stop asks for
 * confirmation, asks the client to close the transfer, then drops the bar. Remove just drops it.
 * Removing the last bar hides the buddy list's transfers command and closes the tab.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.ProgressBar;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;

public class ScreenFileTransfers
    extends Panel
    implements
    CommandListener
{
    private final Command cmdHide             = new Command(
                                                  this,
                                                  Labels.getLabel("imCmdAvatarHide"));
    private final static String Lremove   = Labels.getLabel("srvCmdRemove");
    private final static String Lstop     = Labels.getLabel("fileTransfersCmdStop");
    private final static String LfileTransfersSize = Labels.getLabel("fileTransfersSize");

    public ScreenFileTransfers(Container parent) {
        super(parent, new VerticalLayout());
        setTitle(Labels.getLabel("fileTransfersTitle"));
        addMenuCommand(cmdHide);
        setCommandListener(this);
    }

    public ProgressBar addTransfer(
        String name,
        int size)
    {
        // The caption joins the name and the formatted size, and the size is the bar's maximum.
        // The returned bar is what the caller updates and later passes to transferFinished.
        ProgressBar pBar = new ProgressBar(this, name
            + " "
            + Labels.getMessage(LfileTransfersSize, new String[]{""
                + size}));
        pBar.setMaxValue(size);
        // The command's target is the bar, which is how commandAction finds which transfer it
        // belongs to.
        Command cmdStopOrRemove = new Command(pBar, Lstop);
        append(pBar);
        pBar.setBackCommand(cmdStopOrRemove);
        pBar.setCommandListener(this);
        // Adding any transfer makes the buddy list offer the command to show this screen.
        Main.ui.buddyList.setShowTransfersCmdVisible(true);
        return pBar;
    }

    public void transferFinished(ProgressBar pBar) {
    	// After this relabel, the same command takes the plain-remove branch in commandAction.
    	pBar.getBackCommand().setText( Lremove );
        repaint();
    }

    public void commandAction(Command cmd) {
        if (cmd == cmdHide)
            UI.ref.tabs.removeTab(this);
        else {
            ProgressBar pBar = (ProgressBar) cmd.getTarget();
            // The branch depends on the current label text, so Lstop and Lremove must stay
            // distinct.
            if (cmd.getText().equals(Lstop)) {
                int result = Screen.showQuestion(Labels
                    .getLabel("fileTransfersStopConfirmation"));
                // An answer of 0 is taken as yes; any other answer leaves the transfer running and
                // the bar in place.
                if (result == 0) {
                    try {
                        Main.shClient.closeFileTransfer(pBar);
                    } catch (Exception e) {
						e.printStackTrace();
					}
                    // The bar is removed even if closing the transfer threw, since the exception
                    // is only printed.
                    remove(pBar);
                    if (getItemCount() == 0) {
                        Main.ui.buddyList.setShowTransfersCmdVisible(false);
                        UI.ref.tabs.removeTab(this);
                    }
                }
            } else {
                remove(pBar);
                if (getItemCount() == 0) {
                    Main.ui.buddyList.setShowTransfersCmdVisible(false);
                    UI.ref.tabs.removeTab(this);
                }
            }
        }
    }
}
