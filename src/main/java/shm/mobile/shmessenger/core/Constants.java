/*
 * Shared constants for the client: language codes, connection kinds, protocol ids and names,
 * feature bit flags, numeric command codes, the field separator and message directions. Classes
 * reach them by interface name or by implementing the interface.
 */
package shm.mobile.shmessenger.core;

public interface Constants {
    public static final String langs[] = new String[]{"ar-sy", "ar-iq", "fa", "en", "fr",
        "id", "ro", "vi", "zh-cn"};

    /**
     * Connection kinds are the consecutive values 0, 1 and 2, each derived from CONNECTION_DIRECT.
     */
    public static final int CONNECTION_DIRECT = 0;
    public static final int CONNECTION_HTTP = CONNECTION_DIRECT + 1;
    public static final int CONNECTION_HTTPS = CONNECTION_DIRECT + 2;

    /**
     * Protocol ids run from 0 to 5, and PROTOCOL_COUNT gives how many there are. The dialogs shift
     * an account's protocol field right by 4 before comparing it with these ids or using it to
     * index names.
     */
    public static final int PROTOCOL_YMSG = 0;
    public static final int PROTOCOL_MSN = 1;
    public static final int PROTOCOL_GTALK = 2;
    public static final int PROTOCOL_AIM = 3;
    public static final int PROTOCOL_ICQ = 4;
    public static final int PROTOCOL_FACEBOOK = 5;
    public static final int PROTOCOL_COUNT = 6;

    /**
     * Names are in protocol id order, so PROTOCOL_NAMES[PROTOCOL_MSN] is "MSN".
     */
    public static final String PROTOCOL_NAMES[] = new String[]{
        "Yahoo!\u200E", "MSN", "GTalk", "AIM", "ICQ", "Facebook"
    };

    /**
     * Each feature is a distinct bit, so a protocol's features combine into one int with OR and a
     * single one is tested with AND. For example, FEATURE_BUZZ | FEATURE_BUDDY_ICONS is 8 + 64 =
     * 72. The dialogs pass single flags to Main.checkFeature.
     */
    public static final int FEATURE_CUSTOM_STATUS = 1 << 0;
    public static final int FEATURE_SEND_OFFLINE_MESSAGE = 1 << 1;
    public static final int FEATURE_RECEIVE_OFFLINE_MESSAGE = 1 << 2;
    public static final int FEATURE_BUZZ = 1 << 3;
    public static final int FEATURE_GROUP_MESSAGE = 1 << 4;
    public static final int FEATURE_NEW_IM = 1 << 5;
    public static final int FEATURE_BUDDY_ICONS = 1 << 6;
    public static final int FEATURE_SET_BUDDY_ICON = 1 << 7;
    public static final int FEATURE_SPY = 1 << 8;
    public static final int FEATURE_ADD_CONTACT = 1 << 9;
    public static final int FEATURE_DELETE_CONTACT = 1 << 10;
    public static final int FEATURE_MOVE_CONTACT = 1 << 11;
    public static final int FEATURE_CREATE_GROUP = 1 << 12;
    public static final int FEATURE_DELETE_GROUP = 1 << 13;
    public static final int FEATURE_RENAME_GROUP = 1 << 14;
    public static final int FEATURE_FRIENDLY_UIDS = 1 << 15;
    public static final int FEATURE_IGNORE_LIST = 1 << 16;
    public static final int FEATURE_RENAME_CONTACT = 1 << 17;
    public static final int FEATURE_CONFERENCE = 1 << 18;
    public static final int FEATURE_LOGIN_INVISIBLE = 1 << 19;

    /**
     * Codes 0xF0 to 0xFF sit above every other command code here, so they never collide with the
     * commands numbered from 0 upward.
     */
    public static final int CMD_PLATFORM = 0xF0;
    public static final int CMD_VERSION = 0xF1;
    public static final int CMD_AUTH_CLIENT = 0xF2;
    public static final int CMD_AUTH_IM_SERVER = 0xF3;
    public static final int CMD_ACCEPT_CLIENT = 0xF4;
    public static final int CMD_REJECT_CLIENT = 0xF5;
    public static final int CMD_DEBUG = 0xFA;
    public static final int CMD_ADMIN_MESSAGE = 0xFE;
    public static final int CMD_DISCONNECT = 0xFF;

    /**
     * Command codes are not contiguous: 26 to 29 are not assigned here, and the file, voice, theme
     * and conference commands start at 32, 48, 64 and 80.
     */
    public static final int CMD_LOGIN = 0;
    public static final int CMD_LOGIN_INVISIBLE = 1;
    public static final int CMD_LIST = 2;
    public static final int CMD_MESSAGE = 3;
    public static final int CMD_MESSAGE_OFFLINE = 4;
    public static final int CMD_MESSAGE_GROUP = 5;
    public static final int CMD_BUZZ = 6;
    public static final int CMD_STATUS = 7;
    public static final int CMD_STATUS_SET_OLD = 8;
    public static final int CMD_STATUS_CHANGED = 9;
    public static final int CMD_CONTACT_ADD_REQUEST = 10;
    public static final int CMD_CONTACT_ADD_RESPONSE = 11;
    public static final int CMD_CONTACT_DELETE = 12;
    public static final int CMD_SPY = 13;
    public static final int CMD_AVATAR = 14;
    public static final int CMD_AVATAR_SET = 15;
    public static final int CMD_AVATAR_CHANGED = 16;
    public static final int CMD_GROUP_CREATE = 17;
    public static final int CMD_GROUP_DELETE = 18;
    public static final int CMD_GROUP_RENAME = 19;
    public static final int CMD_CONTACT_MOVE = 20;
    public static final int CMD_STATUS_SET = 21;
    public static final int CMD_IGNORE_LIST = 22;
    public static final int CMD_IGNORE = 23;
    public static final int CMD_UNIGNORE = 24;
    public static final int CMD_CONTACT_RENAME = 25;
    public static final int CMD_FEATURES = 30;
    public static final int CMD_LOGOUT = 31;
    public static final int CMD_CONF_START = 80;
    public static final int CMD_CONF_INVITE = 81;
    public static final int CMD_CONF_INVITE_RESPONSE = 82;
    public static final int CMD_CONF_PRESENCE = 83;
    public static final int CMD_CONF_MESSAGE = 84;
    public static final int CMD_CONF_LEAVE = 85;

    public static final int CMD_FILE_START = 32;
    public static final int CMD_FILE_DATA = 33;
    public static final int CMD_FILE_END = 34;
    public static final int CMD_FILE_URL = 35;

    public static final int CMD_VOICE_CALL = 48;
    public static final int CMD_VOICE_CALL_ACCEPT = 49;
    public static final int CMD_VOICE_ANSWER = 50;
    public static final int CMD_VOICE_HANGUP = 51;
    public static final int CMD_VOICE_SYNC = 58;
    public static final int CMD_VOICE_SYNC_RESP = 59;
    public static final int CMD_VOICE_DATA = 63;

    public static final int CMD_LIST_THEMES = 64;
    public static final int CMD_GET_THEME = 65;


    /**
     * SEP is the NUL character that Account.serialize places between fields, so no field text may
     * contain it.
     */
    public static final char SEP = 0x00;
    /**
     * Message direction: incoming is 0 and outgoing is 1.
     */
    public static final int DIR_IN = 0;
    public static final int DIR_OUT = 1;

}
