import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the resources. A .mpng file is a plain PNG. A .pkg file holds named PNG
 * entries: short count; count x { UTF name; int len; byte[len] png }.
 * A resource file that is missing or unreadable gives a RuntimeException naming it.
 */
public class ImageLoader
{
	/** One image from a .png or .mpng resource. */
	public static Image loadImage(String path)
	{
		InputStream in = ImageLoader.class.getResourceAsStream(path);
		if (in == null)
		{
			throw new RuntimeException("missing resource " + path);
		}
		try
		{
			return Image.createImage(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException("cannot read " + path + ": " + e);
		}
		finally
		{
			close(in);
		}
	}

	/** The entry named entryName of the .pkg at pkgPath, or null when it has no such entry. */
	public static Image load(String pkgPath, String entryName)
	{
		InputStream in = ImageLoader.class.getResourceAsStream(pkgPath);
		if (in == null)
		{
			throw new RuntimeException("missing resource " + pkgPath);
		}
		DataInputStream data = new DataInputStream(in);
		try
		{
			// readShort is signed, so a count of 0, or one read as negative, finds nothing and
			// gives null.
			int count = data.readShort();
			for (int i = 0; i < count; i++)
			{
				String name = data.readUTF();
				int len = data.readInt();
				// The first entry with the name wins; entries after it are never read.
				if (name.equals(entryName))
				{
					byte[] png = new byte[len];
					data.readFully(png);
					return Image.createImage(png, 0, len);
				}
				skipFully(data, len);
			}
			return null;
		}
		catch (IOException e)
		{
			throw new RuntimeException("cannot read " + pkgPath + ": " + e);
		}
		finally
		{
			close(data);
		}
	}

	private static void skipFully(DataInputStream data, int len) throws IOException
	{
		// skipBytes may skip fewer bytes than asked. When it skips none, readByte forces progress
		// and throws EOFException on a truncated file instead of looping forever.
		while (len > 0)
		{
			int n = data.skipBytes(len);
			if (n <= 0)
			{
				data.readByte();
				n = 1;
			}
			len -= n;
		}
	}

	private static void close(InputStream in)
	{
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			// nothing left to do
		}
	}
}
