/*
 * Identifies a conference by protocol and id; eq compares only those two and ignores the name and
 * the participants table.
 */
package shm.mobile.shmessenger.core;

import java.util.Hashtable;

public class Conference {
    public String id;
    public int protocol;
    public String name;
    public Hashtable participants = new Hashtable();

    public Conference(int protocol, String id, String name) {
        this.id = id;
        this.protocol = protocol;
        this.name = name;
    }

    public boolean eq(Conference conf) {
        if (protocol == conf.protocol && id.equals(conf.id)) return true;
        else return false;
    }
}
