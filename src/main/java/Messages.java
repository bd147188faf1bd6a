import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The game's texts. The resource holds them in UTF-8, one text a line, the line number being the
 * text's index; "\n" inside a line stands for a line break.
 */
public final class Messages
{
	static String texts[] = new String[0];

	public static void load(String name) throws IOException
	{
		InputStream in = Messages.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		java.util.Vector lines = new java.util.Vector();
		StringBuffer line = new StringBuffer();
		try
		{
			int c;
			// A backslash followed by n becomes one line break, and '\r' is dropped so CRLF files
			// read the same.
			while ((c = reader.read()) >= 0)
			{
				if (c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\')
					line.setCharAt(line.length() - 1, '\n');
				else if (c != '\r')
					line.append((char) c);
			}
			// A last line without a closing newline is kept; nothing is added after a final
			// newline.
			if (line.length() > 0)
				lines.addElement(line.toString());
		}
		finally
		{
			reader.close();
		}
		String loaded[] = new String[lines.size()];
		lines.copyInto(loaded);
		// Texts change only once the whole resource is read, so a failing read keeps the earlier
		// texts.
		texts = loaded;
	}
}
