/*
 * Holds a contact's identity, presence and display name. A new contact starts offline and is named
 * by its id, and eq matches on id and protocol only.
 */
package shm.mobile.shmessenger.core;

public class Contact {
    public static final int STATUS_ONLINE = 0;
    public static final int STATUS_OFFLINE = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_IDLE = 3;

    public String id;
    public int protocol;
    public int status;
    public String name;
    public boolean notInList;

    public Contact(int protocol, String id) {
        this.id = id;
        this.name = id;
        this.protocol=protocol;
        status=STATUS_OFFLINE;
    }

    public boolean eq(Contact contact) {
        if (contact.id.equals(id) && contact.protocol == protocol) return true;
        else return false;
    }
}
