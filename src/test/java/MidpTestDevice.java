import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up a headless MicroEmulator device once, so that MIDP Image, Graphics and Font work in
 * a plain JVM (notes/microemu-headless.md), with the game's MIDlet as the current one.
 */
public class MidpTestDevice
{
	private static boolean ready;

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
				return MidpTestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(ctx);
		// Image.createImage(String) reads through the current MIDlet's class
		Game.midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(Game.midlet);
		ready = true;
	}
}
