/*
 * Holds one messenger account's login settings and session flags, and turns the saved fields into
 * a single string and back. serialize joins protocol, enabled flag, invisible flag, username and
 * password with Constants.SEP, and deserialize reads that exact layout.
 */
package shm.mobile.shmessenger.core;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shgui.CheckBox;

public class Account {
    public String toString() {
        return username;
    }

    public Vector ignoreList = new Vector();
    public int protocol;
    public String username = "";
    public String password = "";
    public boolean enabled;
    public boolean loggedIn;
    public boolean loginInvisible;
    public Image avatar;
    public CheckBox cb;

    public String serialize() {
        return protocol + "" + Constants.SEP + (enabled ? '1' : '0') + Constants.SEP
                + (loginInvisible ? '1' : '0') + Constants.SEP
                + username + Constants.SEP + password;
    }

    /**
     * The flags sit at fixed offsets after the first SEP. For example, "16", SEP, "1", SEP, "0",
     * SEP, "bob", SEP, "pw" gives enabled true and invisible false, so the username must not
     * contain SEP.
     */
    public static Account deserialize(String s) {
        Account account = new Account();
        int sep = s.indexOf(Constants.SEP);
        account.protocol = Integer.parseInt(s.substring(0, sep));
        s = s.substring(sep + 1);
        account.enabled = s.charAt(0) == '1';
        account.loginInvisible = s.charAt(2) == '1';
        s = s.substring(4);
        sep = s.indexOf(Constants.SEP);
        account.username = s.substring(0, sep);
        s = s.substring(sep + 1);
        sep = s.indexOf(Constants.SEP);
        // The password runs to the end of the string when no further SEP follows.
        if (sep == -1) sep = s.length();
        account.password = s.substring(0, sep);
        return account;
    }
}
