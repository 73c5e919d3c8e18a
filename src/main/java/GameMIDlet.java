/*
 * Runs the lifecycle: the first start builds the Game and a full-screen canvas, and every start
 * clears Game.suspended and shows the canvas. One background thread repaints about every 66 ms,
 * and each paint hands its Graphics to the game's frame method. Pausing or hiding the canvas sets
 * the shared flag, which skips drawing; destroyApp clears the thread field, which ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** 程序入口：创建 Game，显示画布，运行帧循环 */
public final class GameMIDlet extends MIDlet implements Runnable
{
	/** 每帧毫秒数 */
	private static final int FRAME_MILLIS = 66;

	private GameCanvas canvas;
	private Thread loop;

	protected void startApp()
	{
		if (canvas == null)
		{
			Game.midlet = this;
			new Game();
			canvas = new GameCanvas();
		}
		Game.suspended = false;
		Game.instance.activeView = canvas;
		Display.getDisplay(this).setCurrent(canvas);
		// The thread is started only once, so resuming after a pause reuses the running loop.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp()
	{
		Game.suspended = true;
		Game.instance.activeView = null;
		MusicPlayer.stopAll();
	}

	protected void destroyApp(boolean unconditional)
	{
		loop = null;
		Game.instance.activeView = null;
		MusicPlayer.stopAll();
	}

	public void run()
	{
		while (loop != null)
		{
			long start = System.currentTimeMillis();
			if (!Game.suspended)
			{
				canvas.repaint();
				// This waits for paint to finish, so the measured time includes drawing.
				canvas.serviceRepaints();
			}
			// A 20 ms frame waits 46 ms; a 70 ms frame gives -4, raised to 5.
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** 全屏画布：把绘制和按键交给 Game */
	final class GameCanvas extends Canvas
	{
		GameCanvas()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			Game.instance.frame(g);
		}

		protected void keyPressed(int keyCode)
		{
			Game.pressKey(keyIndex(keyCode));
		}

		protected void keyReleased(int keyCode)
		{
			Game.releaseKey(keyIndex(keyCode));
		}

		protected void hideNotify()
		{
			Game.suspended = true;
		}

		protected void showNotify()
		{
			Game.suspended = false;
		}

		/** 把按键码换成 Game 的按键编号 */
		private int keyIndex(int keyCode)
		{
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				return keyCode - KEY_NUM0;
			if (keyCode == -6)
				return 17;
			if (keyCode == -7)
				return 18;
			if (keyCode == KEY_STAR)
				return 15;
			if (keyCode == KEY_POUND)
				return 16;
			switch (getGameAction(keyCode))
			{
			case LEFT:
				return 10;
			case UP:
				return 11;
			case RIGHT:
				return 12;
			case DOWN:
				return 13;
			case FIRE:
				return 14;
			default:
				// Unmapped keys still reach Game as -1.
				return -1;
			}
		}
	}
}
