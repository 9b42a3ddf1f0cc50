/*
 * Keeps one shared, replaceable Debugger, by default printing "DEBUG: " and the message to
 * standard output; register replaces it for later getDebugger calls.
 */
package shm.mobile.utils;

public abstract class Debugger {
  static Debugger debugger = 
      new Debugger() 
      {
        public void debug(String msg)
        {
          System.out.println("DEBUG: " + msg);
        }
      };
  public abstract void debug(String msg);
  public static Debugger getDebugger() 
  {
    return debugger;
  }
  public static void register(Debugger debugger)
  {
    Debugger.debugger = debugger;
  }
}
