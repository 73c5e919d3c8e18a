import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up a headless MicroEmulator device once, so that MIDP Image, Graphics and Font work in
 * a plain JVM, with the game's MIDlet as the current one, and record stores
 * (javax.microedition.rms) kept in memory.
 */
public class MidpTestDevice
{
	/**
	 * Set only at the end of init, so an exception part way leaves init to be tried again;
	 * synchronized keeps two callers from building two devices.
	 */
	private static boolean ready;
	/**
	 * One in-memory store for the whole JVM: saves outlive new Game instances until
	 * clearRecordStores is called.
	 */
	private static final RecordStoreManager records = new MemoryRecordStoreManager();

	/** Safe to call any number of times. */
	public static synchronized void init()
	{
		if (ready)
		{
			return;
		}
		EmulatorContext ctx = new EmulatorContext()
		{
			private final DisplayComponent dc = new NoUiDisplayComponent();
			private final InputMethod im = new J2SEInputMethod();
			private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			private final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return dc;
			}

			public InputMethod getDeviceInputMethod()
			{
				return im;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return dd;
			}

			public FontManager getDeviceFontManager()
			{
				return fm;
			}

			public InputStream getResourceAsStream(String name)
			{
				// Names starting with '/' resolve from the test classpath root, where ui.pkg and
				// the PNGs are read.
				return MidpTestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				// Every platform request is refused, so nothing outside the JVM is started.
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		// Image, Graphics and Font find the device through DeviceFactory.
		DeviceFactory.setDevice(device);
		device.init(ctx);
		// Image.createImage(String) reads through the current MIDlet's class
		// RecordStore goes through MIDletBridge.getRecordStoreManager() to the emulator
		MIDletBridge.setMicroEmulator(new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager()
			{
				return records;
			}

			public Launcher getLauncher()
			{
				// No launcher, and getAppProperty returns null for every key.
				return null;
			}

			public String getAppProperty(String key)
			{
				return null;
			}

			public InputStream getResourceAsStream(String name)
			{
				return MidpTestDevice.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context)
			{
			}

			public void destroyMIDletContext(MIDletContext context)
			{
			}

			public int checkPermission(String permission)
			{
				// In MIDP, 1 means allowed, so every permission asked for is granted.
				return 1;
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		});
		// Set after the emulator, so Image.createImage(String) and RecordStore both have what they
		// read through.
		Game.midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(Game.midlet);
		ready = true;
	}

	/** Deletes every record store (the saved games). */
	public static void clearRecordStores()
	{
		// Tests call this before and after they save, because the store is shared by every test in
		// the JVM.
		records.deleteStores();
	}

	/** A new game at story progress `progress`, with a blank 240 x 320 screen to paint it into. */
	static Graphics newGame(int progress)
	{
		init();
		// Game.instance, used below, is the one this constructor leaves.
		new Game();
		Graphics screen = Image.createImage(240, 320).getGraphics();
		Game.instance.newGame();
		// Written after newGame(), so the progress is the one asked for whatever newGame() sets.
		Game.instance.questProgress[0] = (short) progress;
		return screen;
	}
}
