/*
 * An InfoDialog set up with the theme's error icon and error sound.
 */
package shm.mobile.shgui;

public class ErrorDialog extends InfoDialog
{
  public ErrorDialog()
  {
    icon = Theme.icoError;
    soundFile = "/shm/mobile/shgui/res/snd/sndError.wav";
  }
}
