package shm.mobile.shgui.event;

import shm.mobile.shgui.Command;

/**
 * This interface identifies the recipient of command events.
 */
public abstract interface CommandListener {
  /**
   * Invoked when a command action occurs.
   *
   * @param c         the command object.
   */
  void commandAction(Command c);
}
