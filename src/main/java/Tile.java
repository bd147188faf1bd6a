/*
 * Keeps a fixed pool of up to five short three-frame animations at 16.16 world positions, drawn
 * from one of two image strips. spawn fills the first free slot, updateAll advances each frame
 * every 150 time units and frees a slot once its frame has become -1, and drawAll clips the
 * current frame out of the strip centred on the position relative to the camera. Each image strip
 * is loaded once, when a tile using it is first created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile
	implements EnemyConstants
{
	static Image imageSetOne = null;
	static Image imageSetTwo = null;

	/**
	 * Pixel x boundaries of the frames in each strip; frame i spans offsets[i] to offsets[i+1], so
	 * set one has widths 20, 25, 32 and set two 17, 28, 33.
	 */
	static final int offsetsOne[] = {0,20,45,77};
	static final int offsetsTwo[] = {0,17,45,78};

	//максимум одновременных эффектов
	private static final int MAX_TILE = 5;
	//массив летающих блоков.
	static Tile pool[] = new Tile[MAX_TILE];

	//-1 покажу - иммажи нетю - не показываю.
	int frame=0;
	/**
	 * Counts down. Each frame lasts 150 time units.
	 */
	int frameTimer=0;

	//координаты, фиксити
	int x=0;
	int y=0;

	//для выбора из двух имаги
	static int imageSet = 1;
	/////////////////////////////////////////////////

	private  Tile(int x, int y)
	{
		this.x=x;
		this.y=y;
		frame = 0;
		frameTimer = 150;
		// Only the strip for the current set is loaded, and only on first use.
		if (imageSet==1)
		{
			if (imageSetOne==null)
			{
				imageSetOne = SuslikCanvas.loadImage(19737, 481, 1);
			}
		}
		else
			if (imageSet==2 && imageSetTwo==null)
			{
				imageSetTwo = SuslikCanvas.loadImage(20218, 1058, 1);
			}
	}
	/////////////////////////////////////////////////

	private void drawSelf(Graphics g)
	{
		if (frame<0)
			return;
	
		// Converts the 16.16 position to pixels, then to screen coordinates.
		int srcImgX = (x>>16)-TileMap.cameraX;
		int srcImgY = (y>>16)-TileMap.cameraY;

		if (imageSet==1)
		{
			int wFrame = offsetsOne[frame+1]-offsetsOne[frame];
			int hImg = imageSetOne.getHeight();

			// Centres the frame on the position, clips to it and draws the strip shifted left by
			// the frame's offset so only that frame shows; e.g. set one frame 1 is 25 wide and the
			// strip is drawn 20 pixels further left.
			int lX = srcImgX-(wFrame>>1);
			int lY = srcImgY-(hImg>>1);

			g.setClip(lX, lY, wFrame, hImg);
			g.drawImage(imageSetOne, lX-offsetsOne[frame], lY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			int wFrame = offsetsTwo[frame+1]-offsetsTwo[frame];
			int hImg = imageSetTwo.getHeight();

			int lX = srcImgX-(wFrame>>1);
			int lY = srcImgY-(hImg>>1);

			g.setClip(lX, lY, wFrame, hImg);
			g.drawImage(imageSetTwo, lX-offsetsTwo[frame], lY, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the full-screen clip for the next drawing.
		g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
	}
	/////////////////////////////////////////////////

	private void updateTimer(int dt)
	{
		// The overshoot is carried into the next frame: dt 100 twice takes 150 to 50, then -50,
		// which becomes 100 with frame 1; one call advances at most one frame.
		frameTimer -= dt;
		if (frameTimer<0)
		{
			frameTimer +=150;
			frame++;
			// offsetsOne's length is also used for set two; both have four entries, so each set
			// plays frames 0 to 2 and then ends.
			if (frame>=offsetsOne.length-1)
				frame = -1;
		}
	}
	/////////////////////////////////////////////////
	/////////////////////////////////////////////////
	/////////////////////////////////////////////////
	/////////////////////////////////////////////////
	/////////////////////////////////////////////////
	public static void spawn(int x, int y, int set)
	{
		// imageSet is static, so every live tile is drawn with the set passed to the latest spawn
		// that found a slot.
		for(int i=0; i<pool.length; i++)
		{
			// When all slots are taken the new tile is dropped.
			if (pool[i]==null)
			{
				imageSet = set;
				pool[i] = new Tile(x, y);
				return;
			}
		}
	}
	/////////////////////////////////////////////////

	public static void updateAll(int dt)
	{
		for(int i=0; i<pool.length; i++)
		{
			if (pool[i]!=null)
			{
				// A finished tile stays in its slot until this pass clears it; drawSelf skips it
				// meanwhile.
				if (pool[i].frame<0)
				{
					pool[i] = null;
				}
				else
					pool[i].updateTimer(dt);
			}
		}
	}
	/////////////////////////////////////////////////

	public static void drawAll(Graphics g)
	{
		for(int i=0; i<pool.length; i++)
			if (pool[i]!=null)
				pool[i].drawSelf(g);
	}
}
