/*
 * Names a buddy-list group within one protocol, together with an online count.
 */
package shm.mobile.shmessenger.core;

public class Group {
    public String name;
    public int protocol;
    public int nOnline;

    public Group(int protocol, String name) {
        this.name = name;
        this.protocol = protocol;
    }
}
