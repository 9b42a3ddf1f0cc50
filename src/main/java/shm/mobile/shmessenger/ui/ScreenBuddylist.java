/*
 * Shows the messenger's buddy list as a grouped list: group header items, each followed by its
 * contact items, plus a menu of commands that act on the selected item. Callers fill it by
 * creating groups with addGroup and then adding contacts with addContactItem, using the returned
 * index. They keep it current with updateStatus, moveContact and the remove methods. Each group's
 * nOnline counter is raised or lowered whenever an online contact is added, removed or changes
 * status. The showAll flag decides which offline contacts are hidden, and updateGroupSizes
 * rewrites the header text from both. commandAction dispatches menu choices, and selectionChanged
 * shows or hides commands by the protocol features of the selected item.
 */
package shm.mobile.shmessenger.ui;

import java.io.DataInputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Camera;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.FileChooserDialog;
import shm.mobile.shgui.GroupedList;
import shm.mobile.shgui.InputDialog;
import shm.mobile.shgui.ListItem;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CameraListener;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.GroupedListActionListener;
import shm.mobile.shgui.event.KeyListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Contact;
import shm.mobile.shmessenger.core.Group;

/**
 * Implementing Constants lets the FEATURE_* names be used unqualified in the checkFeature calls
 * below.
 */
public class ScreenBuddylist extends GroupedList
    implements CommandListener, GroupedListActionListener, KeyListener, ContactSearchListener, Constants {

  /**
   * Looked up once per instance. They are used as confirmation message templates and input dialog
   * titles, with the contact name filled in through Labels.getMessage.
   */
  private final String
    LSetAvatarCapture = Labels.getLabel("listSetAvatarCaptureTitle"),
    LlistRemoveConfirmMsg = Labels.getLabel("listRemoveConfirmMsg"),
    LlistIgnoreConfirmMsg = Labels.getLabel("listIgnoreConfirmMsg"),
    LlistRenameBuddyTitle = Labels.getLabel("listRenameBuddyTitle"),
    LlistRenameGroupTitle = Labels.getLabel("listRenameGroupTitle");

  /**
   * Every command is created with this list as owner. The cmdGrp* commands act as submenus whose
   * children are attached in the constructor.
   */
  private final Command
    cmdShowHideAll = new Command(this, Labels.getLabel("listCmdShowHide")),
    cmdSearchContacts = new Command(this, Labels.getLabel("searchContactsTitle")),
    cmdGrpBuddy = new Command(this, Labels.getLabel("listCmdBuddy")),
    cmdSetStatus = new Command(this, Labels.getLabel("listCmdSetStatus")),
    cmdGrpSetAvatar = new Command(this, Labels.getLabel("listCmdGrpSetAvatar")),
    cmdSetAvatarFile = new Command(this, Labels.getLabel("listCmdSetAvatarFile")),
    cmdSetAvatarCapture = new Command(this, Labels.getLabel("listCmdSetAvatarCapture")),
    cmdAddBuddy = new Command(this, Labels.getLabel("listCmdAddBuddy")),
    cmdRemoveBuddy = new Command(this, Labels.getLabel("listCmdRemoveBuddy")),
    cmdRenameBuddy = new Command(this, Labels.getLabel("listCmdRenameBuddy")),
    cmdIgnoreBuddy = new Command(this, Labels.getLabel("listCmdIgnoreBuddy")),
    cmdMoveBuddy = new Command(this, Labels.getLabel("listCmdMoveBuddy")),
    cmdGrpIM = new Command(this, Labels.getLabel("listCmdIM")),
    cmdSendGroupMessage = new Command(this, Labels.getLabel("listCmdGroupMsg")),
    cmdOpenConversation = new Command(this, Labels.getLabel("listCmdOpenConv")),
    cmdShowTransfers = new Command(this, Labels.getLabel("listCmdTransfers")),
    cmdServices = new Command(this, Labels.getLabel("listCmdServices")),
    cmdGrpGroup = new Command(this, Labels.getLabel("listCmdGrpGroup")),
    cmdGroupCreate = new Command(this, Labels.getLabel("listCmdGroupCreate")),
    cmdGroupDelete = new Command(this, Labels.getLabel("listCmdGroupDelete")),
    cmdGroupRename = new Command(this, Labels.getLabel("listCmdGroupRename")),
    cmdGrpIgnoreList = new Command(this, Labels.getLabel("listCmdGrpIgnoreList")),
    cmdGrpStartConference = new Command(this, Labels.getLabel("listCmdStartConference"));

  /**
   * When false, offline contacts are hidden. When true, all contacts are shown and the headers
   * also show the total count.
   */
  private boolean showAll = false;
  /**
   * When true, addGroup returns an existing group with the same name from any protocol instead of
   * creating a new one.
   */
  private boolean mergeGroups = false;

  private UI ui;

  /**
   * Protocol of the contact selected last, or -1 while a group header is selected. This lets
   * selectionChanged skip recomputing contact commands when the selection moves between contacts
   * of the same protocol.
   */
  private int lastProtocol = -1;

  public ScreenBuddylist(UI ui, Container parent) {
    super(parent);
    this.ui = ui;

    // hide some submenu commands by default
    cmdIgnoreBuddy.setVisible(false);
    // Contact and group commands stay hidden until selectionChanged shows them for the selected
    // item. The ignore list and conference submenus stay hidden until addAccountCommands gives
    // them a child, and transfers stays hidden until setShowTransfersCmdVisible is called.
    cmdRenameBuddy.setVisible(false);
    cmdRemoveBuddy.setVisible(false);
    cmdMoveBuddy.setVisible(false);
    cmdGroupDelete.setVisible(false);
    cmdGroupRename.setVisible(false);
    cmdGrpIgnoreList.setVisible(false);
    cmdGrpStartConference.setVisible(false);
    cmdShowTransfers.setVisible(false);

    cmdGrpBuddy.addSubCommand(cmdAddBuddy);
    cmdGrpBuddy.addSubCommand(cmdRenameBuddy);
    cmdGrpBuddy.addSubCommand(cmdMoveBuddy);
    cmdGrpBuddy.addSubCommand(cmdRemoveBuddy);
    cmdGrpBuddy.addSubCommand(cmdIgnoreBuddy);

    cmdGrpIM.addSubCommand(cmdSendGroupMessage);
    cmdGrpIM.addSubCommand(cmdOpenConversation);
    cmdGrpIM.addSubCommand(cmdGrpStartConference);

    cmdGrpGroup.addSubCommand(cmdGroupCreate);
    cmdGrpGroup.addSubCommand(cmdGroupRename);
    cmdGrpGroup.addSubCommand(cmdGroupDelete);

    // Avatar entries depend on device support for file access and for the camera; the avatar
    // submenu is added to the menu only when at least one entry exists, so it is never empty.
    if (Main.JSR75) cmdGrpSetAvatar.addSubCommand(cmdSetAvatarFile);
    if (Main.CAMERA) cmdGrpSetAvatar.addSubCommand(cmdSetAvatarCapture);


    addMenuCommand(cmdShowHideAll);
    addMenuCommand(cmdSetStatus);
    addMenuCommand(cmdSearchContacts);
    if (Main.CAMERA || Main.JSR75) addMenuCommand(cmdGrpSetAvatar);
    addMenuCommand(cmdGrpBuddy);
    addMenuCommand(cmdGrpGroup);
    addMenuCommand(cmdGrpIM);
    if (Main.JSR75) addMenuCommand(cmdShowTransfers);
    addMenuCommand(cmdGrpIgnoreList);
    addMenuCommand(cmdServices);
    addMenuCommand(UI.cmdSettings);
    addMenuCommand(UI.cmdExit);

    // This class is its own listener for menu commands, item activation and key presses.
    setCommandListener(this);
    setActionListener(this);
    setKeyListener(this);

    setTitle(Labels.getLabel("listTitle"));
  }


  /**
   * Linear scan over the flat items vector, which holds both header and contact items. Returns the
   * first listing whose contact is eq to the given one, or null if none matches. A contact listed
   * under several groups is found only at its first position.
   */
  public ListItemContact getContactItem(Contact contact) {
    ListItemContact c = null;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemContact) {
        c = (ListItemContact) o;
        if (c.contact.eq(contact)) return c;
      }
    }
    return null;
  }

  /**
   * Inserts the contact into the group at index group, sorted by name. Only contacts that are not
   * offline raise that group's nOnline. Passing false for updateGroupSizes lets callers insert
   * many contacts and rebuild the headers once.
   */
  public void addContactItem(Contact contact, int group, boolean updateGroupSizes) {
    ListItemContact liContact = new ListItemContact(contact);
    addSorted(liContact, group);
    // status 1 means offline
    if (contact.status == Contact.STATUS_OFFLINE && showAll == false) hideItem(liContact);
    else if (contact.status != Contact.STATUS_OFFLINE) {
      ((ListItemGroup)groups.elementAt(group)).group.nOnline++;
    }
    if (updateGroupSizes) updateGroupSizes();
  }

  /**
   * Compares toString values in lower case. The fast path appends when the group is empty or the
   * new name sorts at or after the last item. Otherwise the new item goes before the first item
   * that sorts strictly after it. Example: with "anna" and "Carl" in the group, "bob" sorts before
   * "carl", so it is not appended; the loop skips "anna" and inserts at index 1. Equal names end
   * up after the existing ones.
   */
  private void addSorted(ListItemContact liContact, int group) {
    final int itemCount = getItemCount(group);
    if (itemCount == 0 ||
        liContact.toString().toLowerCase().compareTo(getItem(group, itemCount - 1).toString().toLowerCase()) >= 0) {
      insertItem(group, itemCount, liContact);
    } else {
      for (int i = 0; i < itemCount; i++) {
        if (liContact.toString().toLowerCase().compareTo(getItem(group, i).toString().toLowerCase()) < 0) {
          insertItem(group, i, liContact);
          break;
        }
      }
    }
  }

  /**
   * Removes listings of the contact from every group, lowering nOnline in each group where the
   * contact counted as online. The repaint argument only controls whether the headers are rebuilt.
   */
  public void removeContactItems(Contact contact, boolean repaint) {
    if (contact == null) return;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemContact) {
        ListItemContact liContact = (ListItemContact) o;
        if (liContact.contact.eq(contact)) {
          removeItem(liContact, false);
          if (contact.status != Contact.STATUS_OFFLINE) {
            ((ListItemGroup)groups.elementAt(liContact.groupIndex)).group.nOnline--;
          }
        }
      }
    }
    if (repaint) updateGroupSizes();
  }

  /**
   * Walks the items and remembers the name of the latest header in g, so only contact items under
   * the header named group are removed. Items before the first header have g null and never match.
   * Once no listing of the contact is left in any group, it is also removed from the core through
   * Main.ref.removeContact.
   */
  public void removeContact(Contact contact, String group) {
    if (contact == null) return;
    String g = null;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemGroup) g = ((ListItemGroup) o).group.name;
      else if (group.equals(g)) {
        if (o instanceof ListItemContact) {
          ListItemContact liContact = (ListItemContact) o;
          if (liContact.contact.eq(contact)) {
            removeItem(liContact, false);
            if (contact.status != Contact.STATUS_OFFLINE) {
              ((ListItemGroup)groups.elementAt(liContact.groupIndex)).group.nOnline--;
            }
          }
        }
      }
    }
    // check if there is another contact under another group and if not remove the contact from core
    if (getContactItem(contact) == null) Main.ref.removeContact(contact);
    updateGroupSizes();
  }

  /**
   * Removes the contact from currentGroup with the same header-tracking walk as removeContact,
   * then re-adds it under the group found by protocol and newGroup. Headers are refreshed by
   * addContactItem.
   */
  public void moveContact(Contact contact, String currentGroup, String newGroup) {
    String g = null;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemGroup) g = ((ListItemGroup) o).group.name;
      else if (currentGroup.equals(g)) {
        if (o instanceof ListItemContact) {
          ListItemContact liContact = (ListItemContact) o;
          if (liContact.contact.eq(contact)) {
            removeItem(liContact, false);
            if (contact.status != Contact.STATUS_OFFLINE) {
              ((ListItemGroup)groups.elementAt(liContact.groupIndex)).group.nOnline--;
            }
          }
        }
      }
    }

    addContactItem(contact, groupIndexOf(contact.protocol, newGroup), true);
  }

  public void removeContacts(int protocol) {
    // Iterates backwards so that removing a group does not shift the indices of the groups still
    // to be visited.
    for (int i = groups.size() - 1; i >= 0; i--) {
      ListItemGroup g = (ListItemGroup) groups.elementAt(i);
      if (g.group.protocol == protocol) removeGroup(g);
    }
    updateGroupSizes();
  }

  /**
   * nOnline changes only when the contact crosses between offline and any other status. A change
   * between two online statuses leaves the counters alone but still reapplies visibility and
   * repaints.
   */
  public void updateStatus(Contact contact, int oldStatus) {
    boolean updateGroupSizes = false;
    if (contact == null) return;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemContact) {
        ListItemContact liContact = (ListItemContact) o;
        if (liContact.contact.eq(contact)) {
          if (contact.status != Contact.STATUS_OFFLINE && oldStatus == Contact.STATUS_OFFLINE) {
            ((ListItemGroup)groups.elementAt(liContact.groupIndex)).group.nOnline++;
            updateGroupSizes = true;
          } else if (contact.status == Contact.STATUS_OFFLINE && oldStatus != Contact.STATUS_OFFLINE) {
            ((ListItemGroup)groups.elementAt(liContact.groupIndex)).group.nOnline--;
            updateGroupSizes = true;
          }
          if (contact.status == Contact.STATUS_OFFLINE && showAll == false) hideItem(liContact);
          else showItem(liContact);
        }
      }
    }
    if (updateGroupSizes) updateGroupSizes();
    repaint();
  }

  /**
   * Adds one CommandAccount per account under each submenu whose feature the account's protocol
   * supports. The submenu becomes visible as soon as it has a child.
   */
  public void addAccountCommands(Account account) {
    CommandAccount cmd;

    if (Main.checkFeature(account.protocol, FEATURE_IGNORE_LIST)) {
      cmd = new CommandAccount(this, account, cmdGrpIgnoreList);
      cmdGrpIgnoreList.addSubCommand(cmd);
      cmdGrpIgnoreList.setVisible(true);
    }

    if (Main.checkFeature(account.protocol, FEATURE_CONFERENCE)) {
      cmd = new CommandAccount(this, account, cmdGrpStartConference);
      cmdGrpStartConference.addSubCommand(cmd);
      cmdGrpStartConference.setVisible(true);
    }
  }

  /**
   * Finds the account's command by reference to the Account object and removes only the first
   * match. The submenu is hidden when its subcommand vector ends up empty.
   */
  public void removeAccountCommands(Account account) {
    CommandAccount cmd;
    Vector sc;

    sc = cmdGrpIgnoreList.getSubCommands();
    for (int i = 0; sc != null && i < sc.size(); i++) {
      cmd = (CommandAccount) sc.elementAt(i);
      if (cmd.account == account) {
        cmdGrpIgnoreList.removeSubCommand(cmd);
        break;
      }
    }
    if (sc != null && sc.size() == 0) cmdGrpIgnoreList.setVisible(false);

    sc = cmdGrpStartConference.getSubCommands();
    if (sc == null) return;
    for (int i = 0;  i < sc.size(); i++) {
      cmd = (CommandAccount) sc.elementAt(i);
      if (cmd.account == account) {
        cmdGrpStartConference.removeSubCommand(cmd);
        break;
      }
    }
    if (sc.size() == 0) cmdGrpStartConference.setVisible(false);
  }

  /**
   * Returns the index of the group to pass to addContactItem. Without merging, a new Group is
   * always appended, even if one with the same name and protocol exists, and the index carried by
   * the new item after appendGroup is returned.
   */
  public int addGroup(int protocol, String name) {
    if (mergeGroups) {
      for (int i = 0; i < groups.size(); i++) {
        ListItemGroup liGroup = (ListItemGroup) groups.elementAt(i);
        if (liGroup.group.name.equals(name)) return i;
      }
    }
    Group g = new Group(protocol, name);
    g.protocol = protocol;
    ListItemGroup liGroup = new ListItemGroup(g);
    appendGroup(liGroup);
    return liGroup.groupIndex;
  }

  /**
   * Reapplies the showAll rule to every contact item. nOnline is left as is because it follows
   * status, not visibility.
   */
  public void refreshList() {
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof ListItemContact) {
        ListItemContact liContact = (ListItemContact) o;
        if (liContact.contact.status == Contact.STATUS_OFFLINE && showAll == false)
          hideItem(liContact);
        else showItem(liContact);
      }
    }
    updateGroupSizes();
    repaint();
  }

  /**
   * Header text is the name and online count, with the item count appended when showAll is set.
   * Example: 2 of 5 contacts online in "Friends" gives "Friends (2)", or "Friends (2/5)" with
   * showAll.
   */
  void updateGroupSizes() {
    for (int i = 0; i < groups.size(); i++) {
      ListItemGroup liGroup = (ListItemGroup) groups.elementAt(i);
      liGroup.text = liGroup.group.name + " (" + liGroup.group.nOnline +
          (showAll ? "/" + this.getItemCount(i) : "") + ")";
    }
    repaint();
  }

  /**
   * Compares the chosen command against each field in turn. Commands owned by an account are
   * recognised last, by type.
   */
  public void commandAction(final Command cmd) {
    if (cmd.equals(cmdSetStatus)) {
      ui.showStatusChooser();
    } else if (cmd.equals(cmdShowHideAll)) {
      showAll = !showAll;
      refreshList();
    } else if (cmd.equals(cmdAddBuddy)) {
      ui.showAddBuddy(groups, "", -1);
    } else if (cmd.equals(cmdSendGroupMessage)) {
      ui.showGroupMessage(groups);
    } else if (cmd.equals(cmdRemoveBuddy)) {
      // The cast relies on selectionChanged showing this command only while a contact is selected.
      // A result of 0 from showQuestion is treated as confirmation. The server request goes out
      // first, then the listing under this group is removed, then the contact is removed from the
      // search screen.
      ListItemContact liContact = (ListItemContact) getSelectedItem();
      final String group = ((ListItemGroup) groups.elementAt(liContact.groupIndex)).group.name;
      int result = Screen.showQuestion(Labels.getMessage(LlistRemoveConfirmMsg, new String[] {liContact.toString()}));
      if (result == 0) {
        Main.shClient.removeUser(liContact.contact.protocol, liContact.contact.id, group);
        removeContact(liContact.contact, group);
        ui.screenContactSearch.removeContactItem(liContact.contact);
      }
    } else if (cmd.equals(cmdIgnoreBuddy)) {
      // Same steps as removing a buddy, followed by adding the contact to the ignore list of its
      // protocol.
      ListItemContact liContact = (ListItemContact) getSelectedItem();
      final String group = ((ListItemGroup) groups.elementAt(liContact.groupIndex)).group.name;
      int result = Screen.showQuestion(Labels.getMessage(LlistIgnoreConfirmMsg,
                                              new String[]{liContact.contact.name}));
      if (result == 0) {
        Main.shClient.removeUser(liContact.contact.protocol, liContact.contact.id, group);
        removeContact(liContact.contact, group);
        ui.screenContactSearch.removeContactItem(liContact.contact);
        Main.ref.ignore(liContact.contact.protocol, liContact.contact.id);
      }
    } else if (cmd.equals(cmdRenameBuddy)) {
      ListItemContact liContact = (ListItemContact) getSelectedItem();
      // A cancelled dialog (null) or an empty name changes nothing. The item is repainted in place
      // and not moved to keep the sort order.
      String newName = new InputDialog().show(LlistRenameBuddyTitle, liContact.contact.name);
      if (newName != null && newName.length() > 0) {
        Main.shClient.renameContact(liContact.contact.protocol, liContact.contact.id, newName);
        liContact.contact.name = newName;
        repaint();
      }
    } else if (cmd.equals(cmdOpenConversation)) {
      ui.showScreenNewIM();
    } else if (cmd.equals(cmdServices)) {
      ui.showServicesScreen();
    } else if (cmd.equals(cmdShowTransfers)) {
      ui.showTransfers();
    } else if (cmd.equals(cmdSetAvatarFile)) {
      // The upload runs on its own thread once a file is chosen. fn is the part after the last
      // '/', for example "my pic.jpg" from ".../e:/my pic.jpg". The file is sent under that name,
      // while the avatar is set to "my_pic.jpg".
      new FileChooserDialog(Widget.screen) {
        protected void fileSelected(final String filename, final long fsize) {
          new Thread() {
            public void run() {
              javax.microedition.io.Connection conn = null;
              DataInputStream in = null;
              String fn = filename.substring(filename.lastIndexOf('/') + 1);
              try {
                conn = Connector.open(filename, Connector.READ);
                in = ((InputConnection) conn).openDataInputStream();
                Main.ref.sendFile(null, fn, in, (int)fsize);
                Main.shClient.sendAvatarSet(fn.replace(' ', '_'));
              } catch (InterruptedIOException e) {
                e.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
                Screen.showError(Labels.getMessage(UI.LerrSendFile, new String[]{fn}));
              } finally {
                // Each close is guarded separately because in or conn is still null when opening
                // failed.
                try {in.close();} catch (Exception e) {}
                try {conn.close();} catch (Exception e) {}
              }
            }
          }.start();
        }
      }.show();
    } else if (cmd.equals(cmdSetAvatarCapture)) {
      // Captured bytes are sent on a separate thread under a name built from the current time in
      // milliseconds plus ".jpg". The error dialog also shows the exception text.
      new Camera(LSetAvatarCapture).start(new CameraListener() {
        public void imageCaptured(final byte[] img) {
          new Thread() {
            public void run() {
              String filename = System.currentTimeMillis() + ".jpg";
              try {
                Main.ref.sendFile(null, filename, img);
                Main.shClient.sendAvatarSet(filename);
              } catch (InterruptedIOException e) {
                e.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
                Screen.showError(Labels.getMessage(UI.LerrSendFile, new String[]{filename}) + "\n" + e);
              }
            }
          }.start();
        }
      });
    } else if (cmd.equals(cmdGroupCreate)) {
      UI.ref.showCreateGroup();
    } else if (cmd.equals(cmdGroupDelete)) {
      // Only shown for a selected header whose size is 1, as set in selectionChanged. The group is
      // removed locally before the server request.
      ListItemGroup g = (ListItemGroup) getSelectedItem();
      super.removeGroup(g);
      Main.shClient.deleteGroup(g.group.protocol, g.group.name);
    } else if (cmd.equals(cmdGroupRename)) {
      ListItemGroup g = (ListItemGroup) getSelectedItem();
      String newName = new InputDialog().show(LlistRenameGroupTitle, g.group.name);
      if (newName != null && newName.length() > 0) {
        Main.shClient.renameGroup(g.group.protocol, g.group.name, newName);
        // The header text contains the name, so the headers are rebuilt after renaming.
        g.group.name = newName;
        updateGroupSizes();
        repaint();
      }
    } else if (cmd.equals(cmdMoveBuddy)) {
      // The move screen receives all groups, the name of the current group and the selected
      // contact before it is shown.
      ui.screenMoveBuddy.init(groups,((ListItemGroup)this.getCurrentGroup()).group.name,
                              ((ListItemContact) getSelectedItem()).contact);
      ui.showMoveBuddy();
    } else if (cmd.equals(cmdSearchContacts)) {
      ui.showContactSearch();
    } else if (cmd instanceof CommandAccount) {
      // The parent field tells which submenu the account command was attached to.
      CommandAccount c = (CommandAccount)cmd;
      if (c.parent == cmdGrpIgnoreList) ui.showIgnoreList(c.account);
      else if (c.parent == cmdGrpStartConference) Main.ref.startConference(c.account);
    }
  }

  /**
   * Assumes the activated item is a contact. Opens that contact's conversation and shows it.
   */
  public void actionPerformed(ListItem item) {
    Contact contact = ((ListItemContact) item).contact;
    ui.openConversation(contact).show();
  }

  /**
   * Entering a header from a contact hides the contact commands once and resets lastProtocol to
   * -1. Group delete is offered only when the header's size is 1 and its protocol supports
   * deleting groups. Entering a contact from a header hides the group commands. Contact commands
   * are recomputed only when the contact's protocol differs from lastProtocol.
   */
  public void selectionChanged(ListItem item, boolean isGroup) {
    if (isGroup) {
      if (lastProtocol != -1) {
        cmdIgnoreBuddy.setVisible(false);
        cmdRenameBuddy.setVisible(false);
        cmdRemoveBuddy.setVisible(false);
        cmdMoveBuddy.setVisible(false);
        lastProtocol = -1;
      }
      ListItemGroup g = (ListItemGroup) item;
      cmdGroupDelete.setVisible(g.size == 1 && Main.checkFeature(g.group.protocol, FEATURE_DELETE_GROUP));
      cmdGroupRename.setVisible(Main.checkFeature(g.group.protocol, FEATURE_RENAME_GROUP));
    } else {
      ListItemContact c = (ListItemContact) item;
      if (lastProtocol == -1) {
        cmdGroupDelete.setVisible(false);
        cmdGroupRename.setVisible(false);
      }
      if (lastProtocol != c.contact.protocol) {
        lastProtocol = c.contact.protocol;
        cmdIgnoreBuddy.setVisible(Main.checkFeature(lastProtocol, FEATURE_IGNORE_LIST));
        cmdRenameBuddy.setVisible(Main.checkFeature(lastProtocol, FEATURE_RENAME_CONTACT));
        cmdRemoveBuddy.setVisible(Main.checkFeature(lastProtocol, FEATURE_DELETE_CONTACT));
        cmdMoveBuddy.setVisible(Main.checkFeature(lastProtocol, FEATURE_MOVE_CONTACT));
      }
    }
  }

  public boolean keyPressed(Object component, int keyCode) {
    // Keys do nothing here while disconnected; returning false leaves them unhandled.
    if (!Main.ref.isConnected()) return false;
    // '0' opens the contact search
    if (keyCode == Canvas.KEY_NUM0) {
      ui.showContactSearch();
      return true;
    } else if (keyCode >= 65 && keyCode <= 122) {
      // letters open the contact search and pass the key on to it
      ui.showContactSearch();
      ui.screenContactSearch.keyPressed(this, keyCode);
      return true;
    }
    return false;
  }

  public boolean keyReleased(Object component, int keyCode) {
    // Releases and repeats are never handled by this list.
    return false;
  }

  public boolean keyRepeated(Object component, int keyCode) {
    return false;
  }

  /**
   * Intentionally empty: selecting a contact in the search triggers nothing here.
   */
  public void contactSelected(Contact contact) {
  }

  /**
   * Matches both protocol and name, so groups with the same name under different protocols stay
   * apart. Returns -1 when no group matches.
   */
  public int groupIndexOf(int protocol, String gName) {
    for (int i = 0; i < groups.size(); i++) {
      ListItemGroup liGroup = (ListItemGroup) groups.elementAt(i);
      if (liGroup.group.protocol == protocol && liGroup.group.name.equals(gName)) return i;
    }
    return -1;
  }

  /**
   * Returns the field itself, so changes made by a caller affect this list directly.
   */
  public Vector getGroups() {
    return groups;
  }

  void setShowTransfersCmdVisible(boolean visible) {
    cmdShowTransfers.setVisible(visible);
  }

  /**
   * Toggles only the commands that need a connection. Settings, exit, services, transfers and the
   * ignore list are left untouched.
   */
  private void setCommandsVisibility(boolean visible) {
    cmdShowHideAll.setVisible(visible);
    cmdGrpBuddy.setVisible(visible);
    cmdSetStatus.setVisible(visible);
    cmdGrpSetAvatar.setVisible(visible);
    cmdGrpIM.setVisible(visible);
    cmdGrpGroup.setVisible(visible);
    cmdSearchContacts.setVisible(visible);
  }

  /**
   * Hides the connection commands, empties the per-account subcommand vectors in place, and
   * removes all groups and contacts from the list.
   */
  void disconnected() {
    setCommandsVisibility(false);
    Vector sc = cmdGrpIgnoreList.getSubCommands();
    if (sc != null) sc.removeAllElements();
    sc = cmdGrpStartConference.getSubCommands();
    if (sc != null) sc.removeAllElements();
    removeAll();
  }

  void connected() {
    // Only makes the connection commands visible again; the list itself stays empty until groups
    // and contacts are added.
    setCommandsVisibility(true);
  }
}
