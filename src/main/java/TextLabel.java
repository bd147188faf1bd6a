import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text in style 0 (SuslikCanvas.smallFont, bold, yellow: titles, menus, numbers) or
 * style 1 (SuslikCanvas.font, plain, white: lists, messages, soft-key labels).
 */
public final class TextLabel
{
	/**
	 * Indexed by style, so only styles 0 and 1 can be drawn; any other style fails here.
	 */
	private static final int colors[] = {16569093, 16777215};

	private String text;
	private final int style;

	public TextLabel(String text, int style)
	{
		this.text = text;
		this.style = style;
	}

	private static Font fontOf(int style)
	{
		return style == 0 ? SuslikCanvas.smallFont : SuslikCanvas.font;
	}

	public static int lineHeight(int style)
	{
		return fontOf(style).getHeight();
	}

	public static int charWidth(char c, int style)
	{
		return fontOf(style).charWidth(c);
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	public final int getWidth()
	{
		// A released or null text measures 0 wide.
		return text == null ? 0 : fontOf(style).stringWidth(text);
	}

	public final int getHeight()
	{
		return lineHeight(style);
	}

	public final void draw(Graphics g, int x, int y, int anchor)
	{
		if (text == null)
			return;
		// Font and colour are set on every draw, since the Graphics is shared with other drawing.
		g.setFont(fontOf(style));
		g.setColor(colors[style]);
		g.drawString(text, x, y, anchor);
	}

	/** Lets the text go; the label draws nothing after. */
	public final void release()
	{
		text = null;
	}
}
