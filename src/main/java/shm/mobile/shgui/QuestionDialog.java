package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

/**
 * This class is used the same way as InfoDialog.<br><br>
<pre>
// The question dialog will have the Yes/No keys mapped to Soft1/Soft2, plus then
// it has all the keys of the InfoDialog
QuestionDialog qd = new QuestionDialog();
int result = qd.show("Do you like icecream?\n\nShall you delete the file?");
// Ask the user
if(result==QuestionDialog.YES)...
</pre>
 * <hr>
 */
public class QuestionDialog extends InfoDialog
{
	public static final int YES = 0;
	public static final int NO = 1;
	/**
	 * Stays -1 until the user answers.
	 */
	private int result = -1;

	public QuestionDialog()
	{
		icon = Theme.icoQuestion;
		this.soundFile = "/shm/mobile/shgui/res/snd/sndQuestion.wav";
	}

	/**
	 * Blocks the calling thread until a soft key sets the result, also one pressed before the
	 * thread waits. It must not run on the thread that delivers key presses, or it never wakes.
	 */
	public int show(String text)
	{
		result = -1;
		super.show(text);
		synchronized (this)
		{
			try
			{
				while (result == -1)
					wait();
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	protected void paint(Graphics g, boolean parentRepaint)
	{
		g
				.setClip(screen.x, screen.y, screen.xSize, screen.ySize);
		Screen.paintSelection(g, Theme.bgModal, x, y, xSize, contentYSize);
		g.drawImage(icon, x + 8, y + 8, Graphics.LEFT | Graphics.TOP);
		label.paint(g, true);
		Widget.screen.paintMenuBar(g, false, Screen.LshGUICmdYes, Screen.LshGUICmdNo);
	}

	protected boolean callKeyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case Keys.SK_RIGHT:
				// The result is set before notifying, so the woken show() returns it.
				result = NO;
				close();
				synchronized (this)
				{
					notifyAll();
				}
				break;
			case Keys.SK_LEFT:
				result = YES;
				close();
				synchronized (this)
				{
					notifyAll();
				}
				break;
		}
		// Every key is consumed, including keys other than the two answers.
		return true;
	}
}
