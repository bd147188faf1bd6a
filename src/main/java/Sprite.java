/*
 * Base class for animated sprites placed on the tile map in 16.16 fixed point. setState picks a
 * sequence, and advanceFrameTo steps through it every 120 time units. paint turns the current
 * frame id into a horizontal slice of a strip image, clips to that slice and the screen, and
 * mirrors it through the Nokia DirectGraphics API when flipped. paint needs sequences, frameBase,
 * frameIndex, frameBounds, frameOffsetX and images set first; Hero fills them in its constructor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite 
{
    public Sprite() 
    {
        changed = false;
        frame = 0;
        state = 0;
        timer = 0;
        kind = -1;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        moveDir = 0;
        gravity = 0;
        images = null;
    }

    /**
     * Returns the end x of bank 0's first frame in frameBounds, which is that frame's width when
     * it starts at 0.
     */
    final short getBaseWidth() 
    {
        return frameBounds[0][1];
    }

    /**
     * Every state change restarts the sequence at frame 0 and gives its first frame a full 120
     * units.
     */
    public void setState(int newState) 
    {
        frame = 0;
        state = newState;
        timer = 120;
    }

    public boolean advanceFrame(int dt, boolean loop) 
    {
        return advanceFrameTo(dt, loop, 0);
    }

    /**
     * The frame moves every 120 time units, and a leftover goes into the next timer. When the
     * sequence ends, returns true and restarts at frame restart when loop is set, or holds on the
     * last frame.
     */
    public final boolean advanceFrameTo(int dt, boolean loop, int restart) 
    {
        timer -= dt;
        if (timer < 0) {
            changed = true;
            timer += 120;
            if (++frame >= sequences[state].length) {
                frame = loop ? restart : sequences[state].length - 1;
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics g) 
    {
        // A negative frame id draws nothing and leaves the clip untouched.
        int frameId = sequences[state][frame];
        if (frameId < 0)
            return;
        // Ids 998 and 999 are pieces 0 and 1 of the shared extraImage, sliced by extraBounds;
        // every other id uses this sprite's images.
        if (frameId == 998 || frameId == 999) {
            int piece = frameId - 998;
            Image image = extraImage;
            int left = EnemyConstants.extraBounds[piece];
            int right = EnemyConstants.extraBounds[piece + 1];
            int pieceOffset = EnemyConstants.extraOffsets[piece];
            int x = (posX >> 16) - TileMap.cameraX;
            // posY is the bottom edge, so the image top is posY minus its height plus offsetY,
            // after the camera shift; kind 4 is drawn 6 px lower.
            int y = (posY >> 16) - TileMap.cameraY - image.getHeight() + offsetY;
            if (kind == 4)
                y += 6;
            int height = image.getHeight();
            int width = right - left;
            // Drawing is skipped when the frame lies fully off the screen. It then returns before
            // the final clip reset, which is fine because the clip has not been changed yet.
            if (x + width >= 0 && x <= GameScreen.SCREEN_WIDTH
                    && y + height >= 0 && y <= GameScreen.SCREEN_HEIGHT)
                if (flipped) {
                    // Flipping mirrors the anchor offset. For width 20 and offset 8, the slice
                    // starts 8 px left of x unflipped and 12 px left of x flipped.
                    x = x - (width - pieceOffset);
                    if (directGraphics == null)
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(x, y, width, height);
                    // Intersecting with the screen keeps the clip inside the screen.
                    g.clipRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                    // After the flip the strip's right edge lines up with the clip's left edge plus
                    // the frame end.
                    directGraphics.drawImage(image, x + right, y, Graphics.TOP | Graphics.RIGHT,
                            DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    x -= pieceOffset;
                    g.setClip(x, y, width, height);
                    g.clipRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                    // Drawing at x - left puts strip column left at the clip's left edge.
                    g.drawImage(image, x - left, y, Graphics.TOP | Graphics.LEFT);
                }
            else
                return;
        } else {
            // frameIndex gives the bank for the id and frameBase gives that bank's first id. So
            // with frameBase[bank] = 5 and id 7, the slice runs from frameBounds[bank][2] to
            // frameBounds[bank][3].
            byte bankIndex = frameIndex[frameId];
            Image image = images[bankIndex];
            int offset = frameId - frameBase[bankIndex];
            int left = frameBounds[bankIndex][offset];
            int right = frameBounds[bankIndex][offset + 1];
            int frameOffset = frameOffsetX[frameId];
            int x = (posX >> 16) - TileMap.cameraX;
            int y = (posY >> 16) - TileMap.cameraY - image.getHeight() + offsetY;
            if (kind == 4)
                y += 6;
            int height = image.getHeight();
            int width = right - left;
            if (x + width >= 0 && x <= GameScreen.SCREEN_WIDTH
                    && y + height >= 0 && y <= GameScreen.SCREEN_HEIGHT)
                if (flipped) {
                    x = x - (width - frameOffset);
                    if (directGraphics == null)
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(x, y, width, height);
                    g.clipRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                    directGraphics.drawImage(image, x + right, y, Graphics.TOP | Graphics.RIGHT,
                            DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    x = x - frameOffset;
                    g.setClip(x, y, width, height);
                    g.clipRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                    g.drawImage(image, x - left, y, Graphics.TOP | Graphics.LEFT);
                }
            else
                return;
        }
        // Reached only after a draw; the off-screen and negative-id paths return earlier with the
        // clip unchanged.
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

    /**
     * Spawns Tile entity 1 36 px ahead of the sprite and height px above it.
     */
    public final void spawnTile(int height) 
    {
        // Both offsets are turned into 16.16 to match posX and posY, and offsetY is added as paint
        // adds it.
        int ahead = 36 << 16;
        height <<= 16;
        if (flipped)
            Tile.spawn(posX - ahead, posY - height + (offsetY << 16), 1);
        else
            Tile.spawn(posX + ahead, posY - height + (offsetY << 16), 1);
    }

    // Static fields
    static DirectGraphics directGraphics = null;
    /**
     * Image for frame ids 998 and 999; it must be set before such a frame is drawn.
     */
    static Image extraImage = null;
    /**
     * Image arrays cached by kind. The static block creates ten null slots, and Hero fills slot 0.
     */
    public static Image imageBanks[][];

    // Instance fields
    boolean changed;
    /**
     * Index into sequences[state].
     */
    int frame;
    int state;
    /**
     * Time left on the current frame, which lasts 120 units.
     */
    int timer;
    /**
     * Index into imageBanks; paint also draws kind 4 6 px lower.
     */
    public int kind;
    /**
     * 16.16 fixed point: posX >> 16 is the pixel x of the anchor, and posY >> 16 is the bottom
     * pixel row.
     */
    int posX;
    int posY;
    /**
     * Speeds in 1/65536 px per time unit; gravity is added to velY once per unit.
     */
    int velX;
    int velY;
    /**
     * Hero's physics uses only its sign to steer velX.
     */
    int moveDir;
    int gravity;
    /**
     * Draw mirrored; Hero sets it when velX is negative.
     */
    boolean flipped;

    // Instance arrays/refs
    Image images[];
    /**
     * Frame ids per state. Each is an index into frameIndex and frameOffsetX, 998 or 999 for
     * extraImage, or negative for nothing.
     */
    int sequences[][];
    byte frameBase[];
    byte frameIndex[];
    /**
     * Per bank, the x edges of consecutive frames in the strip, so frame k spans entries k to k+1.
     */
    short frameBounds[][];
    /**
     * Per frame id, the anchor's distance from the slice's left edge.
     */
    short frameOffsetX[];
    /**
     * Pixels added to the drawn top, shifting the image down relative to posY.
     */
    short offsetY;

    /**
     * Fills imageBanks with ten null slots, one per kind, loaded on demand.
     */
    static
    {
        imageBanks = (new Image[][] {
            null, null, null, null, null, null, null, null, null, null
        });
    }
}
