import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for map entities with 16.16 fixed-point positions. Animation is a sequence of frame
 * ids per state. Frame bounds give each frame's x range inside a shared strip image.
 */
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

    final short getBaseWidth() 
    {
        return frameBounds[0][1];
    }

    public void setState(int i) 
    {
        frame = 0;
        state = i;
        timer = 120;
    }

    public boolean advanceFrame(int i, boolean flag) 
    {
        return advanceFrameTo(i, flag, 0);
    }

    /**
     * The frame moves every 120 time units, and a leftover goes into the next timer. When the
     * sequence ends, returns true and restarts at j when flag is set, or holds on the last frame.
     */
    public final boolean advanceFrameTo(int i, boolean flag, int j) 
    {
        timer -= i;
        if (timer < 0) {
            changed = true;
            timer += 120;
            if (++frame >= sequences[state].length) {
                frame = flag ? j : sequences[state].length - 1;
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics g) 
    {
        // Negative frame ids draw nothing. Ids 998 and 999 draw pieces of the shared extraImage.
        // All other ids go through the per-kind image banks.
        int l = sequences[state][frame];
        if (l < 0)
            return;
        if (l == 998 || l == 999) {
            int j = l - 998;
            Image image = extraImage;
            int i1 = EnemyConstants.extraBounds[j];
            int k1 = EnemyConstants.extraBounds[j + 1];
            int i2 = EnemyConstants.extraOffsets[j];
            int k2 = (posX >> 16) - TileMap.cameraX;
            int i3 = ((posY >> 16) - TileMap.cameraY - image.getHeight() + offsetY) + 0;
            if (kind == 4)
                i3 += 6;
            int j2 = image.getHeight();
            int l2 = k1 - i1;
            // Drawing is skipped when the frame lies fully off the 176x208 screen. It then returns
            // before the final clip reset, which is fine because the clip has not been changed
            // yet.
            if (k2 + l2 >= 0 && k2 <= 176 && i3 + j2 >= 0 && i3 <= 208)
                if (flipped) {
                    k2 = k2 - (l2 - i2);
                    if (directGraphics == null)
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(k2, i3, l2, j2);
                    g.clipRect(0, 0, 176, 208);
                    // 8192 is DirectGraphics.FLIP_HORIZONTAL. Anchor 24 is TOP|RIGHT, so after the
                    // flip the strip's right edge lines up with the clip's left edge plus the
                    // frame end.
                    directGraphics.drawImage(image, k2 + k1, i3, 24, 8192);
                } else {
                    k2 -= i2;
                    g.setClip(k2, i3, l2, j2);
                    g.clipRect(0, 0, 176, 208);
                    g.drawImage(image, k2 - i1, i3, 20);
                }
            else
                return;
        } else {
            byte bankIndex = frameIndex[l];
            Image image1 = images[bankIndex];
            // frameBase gives the first frame id in each bank, so offset is the index inside that
            // bank's bounds.
            int offset = l - frameBase[bankIndex];
            int l1 = frameBounds[bankIndex][offset];
            int j1 = frameBounds[bankIndex][offset + 1];
            int l3 = frameOffsetX[l];
            int k3 = (posX >> 16) - TileMap.cameraX;
            int i4 = (posY >> 16) - TileMap.cameraY - image1.getHeight() + offsetY + 0;
            // Kind 4 is drawn 6 px lower.
            if (kind == 4)
                i4 += 6;
            int l4 = image1.getHeight();
            int i5 = j1 - l1;
            if (k3 + i5 >= 0 && k3 <= 176 && i4 + l4 >= 0 && i4 <= 208)
                if (flipped) {
                    k3 = (k3 - (i5 - l3));
                    if (directGraphics == null)
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(k3, i4, i5, l4);
                    g.clipRect(0, 0, 176, 208);
                    directGraphics.drawImage(image1, k3 + j1, i4, 24, 8192);
                } else {
                    k3 = k3 - l3;
                    g.setClip(k3, i4, i5, l4);
                    g.clipRect(0, 0, 176, 208);
                    g.drawImage(image1, k3 - l1, i4, 20);
                }
            else
                return;
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Spawns Tile entity 1 36 px ahead of the sprite and i px above it.
     */
    public final void drawShadow(int i) 
    {
        int j = 36 << 16;
        i <<= 16;
        if (flipped)
            Tile.spawn(posX - j, posY - i + (offsetY << 16), 1);
        else
            Tile.spawn(posX + j, posY - i + (offsetY << 16), 1);
    }

    // Static fields
    static DirectGraphics directGraphics = null;
    static Image extraImage = null;
    public static Image imageBanks[][];

    // Instance fields
    boolean changed;
    int frame;
    int state;
    int timer;
    public int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int moveDir;
    int gravity;
    boolean flipped;

    // Instance arrays/refs
    Image images[];
    int sequences[][];
    byte frameBase[];
    byte frameIndex[];
    short frameBounds[][];
    short frameOffsetX[];
    short offsetY;

    /**
     * Room for 10 sprite kinds. Each bank is loaded on first use.
     */
    static
    {
        imageBanks = (new Image[][] {
            null, null, null, null, null, null, null, null, null, null
        });
    }
}
