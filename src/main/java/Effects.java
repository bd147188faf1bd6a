import javax.microedition.lcdui.Graphics;

/**
 * Hit and death bursts. A small fixed pool like Tile's: positions are 16.16 world coordinates and
 * every effect lives for its own time in ms.
 */
public final class Effects
{
	//максимум одновременных эффектов
	private static final int MAX_EFFECTS = 5;
	static Effects pool[] = new Effects[MAX_EFFECTS];

	//координаты, фиксити
	int x=0;
	int y=0;
	int duration=0;
	int timeLeft=0;
	/////////////////////////////////////////////////

	private Effects(int x, int y, int duration)
	{
		this.x=x;
		this.y=y;
		this.duration=duration;
		this.timeLeft=duration;
	}
	/////////////////////////////////////////////////

	/**
	 * Takes a free slot; when all are taken, the effect is dropped.
	 */
	public static void spawn(int x, int y, int duration)
	{
		for(int i=0; i<pool.length; i++)
		{
			if (pool[i]==null)
			{
				pool[i] = new Effects(x, y, duration);
				return;
			}
		}
	}
	/////////////////////////////////////////////////

	public static void update(int dt)
	{
		for(int i=0; i<pool.length; i++)
		{
			if (pool[i]!=null)
			{
				pool[i].timeLeft -= dt;
				// An effect is cleared once its time is used up, which frees its slot for spawn.
				if (pool[i].timeLeft<=0)
					pool[i] = null;
			}
		}
	}
	/////////////////////////////////////////////////

	/**
	 * Each burst is a ring that grows from 4 to 16 px over its time, drawn relative to the camera.
	 */
	public static void draw(Graphics g)
	{
		for(int i=0; i<pool.length; i++)
		{
			Effects e = pool[i];
			if (e!=null)
			{
				// The radius grows with elapsed time, multiplying before dividing so integer math
				// keeps the steps: duration 400 with timeLeft 100 gives 4 + 12*300/400 = 13.
				int r = 4 + 12*(e.duration-e.timeLeft)/e.duration;
				// Drops the 16.16 fraction to whole pixels before taking off the camera.
				int sx = (e.x>>16)-TileMap.cameraX;
				int sy = (e.y>>16)-TileMap.cameraY;
				g.setColor(e.duration>1000 ? 0xFF6600 : 0xFFFFFF);
				g.drawArc(sx-r, sy-r, 2*r, 2*r, 0, 360);
			}
		}
	}
}
