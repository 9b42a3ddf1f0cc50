/*
 * Background loop for the keyboard input method that blinks the text cursor and commits a pending
 * character once the key delay has passed. It reads and writes static state of
 * InputMethodKeyboard: listener, lastKeyTime, charDelay, enterChar, method and caps. wakeUp starts
 * a run of 9 toggles at 600 ms; after that, or with no listener, the thread waits until woken
 * again.
 */
package shm.mobile.shgui;

class CursorThread extends Thread
{
  private boolean cursor;
  /**
   * Cursor toggles left in this run; at 0 the thread waits without a timeout.
   */
  private int togglesLeft = 9;

  public void wakeUp()
  {
    synchronized(this)
    {
      togglesLeft = 9;
      cursor = false;
      notifyAll();
    }
  }

  public void run()
  {
    while(true)
    {
      try
      {
      synchronized(this)
      {
        if(InputMethodKeyboard.listener == null || togglesLeft == 0)
          try
          {
            wait();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        else
          try
          {
            wait(600);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
      }
      if(InputMethodKeyboard.listener == null) // the input editor may have exited in the meantime
        continue;
      // A character is committed only after charDelay ms without a key press.
      if(System.currentTimeMillis() - InputMethodKeyboard.lastKeyTime > InputMethodKeyboard.charDelay &&
          InputMethodKeyboard.enterChar)
      {
        if(InputMethodKeyboard.listener != null)
          InputMethodKeyboard.listener.charEntered();
        // METHOD_CAPITALIZE and caps last for one committed character.
        if(InputMethodKeyboard.method == InputMethodKeyboard.METHOD_CAPITALIZE)
        {
          InputMethodKeyboard.method = InputMethodKeyboard.METHOD_NORMAL;
          InputMethodKeyboard.caps = false;
        }
        InputMethodKeyboard.enterChar = false;
      }
      // Blinking is held back while a character is still pending.
      if(togglesLeft > 0 && ! InputMethodKeyboard.enterChar)
      {
        if(InputMethodKeyboard.listener != null)
        {
          InputMethodKeyboard.listener.setCursorVisible(cursor = cursor == false);
        }
        togglesLeft --;
      }
      }
    catch(Throwable e)
    {
      // Errors are shown on screen and the loop keeps running.
      Screen.showError("CT " + (InputMethodKeyboard.listener == null) + " " +  e.toString());
    }
    }
  }
}
