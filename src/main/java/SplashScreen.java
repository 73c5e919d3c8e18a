/*
 * Runs the start-up sequence and the sound-choice and exit screens, each one painted frame by
 * frame by its caller. paintSplash loads its five images lazily and moves through numbered stages:
 * a stage advances when timerElapsed reports that its time has passed, and resetTimer then
 * restarts the single timer slot. The last stage switches the game screen and drops the images and
 * music. paintLogo sets the shared sound flag and volume from the key pressed, and paintExit and
 * paintExitSelected pass keys 17 and 18 on to screen changes or a restart. One shared instance is
 * reached through getInstance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** 项目开机动画 */
public final class SplashScreen 
{
	/** 开机动画 */
	private Image[] splashFrames = new Image[5];
	/** 标志 */
	private byte flag = 0;
	/** 退出界面 */
	private Image exitImage;
	private Image exitImageSelected;
	/** 开机 Logo */
	private Image mainLogo;
	
	/** 开机动画步骤 */
	private int stage = 0;
	/** 开机动画计时 */
	private long[] timers = new long[1];
	/** 背景音乐 */
	private static Player music;
	
	private static byte logoFrame = 0;
	
	public final void paintSplash(Graphics g)
	{
		for (int i = 0; i < splashFrames.length; i++)
		{
			if (splashFrames[i] == null)
			{
				splashFrames[i] = ImageLoader.loadImage(
						"/splashImage" + i + ".png");
			}
		}
		g.setColor(0xffFFff);
		// 清空画布
		g.fillRect(0, 0, Game.screenWidth, 
				Game.screenHeight);
		//  开机动画
		switch (stage)
		{
		case 0:
			// The player is created once and kept in a static field, and start is only called
			// while it is not already playing; a loop count of 1 plays the tune once.
			if (soundOn)
			{
				if (music == null)
				{
					music = MusicPlayer.getInstance().loadPlayer(1, 
							"/sound1.mid");
				}
				try
				{
					//  播放背景音乐 
					if (music.getState() != Player.STARTED)
					{
						music.setLoopCount(1);
						music.start();
					}
				}
				catch (MediaException e)
				{
					e.printStackTrace();
				}
			}
			// Stage 0 shows only the white background. The timer slot is still at its initial
			// value here, so the first wait runs from that stamp and not from a reset.
			if (timerElapsed(3000 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 1:
			g.drawImage(splashFrames[0], 0, 0, 0);
			//  开机界面持续时间
			if (timerElapsed(1000 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		// Stages 2 to 7 show overlay frames 1, 2, 3, 1, 2, 3 over the background for 80 ms each;
		// stage 8 then holds frame 4 for 2000 ms.
		case 2:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[1], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 3:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[2], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 4:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[3], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 5:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[1], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 6:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[2], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 7:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[3], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			if (timerElapsed(80 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 8:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[4], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			if (timerElapsed(2000 , (byte)0))
			{
				resetTimer((byte)0);
				stage++;
			}
			break;
		case 9:
			g.drawImage(splashFrames[0], 0, 0, 0);
			g.drawImage(splashFrames[4], (Game.screenWidth >> 1) - 1, 
					(Game.screenHeight >> 1) - 6, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			// The final stage switches screen and clears the image array, the logo and the music
			// reference, so a later paintSplash call would run the loading loop on a null array.
			Game.setScreen((byte) 15);
			this.splashFrames = null;
			this.mainLogo = null;
			music = null;
			Game.changeScreen();
			break;
		default:
			break;
		}
	}
 	/** 计时器超时标志 */
	private boolean timerElapsed(int time, byte id)
	{
		// Returns true once nowMillis reaches the stored stamp plus time, and sets the slot to 0.
		// Each caller then calls resetTimer at once, so every stage's wait counts from the moment
		// the previous stage ended.
		if (timers[id] + time > BattleCanvas.nowMillis())
		{
	
			return false;
		}
		timers[id] = 0;
		return true;
	}
 	/** 重置计时器 */
	private final void resetTimer(byte id)
	{
		timers[id] = BattleCanvas.nowMillis();
	}
	public final void paintLogo( Graphics g)
	{
		if (mainLogo == null)
		{
			mainLogo = ImageLoader.loadImage("/mainlogo.png");
		}
		logoFrame++;
		g.drawImage(mainLogo, 0, 0, 
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		// For the first 19 calls a black rectangle is drawn from y = 240 and no keys are read.
		// After that the counter is held at 30, so the keys are read on every later call.
		if (logoFrame < 20)
		{
			g.fillRect(0, 240, 240, 320);
		}
		else
		{
			logoFrame = 30;
			// Key 18 turns sound on at volume 3; key 17 or confirm turns it off at volume 0. Both
			// go to screen 50, and the shared soundOn flag is kept equal to the game's
			// musicEnabled.
			if (Game.keyPressed(18))
			{
				MusicPlayer.volume = 3;
				soundOn = Game.instance.musicEnabled = true;
				Game.setScreen((byte) 50);
				Game.changeScreen();
			}
			if (Game.keyPressed(17) || Game.confirmPressed())
			{
				MusicPlayer.volume = 0;
				soundOn = Game.instance.musicEnabled = false;
				Game.setScreen((byte) 50);
				Game.changeScreen();
			}
		}
		if (logoFrame > 100)
		{
			logoFrame = 0;
		}
	}
	// 单态模式
	private static SplashScreen instance = null;
	/**
	 * Shared by paintSplash, which plays music only while it is true, and paintLogo, which sets
	 * it.
	 */
	public static boolean soundOn=true;
	/** 单态模式, 用于获取自身 */
	public static SplashScreen getInstance()
	{
		if (instance == null)
		{
			instance = new SplashScreen();
		}
		return instance;
	}
	public final void paintExit(Graphics g)
	{
		// Both exit images are loaded together here, so paintExitSelected relies on paintExit
		// having run first; otherwise it would draw a null image.
		if (exitImage == null)
		{
			exitImage = ImageLoader.loadImage("/exit1.png");
			exitImageSelected = ImageLoader.loadImage("/exit2.png");
		}
		g.drawImage(exitImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (Game.keyPressed(17))
		{
			Game.setScreen((byte) 6);
			Game.changeScreen();	
		} 
		else if (Game.keyPressed(18))
		{
			Game.setScreen((byte) 53);
			Game.changeScreen();
		}
	}
	public final void paintExitSelected(Graphics g )
	{
		g.drawImage(exitImageSelected, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Key 17 first hands the fixed address in openWebsite to the platform, then restarts like
		// key 18.
		if (Game.keyPressed(17))
		{
			openWebsite();
			//  菜单按钮页状态初始化
			Game.instance.restart();
			Game.changeScreen();
		}
		else if (Game.keyPressed(18))
		{

			Game.instance.restart();
			Game.changeScreen();
		}
	}
	/**
	 * Passes a fixed address to the MIDlet's platformRequest; a ConnectionNotFoundException is
	 * caught, and nothing further happens.
	 */
	static void openWebsite(){
		try
		{
		    Game.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
		}
		catch (ConnectionNotFoundException e){}	
	}
}
