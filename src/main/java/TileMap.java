import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: 24-px tiles in three layers. Layer 0 is the background (1 ground, 2 platform,
 * 3 the exit, 30 a trap), layer 1 the pickups, layer 2 collision (0 solid, 4 the exit, other
 * positive values platforms landed on from above); -1 is empty everywhere. Cells left, right and
 * below the map read as solid, cells above it as empty.
 *
 * Level N is the text resource "/mN", one line a row and one character a cell (see cellOf); it
 * also marks the hero's start (H) and the enemies' spawns (1..9, the kind).
 */
public final class TileMap
{
	static final int TILE = 24;

	static int columns;
	static int rows;
	//[слой][строка][столбец]
	static byte layers[][][];
	static int cameraX = 0;
	static int cameraY = 0;
	//выход открыт
	static boolean disabled = false;

	static int startColumn;
	static int startRow;
	static int spawnColumns[];
	static int spawnRows[];
	static int spawnKinds[];

	/** Tile images, 24x24 each, block 3 at 96 bytes apiece; see imageOf. */
	static Image tileImages[] = new Image[32];
	/////////////////////////////////////////////////

	public TileMap(int levelIndex)
	{
		disabled = false;
		cameraX = 0;
		cameraY = 0;
		try
		{
			load("/m" + levelIndex);
		}
		catch (IOException e)
		{
			System.out.println("E map " + levelIndex + ": " + e);
		}
		// Tile images are loaded once and kept across levels until releaseImages clears them.
		for (int i = 0; i < tileImages.length; i++)
			if (tileImages[i] == null)
				tileImages[i] = SuslikCanvas.loadImage(i * 96, 96, 3);
	}
	/////////////////////////////////////////////////

	private static void load(String name) throws IOException
	{
		InputStream in = TileMap.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0)
			if (c != '\r')
				bytes.write(c);
		in.close();
		byte text[] = bytes.toByteArray();

		columns = 0;
		rows = 0;
		int spawns = 0;
		// This first pass sizes the map: the longest line sets the width, empty lines add no row,
		// and digits count spawns.
		for (int i = 0, w = 0; i < text.length; i++)
		{
			if (text[i] == '\n')
			{
				if (w > 0)
					rows++;
				w = 0;
			}
			else
			{
				if (++w > columns)
					columns = w;
				if (text[i] >= '1' && text[i] <= '9')
					spawns++;
			}
		}
		// A last row without a closing newline still counts.
		if (text.length > 0 && text[text.length - 1] != '\n')
			rows++;

		// Shorter lines leave the rest of their row empty (-1) in all layers.
		layers = new byte[3][rows][columns];
		for (int l = 0; l < 3; l++)
			for (int r = 0; r < rows; r++)
				for (int col = 0; col < columns; col++)
					layers[l][r][col] = -1;
		spawnColumns = new int[spawns];
		spawnRows = new int[spawns];
		spawnKinds = new int[spawns];
		spawns = 0;
		int row = 0;
		int col = 0;
		for (int i = 0; i < text.length; i++)
		{
			char ch = (char) text[i];
			if (ch == '\n')
			{
				// Empty lines do not advance the row, matching the first pass.
				if (col > 0)
					row++;
				col = 0;
				continue;
			}
			// Spawn and start cells keep all three layers empty.
			if (ch >= '1' && ch <= '9')
			{
				spawnColumns[spawns] = col;
				spawnRows[spawns] = row;
				spawnKinds[spawns++] = ch - '0';
			}
			else if (ch == 'H')
			{
				startColumn = col;
				startRow = row;
			}
			else
				cellOf(ch, row, col);
			col++;
		}
	}
	/////////////////////////////////////////////////

	/** Fills the layers of one cell from its map character. */
	private static void cellOf(char ch, int row, int col)
	{
		switch (ch)
		{
			case '#': layers[0][row][col] = 1; layers[2][row][col] = 0; break; //земля
			case '=': layers[0][row][col] = 2; layers[2][row][col] = 1; break; //платформа
			case 'E': layers[0][row][col] = 3; layers[2][row][col] = 4; break; //выход
			case 'T': layers[0][row][col] = 30; break; //ловушка
			case 'e': layers[1][row][col] = 11; break; //энергия
			case 'f': layers[1][row][col] = 12; break;
			case 'g': layers[1][row][col] = 13; break;
			case 'w': layers[1][row][col] = 14; break; //оружие 1
			case 'u': layers[1][row][col] = 15; break; //оружие 3, верх пары
			case 'v': layers[1][row][col] = 31; break; //оружие 3, низ пары
			case 'r': layers[1][row][col] = 27; break; //оружие 2
			case 'l': layers[1][row][col] = 28; break; //жизнь
			case 'a': layers[1][row][col] = 29; break; //патроны, левая половина
			case 'b': layers[1][row][col] = 30; break; //патроны, правая половина
		}
	}
	/////////////////////////////////////////////////

	public static int rowAt(int y)
	{
		// Rounds down for negative pixels, where plain division rounds toward zero: -1 gives -1,
		// -24 gives -1, -25 gives -2.
		return y < 0 ? (y + 1) / TILE - 1 : y / TILE;
	}

	public static int colAt(int x)
	{
		return x < 0 ? (x + 1) / TILE - 1 : x / TILE;
	}

	public static int columnStart(int col)
	{
		return col * TILE;
	}

	public static int rowStart(int row)
	{
		return row * TILE;
	}

	public static byte tileAt(int col, int row, int layer)
	{
		// Checked before the side checks, so cells above the map read empty even beyond its left
		// or right edge.
		if (row < 0)
			return -1;
		if (col < 0 || col >= columns || row >= rows)
			return (byte) (layer == 2 ? 0 : -1);
		return layers[layer][row][col];
	}

	public static void setTile(int col, int row, int layer, byte value)
	{
		if (col >= 0 && col < columns && row >= 0 && row < rows)
			layers[layer][row][col] = value;
	}

	/** What the hero cannot walk into. */
	public static boolean isSolid(byte tile)
	{
		return tile == 0;
	}
	/////////////////////////////////////////////////

	public final Hero createHero()
	{
		// Addition binds before the shift: the hero stands 6 px into its start cell, on that
		// cell's last pixel row.
		return new Hero(columnStart(startColumn) + 6 << 16, rowStart(startRow + 1) - 1 << 16);
	}

	/**
	 * The map's own enemies and extra more, which take the map's spawns in turn, each round
	 * 36 px further right.
	 */
	public final Enemy[] loadEnemies(int extra)
	{
		int own = spawnKinds.length;
		// A map without spawns gets no extras, which also keeps i % own from dividing by zero.
		Enemy enemies[] = new Enemy[own + (own > 0 ? extra : 0)];
		for (int i = 0; i < enemies.length; i++)
		{
			int s = i % own;
			// With 2 spawns and 3 extras, enemy 2 reuses spawn 0 and stands 36 px right of it.
			int x = columnStart(spawnColumns[s]) + TILE / 2 + (i / own) * 36;
			enemies[i] = new Enemy(x << 16, rowStart(spawnRows[s] + 1) - 1 << 16, spawnKinds[s]);
		}
		return enemies;
	}
	/////////////////////////////////////////////////

	/** Opens the exit. */
	public static void update()
	{
		disabled = true;
		SuslikCanvas.repaintNeeded = true;
	}
	/////////////////////////////////////////////////

	public final void updateCamera()
	{
		centerOn(Hero.instance.posX >> 16, (Hero.instance.posY >> 16) - 16);
	}

	/** Puts (x, y) in the middle of the 176x208 screen, as far as the map's edges let it. */
	public static void centerOn(int x, int y)
	{
		// With 20 columns cameraX is capped at 480 - 176 = 304; a map narrower than the screen
		// makes the cap negative and the camera stays at 0.
		cameraX = Math.max(0, Math.min(x - 88, columns * TILE - 176));
		cameraY = Math.max(0, Math.min(y - 104, rows * TILE - 208));
	}
	/////////////////////////////////////////////////

	/** The image of a layer's tile value: layer 0 as it is (the exit shows open as 4), pickups
	 * less 6, so that layer 1's 30 does not look like layer 0's trap. */
	private static Image imageOf(int layer, int tile)
	{
		// Once update has set disabled, the exit tile shows image 4.
		if (layer == 0 && tile == 3 && disabled)
			tile = 4;
		else if (layer == 1)
			tile -= 6;
		// Pickup values 11..31 map to images 5..25; values outside the 32 images draw nothing.
		return tile >= 0 && tile < tileImages.length ? tileImages[tile] : null;
	}

	private static void drawLayer(Graphics g, int layer)
	{
		if (layers == null)
			return;
		int col0 = colAt(cameraX);
		int row0 = rowAt(cameraY);
		// 207 and 175 are the screen's last pixel row and column; the rows and columns checks keep
		// small maps in range.
		for (int row = row0; row <= rowAt(cameraY + 207) && row < rows; row++)
			for (int col = col0; col <= colAt(cameraX + 175) && col < columns; col++)
			{
				byte tile = layers[layer][row][col];
				Image image;
				if (tile >= 0 && (image = imageOf(layer, tile)) != null)
					g.drawImage(image, col * TILE - cameraX, row * TILE - cameraY, Graphics.TOP | Graphics.LEFT);
			}
	}

	public static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(0x3A6EA5);
		g.fillRect(0, 0, 176, 208);
		drawLayer(g, 0);
	}

	public static void drawForeground(Graphics g)
	{
		drawLayer(g, 1);
	}

	public static void releaseImages()
	{
		for (int i = 0; i < tileImages.length; i++)
			tileImages[i] = null;
	}
}
