/*
 * Hands text entry to the platform's own TextBox screens and passes the result back to an
 * InputMethodListener. The package-private constructor builds a plain box and a password box that
 * share one OK command, then stores itself in thisRef. init picks a box, fills it and shows it.
 * commandAction returns the text and switches back to Screen.screenCanvas.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.InputMethodListener;

public class InputMethodNative implements CommandListener {

    private final static javax.microedition.lcdui.Command cmdOK = new javax.microedition.lcdui.Command(
            Labels.getLabel("shGUICmdOK"),
            javax.microedition.lcdui.Command.OK, 0);

    private InputMethodListener listener;

    private static InputMethodNative thisRef;
	private static TextBox textInput;
	private static TextBox passwordInput;
	private static TextBox current;

    /**
     * Must run before init, which reads thisRef and both boxes; each box holds at most 512
     * characters.
     */
    InputMethodNative() {
        textInput = new TextBox("", "", 512, 0);
        passwordInput = new TextBox("", "", 512, TextField.PASSWORD);
        passwordInput.setConstraints(TextField.PASSWORD);

        // a command for text input confirmation
        textInput.addCommand(cmdOK);
        textInput.setCommandListener(this);
        passwordInput.addCommand(cmdOK);
        passwordInput.setCommandListener(this);

        thisRef = this;
    }

    public static void init(final InputMethodListener listener, final String title, final String text, 
            final int constraints) {
        
        // Only a value exactly equal to PASSWORD picks the masked box; any other constraints,
        // including PASSWORD combined with other flags, get the plain box and are otherwise
        // ignored.
        if (constraints == TextField.PASSWORD) current = passwordInput;
        else current = textInput;

        current.setTitle(title);
        current.setString(text);

        thisRef.listener = listener;
        Screen.display.setCurrent(current);
    }
    
    public void commandAction(final javax.microedition.lcdui.Command cmd, final Displayable target) {
        // Any other command is ignored and leaves the box on screen.
        if (cmd.equals(cmdOK)) {
            listener.textEntered(current.getString());
            Screen.display.setCurrent(Screen.screenCanvas);
        }
    }
}
