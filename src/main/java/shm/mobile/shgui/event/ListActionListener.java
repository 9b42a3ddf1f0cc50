/*
 * Callback interface that receives an item's int index rather than the item itself.
 */
package shm.mobile.shgui.event;

public interface ListActionListener {
    public void actionPerformed (int itemIndex);
}
