/*
 * Callback interface whose single method receives an int index for insertion.
 */
package shm.mobile.shgui.event;

public interface SmileySelectorListener {
    public void insertSmiley(int index);
}
