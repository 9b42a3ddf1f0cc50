package shm.mobile.shmessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;
import shm.mobile.net.HttpShConnection;
import shm.mobile.net.ShConnection;
import shm.mobile.net.ShConnectionListener;
import shm.mobile.net.SocketShConnection;
import shm.mobile.shgui.Keys;
import shm.mobile.shgui.ProgressBar;
import shm.mobile.shgui.Screen;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.ui.UI;
import shm.mobile.utils.Debugger;

/**
 * Class used to communicate with the server (like sending and receiving messages)
 */
public class ShMessengerClient extends Debugger implements ShConnectionListener, Constants {
  /** State - just initialized */
  public static final int STATE_INITIALIZED = 0;
  /** State - connecting to the auth server */
  public static final int STATE_AUTH_CONNECT = 1;
  /** State - logging in */
  public static final int STATE_AUTHENTICATING = 2;
  /** State - authenticated */
  public static final int STATE_AUTHENTICATED = 3;
  /** State - connecting to IM server */
  public static final int STATE_IM_CONNECT = 4;
  /** State - sending the auth tokens */
  public static final int STATE_IM_AUTH_TOKEN = 5;
  /** State - connected to the IM server */
  public static final int STATE_IM_CONNECTED = 6;
  /** Connection type used (socket or http) */
  private int connType;

  /** Error message: empty credentials */
  private static final String LerrEmptyCredentials = Labels.getLabel("srvErrEmptyCredentials");
  /** Connection */
  private ShConnection shConnection;
  /** Error message */
  private String err;
  /** IM server hostname */
  private String imHost;
  /** Session ID */
  private String sessionId;
  /** File transfer data */
  private Hashtable fileTransfers = new Hashtable();
  /** Current state */
  private int state;

  /** Output stream used to get a byte array from a String */
  private ByteArrayOutputStream utfStream = new ByteArrayOutputStream();
  /** DataOutputStream used to get a byte array from a String */
  private DataOutputStream utfDout = new DataOutputStream(utfStream);

  /**
   * Constructor
   * @param connType connection type
   */
  public ShMessengerClient(int connType) {
    this.state = STATE_INITIALIZED;
    this.connType = connType;
    switch (connType) {
    case CONNECTION_DIRECT: case CONNECTION_HTTPS:
      shConnection = new SocketShConnection(); break;
    case CONNECTION_HTTP:
      shConnection = new HttpShConnection(); break;
    }

    register(this);
  }

  /** Sleep (wait for an answer from the server during login or auth) */
  private void sleep() {
    synchronized (this) {
      switch (state) {
      case STATE_AUTHENTICATING:
      case STATE_IM_AUTH_TOKEN:
        try { wait(); } catch (Exception e) {}
        break;
      }
    }
  }

  /**
   * Convert a string to bytes, using UTF-8 encoding
   * @param s string to convert
   * @return byte array
   */
  private byte[] getBytes(String s) {
    try {
      synchronized (utfStream) {
        utfDout.writeUTF(s);
        final byte []utf = utfStream.toByteArray();
        final byte []res = new byte[utf.length - 2];
        System.arraycopy(utf, 2, res, 0, res.length);
        utfStream.reset();

        return res;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Convert bytes from UTF-8 to a string
   * @param b bytes to convert
   * @param offset offset
   * @param length length of data to convert
   * @return string
   */
  private String getString(byte []b, int offset, int length) {
    try {
      return new String(b, offset, length, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Get index of the next separator (byte 0)
   * @param packet packet (byte array)
   * @param i start index
   * @return next separator (index) or -1
   */
  public static int nextSepIndex(byte []packet, int i) {
    for (; i < packet.length; i++)
      if (packet[i] == 0)
        return i;
    return -1;
  }

  /**
   * Extract values (Strings). They are in the <val><\0><val2><\0>... format
   * @param packet packet (byte array)
   * @param nvals number of values
   * @return array containing all nValues (Strings)
   */
  public static String[] getPacketValues(byte []packet, int nvals) {
    if (nvals < 0 || nvals > packet.length)
      throw new IllegalArgumentException("Invalid number of packet values: " + nvals);
    final String []res = new String[nvals];
    for (int i = 0, lastStartIndex = 2, sep; i < nvals; i++) {
      sep = nextSepIndex(packet, lastStartIndex);
      try {
        res[i] = new String(packet, lastStartIndex, sep - lastStartIndex, "UTF-8");
      } catch (Exception e) {}
      lastStartIndex = sep + 1;
    }

    return res;
  }

  /**
   * Packet received from the server
   * @param packet packet data
   * @param packetSize packet size
   */
  public void packetReceived(byte []packet, int packetSize) {
    final int command = packet[0] & 255;
    final int protocol = packet[1] & 255;

    switch (command) {
    case CMD_LOGIN:
      if (packetSize > 2)
        err = getString(packet, 2, packetSize - 2);
      synchronized (this) {
        notifyAll();
      }
      break;
    case CMD_LIST:
      String values[] = getPacketValues(packet, 2);
      final String groupName = values[0];
      values = getPacketValues(packet, 3 * Integer.parseInt(values[1]) + 2);
      Main.ref.listReceived(protocol, groupName, values);
      break;
    case CMD_MESSAGE: {
      values = getPacketValues(packet, 2);
      Main.ref.messageReceived(protocol, values[0], values[1], -1);
    } break;
    case CMD_MESSAGE_OFFLINE: {
      values = getPacketValues(packet, 3);
      Main.ref.messageReceived(protocol, values[0], values[2], Long.parseLong(values[1]));
    } break;
    case CMD_BUZZ:
      Main.ref.buzzReceived(protocol, getString(packet, 2, packetSize - 2));
      break;
    case CMD_STATUS:
      values = getPacketValues(packet, 2);
      Main.ref.statusReceived(protocol, values[0], values[1]);
      break;
    case CMD_CONTACT_ADD_REQUEST:
      values = getPacketValues(packet, 3);
      Main.ref.addRequestReceived(protocol, values[0], values[2], values[1]);
      break;
    case CMD_CONTACT_ADD_RESPONSE:
      try {
        final int accRej = (packet[2] & 255) - 48;
        if (accRej == 0) { // accepted
          values = getPacketValues(packet, 5);
          Main.ref.addContactAccepted(protocol, values[1], values[2], values[3].charAt(0) - 48, values[4]);
        } else {
          values = getPacketValues(packet, 2);
          Main.ref.addContactRejected(protocol, values[1]);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    case CMD_SPY:
      values = getPacketValues(packet, 2);
      Main.ref.spyStatusReceived(protocol, values[0], values[1]);
      break;
    case CMD_AVATAR: {
      try {
        final int sep = nextSepIndex(packet, 2);
        final Image img = Image.createImage(packet, sep + 1, packetSize - (sep + 1));
        Main.ref.avatarReceived(protocol, getString(packet, 2, sep - 2), img);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } break;
    case CMD_AVATAR_CHANGED:
      Main.ref.avatarChanged(protocol, getString(packet, 2, packetSize - 2));
      break;
    case CMD_STATUS_CHANGED:
      // status updates only matter while the account is logged in
      if (Main.getAccount(protocol).loggedIn) {
        values = getPacketValues(packet, 2);
        Main.ref.updateStatus(protocol, values[0], Integer.parseInt(values[1]));
      }
      break;
    case CMD_FEATURES: {
      values = getPacketValues(packet, PROTOCOL_COUNT);
      for (int i = 0; i < PROTOCOL_COUNT; i++)
        Main.PROTOCOL_FEATURES[i] = Integer.parseInt(values[i]);
    } break;
    case CMD_IGNORE_LIST: {
      final int n = Integer.parseInt(getPacketValues(packet, 1)[0]);
      values = getPacketValues(packet, 1 + n);
      final Account account = Main.getAccount(protocol);
      for (int i = 1; i <= n; i++)
        account.ignoreList.addElement(values[i]);
    } break;
    case CMD_VOICE_DATA:
      shConnection.sendPacket(CMD_VOICE_DATA, 255, packet, 2, packetSize - 2);
      break;
    case CMD_LOGOUT:
      Main.ref.loggedOut(protocol);
      break;
    case CMD_CONF_INVITE:
      final String []tmp = getPacketValues(packet, 3);
      Main.ref.conferenceInviteReceived(protocol, tmp[0], tmp[1], tmp[2]);
      break;
    case CMD_CONF_INVITE_RESPONSE:
      final String []tmp1 = getPacketValues(packet, 3);
      Main.ref.conferenceInviteResponseReceived(protocol, tmp1[1], tmp1[2]);
      break;
    case CMD_CONF_PRESENCE: {
      final String []tmp2 = getPacketValues(packet, 3);
      Main.ref.conferencePresenceReceived(protocol, tmp2[0], tmp2[1], Integer.parseInt(tmp2[2]));
    } break;
    case CMD_CONF_MESSAGE: {
      final String []tmp2 = getPacketValues(packet, 3);
      Main.ref.conferenceMessageReceived(protocol, tmp2[0], tmp2[1], tmp2[2]);
    } break;

    case CMD_AUTH_CLIENT: {
      if (packet[packetSize - 1] != 0) {
        err = getString(packet, 2, packetSize - 2);
        synchronized (this) {
          state = STATE_INITIALIZED;
          notifyAll();
        }
        return;
      }

      values = getPacketValues(packet, 2);
      sessionId = values[0];
      imHost = values[1];
      synchronized (this) {
        state = STATE_AUTHENTICATED;
        notifyAll();
      }
    } break;
    case CMD_ACCEPT_CLIENT: {
      if (packetSize > 2)
        err = getString(packet, 2, packetSize - 2);
      synchronized (this) {
        state = (err == null ? STATE_IM_CONNECTED : STATE_INITIALIZED);
        notifyAll();
      }
    } break;
    case CMD_ADMIN_MESSAGE:
      Main.ref.adminMessageReceived(getString(packet, 2, packetSize - 2));
      break;

    case CMD_LIST_THEMES: {
      final int nThemes = Integer.parseInt(getPacketValues(packet, 1)[0]);
      final String []themes = getPacketValues(packet, 1 + (nThemes * 2));
      UI.ref.addThemes(nThemes, themes);
    } break;
    case CMD_GET_THEME:
      Main.ref.setTheme(packet, 2, packetSize - 2);
      break;
    case CMD_REJECT_CLIENT:
      state = STATE_INITIALIZED;
      Main.ref.disconnected(getString(packet, 2, packetSize - 2));
      break;
    }
  }

  /** Disconnected (lost connection, for example) */
  public void disconnected() {
    switch (state) {
    case STATE_AUTHENTICATING: case STATE_IM_AUTH_TOKEN:
      err = Labels.getLabel("mainDisconnectedErr");
      synchronized (this) {
        state = STATE_INITIALIZED;
        notifyAll();
      }
      break;
    case STATE_IM_CONNECTED:
      state = STATE_INITIALIZED;
      Main.ref.disconnected(Labels.getLabel("mainDisconnectedErr"));
      break;
    }
  }

  /**
   * Connect.
   * @param user username
   * @param pass password
   * @return error code (or null if nothing went wrong)
   */
  public synchronized String connect(String user, String pass) {
    if (user.length() == 0 || pass.length() == 0)
      return LerrEmptyCredentials;

    try {
      int port = (connType == CONNECTION_HTTPS ? 443 : 6652);

      // get proxy information
      int proxyPort = 0;
      try {
        proxyPort = Integer.parseInt(Main.settings.get("proxyPort").toString());
      } catch (Exception e) {}

      state = STATE_AUTH_CONNECT;
      err = null;

      Screen.showBusyDialog(Labels.getLabel("msgConnecting"));

      shConnection.connect("auth.im-service.example", port, this, (String) Main.settings.get("proxyHost"), proxyPort);

      Screen.showBusyDialog(UI.LmsgAuthenticating);
      state = STATE_AUTHENTICATING;

      shConnection.sendPacket(CMD_PLATFORM, 0, getBytes(Main.platform));
      shConnection.sendPacket(CMD_VERSION, 0, getBytes(Main.version + "/KT=" + Keys.keybType));
      shConnection.sendPacketEncrypted(CMD_AUTH_CLIENT, 0, getBytes(user + '\0' + pass + '\0'));

      sleep();
      shConnection.close();
      if (state != STATE_AUTHENTICATED)
        return err;

      state = STATE_IM_CONNECT;
      err = null;
      shConnection.connect(imHost, port, this, (String) Main.settings.get("proxyHost"), proxyPort);
      state = STATE_IM_AUTH_TOKEN;
      shConnection.sendPacketEncrypted(CMD_ACCEPT_CLIENT, 0, getBytes(sessionId));
      sleep();
    } catch (Exception e) {
      state = STATE_INITIALIZED;
      err = Labels.getLabel("msgConnectionFailed");
      e.printStackTrace();
    }
    return err;
  }

  /**
   * Log in
   * @param protocol protocol to use
   * @param user username
   * @param pass password
   * @param invisible log in as invisible
   * @return error code (or null if nothing went wrong)
   */
  public synchronized String login(int protocol, String user, String pass, boolean invisible) {
    err = null;
    if (invisible)
      shConnection.sendPacketEncrypted(CMD_LOGIN_INVISIBLE, protocol, getBytes(user + '\0' + pass + '\0'));
    else shConnection.sendPacketEncrypted(CMD_LOGIN, protocol, getBytes(user + '\0' + pass + '\0'));

    synchronized (this) {
      try {
        wait();
      } catch (Exception e) {}
    }

    return err;
  }

  /** Log out */
  public void logOut(int protocol) {
    if (shConnection != null)
      shConnection.sendPacket(CMD_LOGOUT, protocol, null);
  }

  /** Disconnect */
  public void disconnect() {
    final int oldState = state;
    state = STATE_INITIALIZED;
    if (shConnection != null) {
      if (oldState == STATE_IM_CONNECTED)
        shConnection.sendPacket(CMD_DISCONNECT, 0, null);

      shConnection.close();
    }
  }

  /**
   * Send message
   * @param protocol protocol
   * @param to receiver
   * @param message
   */
  public void sendMessage(int protocol, String to, String message) {
    shConnection.sendPacket(CMD_MESSAGE, protocol, getBytes(to + '\0' + message + '\0'));
  }

  /**
   * Send buzz
   * @param protocol protocol
   * @param to receiver
   */
  public void sendBuzz(int protocol, String to) {
    shConnection.sendPacket(CMD_BUZZ, protocol, getBytes(to));
  }

  /**
   * Change current status (available, away, etc.)
   * @param status status
   * @param customStatus custom status
   */
  public void setOwnStatus(int status, String customStatus) {
    shConnection.sendPacket(CMD_STATUS_SET, 255, getBytes("" + status + '\0' + customStatus + '\0'));
  }

  /**
   * Send status request
   * @param protocol protocol
   * @param user receiver
   */
  public void sendStatusRequest(int protocol, String user) {
    shConnection.sendPacket(CMD_STATUS, protocol, getBytes(user));
  }

  /**
   * Add user
   * @param protocol protocol
   * @param user user to add
   * @param group group
   */
  public void sendAddRequest(int protocol, String user, String group) {
    shConnection.sendPacket(CMD_CONTACT_ADD_REQUEST, protocol, getBytes(user + '\0' + group + '\0'));
  }

  /**
   * Send group message
   * @param protocol protocol
   * @param message
   * @param group group to message
   */
  public void sendGroupMessage(int protocol, String message, String group) {
    shConnection.sendPacket(CMD_MESSAGE_GROUP, protocol, getBytes(group + '\0' + message + '\0'));
  }

  /**
   * Remove user
   * @param protocol protocol
   * @param user user to remove
   * @param group remove from group
   */
  public void removeUser(int protocol, String user, String group) {
    shConnection.sendPacket(CMD_CONTACT_DELETE, protocol, getBytes(user + '\0' + group + '\0'));
  }

  /**
   * Request live status (spy)
   * @param protocol protocol
   * @param user user
   */
  public void sendSpyRequest(int protocol, String user) {
    shConnection.sendPacket(CMD_SPY, protocol, getBytes(user));
  }

  /**
   * Send request to get user's avatar
   * @param protocol protocol
   * @param username username
   */
  public void sendAvatarRequest(int protocol, String username, int width, int height) {
    shConnection.sendPacket(CMD_AVATAR, protocol,
                            getBytes(username + '\0' + "png" + '\0' + width + '\0' + height + '\0'));
  }

  /**
   * Send request to set your avatar
   * @param fileName name of the avatar file
   */
  public void sendAvatarSet(String fileName) {
    shConnection.sendPacket(CMD_AVATAR_SET, 0, getBytes(fileName));
  }

  /**
   * Send add response (authorize or decline add request)
   * @param protocol protocol
   * @param username username
   * @param response response code
   */
  public void sendAddResponse(int protocol, String username, int response) {
    shConnection.sendPacket(CMD_CONTACT_ADD_RESPONSE, protocol, getBytes(username + '\0' + response + '\0'));
  }

  /**
   * Create group
   * @param protocol protocol
   * @param groupName group name
   */
  public void createGroup(int protocol, String groupName) {
    shConnection.sendPacket(CMD_GROUP_CREATE, protocol, getBytes(groupName));
  }

  /**
   * Delete group
   * @param protocol protocol
   * @param groupName group name
   */
  public void deleteGroup(int protocol, String groupName) {
    shConnection.sendPacket(CMD_GROUP_DELETE, protocol, getBytes(groupName));
  }

  /**
   * Rename group
   * @param protocol protocol
   * @param oldName old group name
   * @param newName new group name
   */
  public void renameGroup(int protocol, String oldName, String newName) {
    shConnection.sendPacket(CMD_GROUP_RENAME, protocol, getBytes(oldName + '\0' + newName + '\0'));
  }

  /**
   * Move contact to another group
   * @param protocol protocol
   * @param username username
   * @param oldGroup old group name
   * @param newGroup new group name
   */
  public void moveContact(int protocol, String username, String oldGroup, String newGroup) {
    shConnection.sendPacket(CMD_CONTACT_MOVE, protocol, getBytes(username + '\0' + oldGroup + '\0' + newGroup + '\0'));
  }

  /**
   * Rename contact
   * @param protocol protocol
   * @param contact contact to rename
   * @param nick new nickname
   */
  public void renameContact(int protocol, String contact, String nick) {
    shConnection.sendPacket(CMD_CONTACT_RENAME, protocol, getBytes(contact + '\0' + nick + '\0'));
  }

  /**
   * Ignore user
   * @param protocol protocol
   * @param contact contact to ignore
   */
  public void ignore(int protocol, String contact) {
    shConnection.sendPacket(CMD_IGNORE, protocol, getBytes(contact));
  }

  /**
   * Unignore user
   * @param protocol protocol
   * @param contact contact to unignore
   */
  public void unignore(int protocol, String contact) {
    shConnection.sendPacket(CMD_UNIGNORE, protocol, getBytes(contact));
  }

  /**
   * Invite user to conference
   * @param protocol protocol
   * @param confId conference ID
   * @param userId user to invite
   */
  public void inviteToConference(int protocol, String confId, String userId) {
    shConnection.sendPacket(CMD_CONF_INVITE, protocol, getBytes(confId + '\0' + userId + '\0'));
  }

  /**
   * Send conference invite response
   * @param protocol protocol
   * @param confId conference ID
   * @param userId inviter user ID
   * @param accept response
   */
  public void sendConferenceInviteResponse(int protocol, String confId, String userId, int accept) {
    shConnection.sendPacket(CMD_CONF_INVITE_RESPONSE, protocol,
                            getBytes(confId + '\0' + userId + '\0' + accept + '\0'));
  }

  /**
   * Send conference message
   * @param protocol protocol
   * @param confId conference ID
   * @param message message text
   */
  public void sendConferenceMessage(int protocol, String confId, String message) {
    shConnection.sendPacket(CMD_CONF_MESSAGE, protocol, getBytes(confId + '\0' + message + '\0'));
  }

  /**
   * Leave conference room
   * @param protocol protocol
   * @param confId conference ID
   */
  public void leaveConference(int protocol, String confId) {
    shConnection.sendPacket(CMD_CONF_LEAVE, protocol, getBytes(confId));
  }

  /**
   * Send file
   * @param pBar progress bar
   * @param fileName file name (without path)
   * @param fileIn input stream
   * @param fileSize file size
   * @return URL of the stored file
   */
  public String sendFile(ProgressBar pBar, String fileName, InputStream fileIn, int fileSize)
      throws IOException {
    StreamConnection conn2 = shConnection.getStreamConnection();
    OutputStream out = null;
    InputStream in = null;
    int command, pos;
    String url = null;

    final byte[] fileNameBytes = getBytes(fileName);
    try {
      out = conn2.openOutputStream();
      shConnection.sendPacket(out, CMD_ACCEPT_CLIENT, 0, sessionId.getBytes());
      shConnection.sendPacket(out, CMD_FILE_START, 0, fileNameBytes);
      fileTransfers.put(pBar, conn2);

      byte[] packet = new byte[(fileSize / 8) > 16384 ? 16384 : Math.max(1, fileSize / 8)];
      while (fileSize > 0) {
        pos = fileIn.read(packet);
        shConnection.sendPacket(out, CMD_FILE_DATA, 0, packet, 0, pos);
        fileSize -= pos;
        pBar.setValue(pBar.getValue() + pos);
      }

      shConnection.sendPacket(out, CMD_FILE_END, 0, fileNameBytes);

      in = conn2.openInputStream();
      command = -1;
      while (true) {
        packet = shConnection.readPacket(in);
        if (packet != null) {
          command = packet[0];
          if (command == CMD_FILE_URL) {
            url = getString(packet, 2, packet.length - 2);
            break;
          }
        }
      }
    } finally {
      try {
        conn2.close();
      } catch (Exception e) {}
      try {
        out.close();
      } catch (Exception e) {}
      try {
        in.close();
      } catch (Exception e) {}
      fileTransfers.remove(pBar);
    }

    return url;
  }

  /**
   * Close file transfer stream connection
   * @param pBar progress bar
   */
  public void closeFileTransfer(ProgressBar pBar) {
    try {
      StreamConnection conn2 = (StreamConnection) fileTransfers.get(pBar);
      conn2.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Make new VoIP call */
  void requestNewCall() {
    shConnection.sendPacket(CMD_VOICE_CALL, 255, null);
  }

  /**
   * Make new VoIP call
   * @param callId call ID
   * @param number number to dial
   */
  void dial(int callId, String number) {
    shConnection.sendPacket(CMD_VOICE_CALL, 255, getBytes("" + callId + '\0' + number + '\0'));
  }

  /**
   * Answer call
   * @param callId call ID
   */
  void answerCall(int callId) {
    shConnection.sendPacket(CMD_VOICE_ANSWER, 255, getBytes("" + callId));
  }

  /**
   * Hang up call
   * @param callId call ID
   */
  public void hangUp(int callId) {
    shConnection.sendPacket(CMD_VOICE_HANGUP, 255, getBytes("" + callId));
  }

  /** List themes */
  public void listThemes() {
    if (shConnection != null && shConnection.isConnected())
      shConnection.sendPacket(CMD_LIST_THEMES, 255, null);
  }

  /**
   * Get theme (icons)
   * @param id theme ID
   */
  public void getTheme(String id) {
    shConnection.sendPacket(CMD_GET_THEME, 255, id.getBytes());
  }

  /**
   * Debug message
   * @param message message to debug
   */
  public void debug(String message) {
    if (state == STATE_IM_CONNECTED)
      shConnection.sendPacket(CMD_DEBUG, 0, getBytes(message));
  }

  /**
   * Get state
   * @return state
   */
  public int getState() {
    return state;
  }

  /**
   * Get current connection type
   * @return connection type (socket or http)
   */
  public int getConnType() {
    return connType;
  }
}
