import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite for a tile map. Positions and speeds are 16.16 fixed point, so the pixel value is
 * the value shifted right by 16. Weapon, ammo, energy, lives and the spawn point are static, so
 * they are shared by every instance and the constructor overwrites them.
 */
public final class Hero extends Sprite implements EnemyConstants {
    int lastAction;
    boolean active;
    static int weapon;
    /**
     * Ammo per weapon slot, 0 to 3. Pickups clamp slots 1 to 3 at 99, and the constructor resets
     * the array to these same values.
     */
    static int[] ammo = {32, 0, 0, 0};
    // Weapon properties
    static int[] rangeTable = {
        36,
        144,
        120,
        60,
    };
    /**
     * Largest vertical gap in pixels at which a target still counts, indexed by weapon.
     */
    static int[] spreadTable = {
        12,
        36,
        60,
        12,
    };
    int phase;
    /**
     * Starting and maximum lives, indexed by GameScreen.stageIndex - 1. The stage index must
     * therefore be 1 to 3.
     */
    static final int[] levelCaps = {3, 2, 1};
    static int energy = energyMax[0];
    static int lives;
    static boolean throwing;
    static Hero instance;
    static int spawnX;
    static int spawnY;
    static Image hintImage;
    int hintIndex;
    static int idleTime;
    static boolean pressHeld;

    /**
     * Loads the image bank for kind 0 on first use only and caches it in imageBanks[0]. Later
     * instances reuse that bank and reset all the shared static player state.
     */
    public Hero(int i, int j)
    {
        lastAction = -1;
        active = true;
        phase = 0;
        hintIndex = 0;
        instance = this;

        int[] imagePairs = EnemyConstants.imagePairs;
        sequences = EnemyConstants.heroSequences;
        frameBase = EnemyConstants.frameBases;
        frameIndex = EnemyConstants.frameIndices;
        frameBounds = EnemyConstants.frameBoundsTable;
        frameOffsetX = EnemyConstants.frameOffsetTable;
        offsetY = 5;
        kind = 0;
        Image bank[];
        if((bank = imageBanks[kind]) == null)
        {
            bank = imageBanks[kind] = new Image[frameBounds.length];
            // imagePairs holds two numbers per bank entry, so entry l reads elements 2l and 2l+1.
            for(int l = 0; l < bank.length; l++)
                bank[l] = SuslikCanvas.loadImage(imagePairs[l * 2],
                        imagePairs[l * 2 + 1],
                        1);
        }
        images = bank;
        state = 0;
        phase = 0;
        energy = energyMax[0];
        // The starting life count comes from the stage cap, so it depends on GameScreen.stageIndex
        // being set before construction.
        lives = levelCaps[GameScreen.stageIndex - 1];
        weapon = 0;
        ammo[0] = 32;
        ammo[1] = 0;
        ammo[2] = 0;
        ammo[3] = 0;
        // 393216 is 6 << 16, which shifts the start 6 pixels right of the given x.
        posX = i + 393216;
        posY = j;
        spawnX = posX;
        spawnY = posY;
        hintImage = SuslikCanvas.loadImage(21414, 161, 1);
        active = true;
    }

    public final void setState(int i)
    {
        frame = 0;
        state = i;
        timer = 120;
    }

    /**
     * True only in states 1 and 3.
     */
    public final boolean isMoving()
    {
        if(state != 1 && state != 3)
            return false;
        return true;
    }

    /**
     * Advances the position by i time units. Horizontal moves are capped at 24 pixels per call so
     * the wall check cannot step past a whole tile. Vertical motion uses uniform acceleration, and
     * a fall is capped at 24 pixels per call before the floor check.
     */
    private void applyPhysics(int i)
    {
        int j = posX;
        int l = posY;
        if(moveDir > 0)
        {
            // Any nonzero moveDir snaps velX to plus or minus 6291, so its size never matters,
            // only its sign. 6291 / 65536 is about 0.096 px per unit.
            velX += 6291;
            if(velX > 6291)
                velX = 6291;
        } else
        if(moveDir < 0)
        {
            velX -= 6291;
            if(velX < -6291)
                velX = -6291;
        }
        posX += velX * i;
        if(j != posX)
        {
            if(posX > j && posX - j >> 16 >= 24)
                posX = j + 1572864 - 1;
            if(posX < j && j - posX >> 16 >= 24)
                posX = j - 1572864 + 1;
            snapToFloor(j);
        }
        if(velX > 0)
            flipped = false;
        else
        if(velX < 0)
            flipped = true;
        // With no gravity, the body moves at constant vertical speed.
        if(gravity == 0)
            posY += velY * i;
        else
        if(velY * (velY + gravity * i) < 0)
        {
            posY -= velY * velY / (2 * gravity);
            velY = 0;
        } else
        {
            // i >> 1 drops the remainder for odd i. For example i = 3 adds gravity * 3 * 1, not
            // 4.5 * gravity.
            posY += velY * i + gravity * i * (i >> 1);
            velY += gravity * i;
            // 14155 is the same value as the jump launch speed, used here as the terminal fall
            // speed.
            if(velY > 14155)
                velY = 14155;
        }
        // The floor check runs only when moving down, or in the falling state 6.
        if(l < posY || state == 6)
        {
            if(posY > l && posY - l >> 16 >= 24)
                posY = l + 1572864 - 1;
            // In phase 2, outside state 6, the body is still rising or at the top of a jump, so it
            // is not snapped to a floor.
            if(phase != 2 || state == 6)
                settleOnFloor(l);
        }
        // Pickups and the goal are checked only when the position actually changed.
        if(j != posX || l != posY)
        {
            handleTile();
            if(TileMap.disabled)
                handleGoal();
        }
    }

    /**
     * Tile 4 on layer 2 at the hero's cell opens the menu. It is reached only while
     * TileMap.disabled is set.
     */
    private void handleGoal()
    {
        int l = TileMap.rowAt(posY >> 16);
        int col;
        if(TileMap.tileAt(col = TileMap.colAt(posX >> 16), l, 2) == 4)
            GameScreen.openMenu();
    }

    /**
     * Collects a pickup at the hero's cell on layer 1, applies its effect, then clears the cell.
     * Values 11 to 13 and 28 restore energy, 14 and 27 give weapons, 29 to 31 give ammo, and 29 to
     * 31 are two-tile items. Value 15 also passes the range check but has no case, so it is only
     * cleared.
     */
    private void handleTile()
    {
        int l = TileMap.rowAt(posY >> 16);
        int i1;
        byte tile;
        if((tile = TileMap.tileAt(i1 = TileMap.colAt(posX >> 16), l, 1)) >= 11 && tile <= 15 || tile >= 27 && tile <= 31)
        {
            switch(tile)
            {
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                energy += 2;
                if(energy > energyMax[0])
                    energy = energyMax[0];
                GameScreen.spawnEffect(posX, posY, 0);
                break;

            case 28: // '\034'
                if(lives < levelCaps[GameScreen.stageIndex - 1])
                    lives++;
                energy = energyMax[0];
                GameScreen.spawnEffect(posX, posY, 1);
                break;

            case 14: // '\016'
                weapon = 1;
                ammo[1] += 5;
                if(ammo[1] > 99)
                    ammo[1] = 99;
                GameScreen.spawnEffect(posX, posY, 2);
                break;

            case 27: // '\033'
                weapon = 2;
                ammo[2] += 5;
                if(ammo[2] > 99)
                    ammo[2] = 99;
                GameScreen.spawnEffect(posX, posY, 5);
                break;

            case 29: // '\035'
                weapon = 1;
                ammo[1] += 20;
                if(ammo[1] > 99)
                    ammo[1] = 99;
                // Also clears the second half of the two-tile pickup to the right.
                TileMap.setTile(i1 + 1, l, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 4);
                break;

            case 30: // '\036'
                weapon = 1;
                ammo[1] += 20;
                if(ammo[1] > 99)
                    ammo[1] = 99;
                // Also clears the second half of the two-tile pickup to the left.
                TileMap.setTile(i1 - 1, l, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 4);
                break;

            case 15: // '\017'
                weapon = 3;
                ammo[3] += 2;
                if(ammo[3] > 99)
                    ammo[3] = 99;
                // Also clears the tile below. Note that case 15 is never reached because 15 is
                // filtered by the range test.
                TileMap.setTile(i1, l + 1, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 3);
                break;

            case 31: // '\037'
                weapon = 3;
                ammo[3] += 2;
                if(ammo[3] > 99)
                    ammo[3] = 99;
                TileMap.setTile(i1, l - 1, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 3);
                break;
            }
            // Runs for every matched value, so each pickup is taken only once.
            TileMap.setTile(i1, l, 1, (byte)-1);
        }
    }

    /**
     * Pushes the hero back out of solid wall tiles on the side it moved toward, using a half-width
     * of 6 px. If neither foot corner has ground one pixel below, the hero starts falling. Returns
     * false in that case.
     */
    private boolean snapToFloor(int i)
    {
        int k = TileMap.rowAt(posY >> 16);
        int i1 = TileMap.colAt((posX >> 16) - 6);
        int j1 = TileMap.colAt((posX >> 16) + 6);
        if(posX < i)
        {
            while(TileMap.isSolid(TileMap.tileAt(i1, k, 2))) 
            {
                i1++;
                // Places the hero's left edge one pixel inside the next free column.
                posX = (TileMap.columnStart(i1) + 1 + 6) << 16;
            }
        } else
        {
            while(TileMap.isSolid(TileMap.tileAt(j1, k, 2))) 
            {
                j1--;
                posX = (TileMap.columnStart(j1 + 1) - 1 - 6) << 16;
            }
        }
        k = TileMap.rowAt((posY >> 16) + 1);
        byte leftTile = TileMap.tileAt(i1, k, 2);
        byte rightTile = TileMap.tileAt(j1, k, 2);
        // A negative tile value means an empty cell. Both sides must be empty for a fall to start.
        if(leftTile < 0 && rightTile < 0)
        {
            // The phase check keeps a fall already in progress from restarting its animation.
            if(phase != 2)
            {
                phase = 2;
                setState(6);
                gravity = 24;
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * After more than 500 idle units, at most once until movement clears flashFlag, looks at a 3
     * by 3 block ahead of and above the hero. A goal tile shows a hint. A layer-0 tile 30 with an
     * empty layer 1 sets up a reset instead. The first match ends the scan.
     */
    private void scanForTrap()
    {
        if(GameScreen.cooldown <= 0 && !GameScreen.flashFlag && idleTime > 500)
        {
            GameScreen.flashFlag = true;
            int i = TileMap.colAt(posX >> 16);
            int l = TileMap.rowAt(posY >> 16);
            for(int j1 = 0; j1 <= 2; j1++)
            {
                for(int k1 = 0; k1 <= 2; k1++)
                {
                    if(!flipped)
                    {
                        // Check for goal tile to the right
                        if(TileMap.tileAt(i + j1, l - k1, 2) == 4 && !TileMap.disabled)
                        {
                            GameScreen.cooldown = 20000;
                            GameScreen.showMessage(Messages.texts[95] + Messages.texts[79], Messages.texts[57]);
                            return;
                        }
                        // Check for tile 30 with an empty layer 1 to the right
                        if(TileMap.tileAt(i + j1, l - k1, 0) == 30 && 
                           TileMap.tileAt(i + j1, l - k1, 1) < 0)
                        {
                            GameScreen.shakeTimer = 2000;
                            GameScreen.pendingReset = true;
                            GameScreen.tileX = i + j1;
                            GameScreen.tileY = l - k1;
                            return;
                        }
                    } else
                    {
                        // Check for goal tile to the left
                        if(TileMap.tileAt(i - j1, l - k1, 2) == 4 && !TileMap.disabled)
                        {
                            GameScreen.cooldown = 20000;
                            GameScreen.showMessage(Messages.texts[95] + Messages.texts[79], Messages.texts[57]);
                            return;
                        }
                        // Check for tile 30 with an empty layer 1 to the left
                        if(TileMap.tileAt(i - j1, l - k1, 0) == 30 && 
                           TileMap.tileAt(i - j1, l - k1, 1) < 0)
                        {
                            GameScreen.shakeTimer = 2000;
                            GameScreen.pendingReset = true;
                            GameScreen.tileX = i - j1;
                            GameScreen.tileY = l - k1;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lifts the hero out of solid ground row by row. Value 0 on layer 2 is always solid. Other
     * positive values stop the hero only if it came from a higher row (k1 < k) and the cell it
     * left was not tile 4, which acts as a one-way platform. Landing from a fall moves the hero to
     * landing state 7.
     */
    private boolean settleOnFloor(int i)
    {
        int k = TileMap.rowAt(posY >> 16);
        int i1 = TileMap.colAt((posX >> 16) - 6);
        int j1 = TileMap.colAt((posX >> 16) + 6);
        byte leftTile = TileMap.tileAt(i1, k, 2);
        byte rightTile = TileMap.tileAt(j1, k, 2);
        int k1 = TileMap.rowAt(i >> 16);
        byte prevLeftTile = TileMap.tileAt(i1, k1, 2);
        byte prevRightTile = TileMap.tileAt(j1, k1, 2);
        boolean flag = false;
        while(leftTile == 0 || rightTile == 0 || leftTile > 0 && prevLeftTile != 4 && k1 < k || rightTile > 0 && prevRightTile != 4 && k1 < k) 
        {
            k--;
            // Puts the feet on the last pixel above row k+1.
            posY = TileMap.rowStart(k + 1) - 1 << 16;
            velY = 0;
            gravity = 0;
            leftTile = TileMap.tileAt(i1, k, 2);
            rightTile = TileMap.tileAt(j1, k, 2);
            flag = true;
        }
        if(flag)
        {
            if(phase == 2 && state == 6)
            {
                setState(7);
                moveDir = 0;
                gravity = 0;
                velX = 0;
                velY = 0;
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean isDead()
    {
        if(phase == 7)
            return true;
        return false;
    }

    /**
     * i is elapsed time. j looks like the held-key mask, k the newly pressed mask and l the
     * released mask, judging by how they are used. Returns true when the input or the animation
     * changed.
     */
    public final boolean update(int i, int j, int k, int l)
    {
        changed = false;
        // The initial false means this expression reduces to the input test.
        changed = changed || k != 0 || j != 0 || l != 0;
        switch(phase)
        {
        case 0: // '\0'
            handleIdleInput(i, j, k, l);
            break;

        case 1: // '\001'
            handleRunInput(i, j, k);
            break;

        case 2: // '\002'
            handleAirInput(i, j);
            break;

        case 3: // '\003'
            handleAttack(i);
            break;

        case 4: // '\004'
            handleHit(i);
            break;

        case 5: // '\005'
            handleFall(i);
            break;

        case 6: // '\006'
            handleRespawn(i);
            break;

        case 7: // '\007'
            handleDeath(i);
            break;
        }
        // The tile map is advanced here, so the hero's update drives it.
        if(!TileMap.disabled && GameScreen.moveCount <= 0 && GameScreen.goalReached)
            TileMap.update();
        return changed;
    }

    /**
     * Same as Sprite.advanceFrameTo with a restart frame of 0. The frame moves every 120 time
     * units. Returns true when the sequence ends. It then loops when flag is set, or holds on the
     * last frame otherwise.
     */
    public final boolean advanceFrame(int i, boolean flag)
    {
        timer -= i;
        if(timer < 0)
        {
            changed = true;
            timer += 120;
            if(++frame >= sequences[state].length)
            {
                frame = flag ? 0 : sequences[state].length - 1;
                return true;
            }
        }
        return false;
    }

    /**
     * In state 0, a fresh up press, with or without a side, starts a jump (state 4). The pressHeld
     * latch stops a held key from jumping again until a release.
     */
    private void handleIdleInput(int i, int j, int k, int l)
    {
        advanceFrame(i, true);
        scanForTrap();
        if(state == 0)
        {
            if(!pressHeld)
            {
                if((j & 0x201) != 0)
                {
                    phase = 2;
                    moveDir = 0;
                    velX = 0;
                    setState(4);
                } else
                if((j & 0x500) != 0)
                {
                    flipped = (j & 0x100) != 0;
                    phase = 2;
                    moveDir = 0;
                    velX = flipped ? -6291 : 6291;
                    setState(4);
                }
            } else
            if((l & 0x701) != 0)
                pressHeld = false;
        } else
        {
            // In other idle states such as crouch (1), pressing up or a side stands the hero up
            // and sets the latch.
            if((k & 0x201) != 0)
            {
                setState(0);
                pressHeld = true;
            }
            if((k & 0x500) != 0)
            {
                flipped = (j & 0x100) != 0;
                setState(0);
                pressHeld = true;
            }
        }
        // Movement and attack branches run after the jump check and can override its state. Mask
        // 0x8002 crouches.
        if((j & 0x8002) != 0)
        {
            setState(1);
            moveDir = 0;
            velX = 0;
        } else
        if((j & 0x804) != 0)
        {
            flipped = true;
            phase = 1;
            if(state == 1)
                setState(3);
            else
                setState(2);
            moveDir = -15;
            velX = 0;
        } else
        if((j & 0x2008) != 0)
        {
            flipped = false;
            phase = 1;
            if(state == 1)
                setState(3);
            else
                setState(2);
            moveDir = 15;
            velX = 0;
        } else
        if((k & 0x1080) != 0)
        {
            // An empty weapon falls back to weapon 0, which has no ammo cost.
            if(ammo[weapon] <= 0)
                weapon = 0;
            switch(weapon)
            {
            case 0: // '\0'
                setState(8);
                break;

            case 1: // '\001'
                setState(10);
                // drawShadow spawns Tile entity 1 36 px ahead, half the image height up.
                drawShadow(images[0].getHeight() / 2);
                break;

            case 2: // '\002'
                setState(9);
                break;

            case 3: // '\003'
                setState(11);
                break;
            }
            // If the decrement leaves the slot negative, weapon 0 takes over for this throw.
            if(weapon != 0 && --ammo[weapon] < 0)
                weapon = 0;
            throwing = true;
            phase = 3;
            // Weapon 2 plays no sound here. handleAttack plays its sound when the animation ends.
            switch(weapon)
            {
            case 0: // '\0'
                SoundPlayer.play(9);
                break;

            case 1: // '\001'
                SoundPlayer.play(6);
                break;

            case 3: // '\003'
                SoundPlayer.play(8);
                break;
            }
        } else
        if((k & 0x80000) != 0 && ++weapon > 3)
            weapon = 0;
        idleTime += i;
        // Any phase except idle or hit restarts the idle timer and cancels a pending trap reset.
        if(phase != 0 && phase != 4)
        {
            GameScreen.flashFlag = false;
            GameScreen.pendingReset = false;
            idleTime = 0;
        }
    }

    /**
     * Applies a hit of type i. Type 9 is a fall (phase 5), and any other type is a hurt (phase 4).
     * Returns false when the hero is airborne or already in phases 4 to 7, so hits do not stack.
     * Type 5 also starts the hint animation.
     */
    public final boolean triggerAction(boolean flag, int i)
    {
        if(phase == 2 || phase >= 4)
            return false;
        lastAction = i;
        if(i == 9)
        {
            phase = 5;
            setState(13);
        } else
        {
            if(i == 5)
                hintIndex = 1;
            if(flag)
                Effects.spawn(posX, posY + images[0].getHeight() / 2, 200);
            phase = 4;
            setState(12);
        }
        SoundPlayer.play(7);
        if(SuslikCanvas.musicEnabled)
            SoundPlayer.stopMusic();
        return true;
    }

    /**
     * Walking. Pressing the opposite direction turns the hero in place. Letting go of the
     * direction returns it to idle, or to crouch when it was crouch walking. Neither happens
     * mid-fall (phase 2 set by snapToFloor).
     */
    private void handleRunInput(int i, int j, int k)
    {
        applyPhysics(i);
        advanceFrame(i, true);
        if(flipped)
        {
            if((k & 0x2008) != 0)
            {
                flipped = true;
                velX = 0;
                moveDir = -15;
                return;
            }
            if((j & 0x804) == 0 && phase != 2)
            {
                if(state == 3)
                    setState(1);
                else
                    setState(0);
                moveDir = 0;
                velX = 0;
                phase = 0;
                return;
            }
        } else
        {
            if((k & 0x804) != 0)
            {
                flipped = false;
                velX = 0;
                moveDir = 15;
                return;
            }
            if((j & 0x2008) == 0 && phase != 2)
            {
                if(state == 3)
                    setState(1);
                else
                    setState(0);
                moveDir = 0;
                velX = 0;
                phase = 0;
                return;
            }
        }
    }

    /**
     * Jump sequence. State 4 is the wind-up, which then launches at -14155. State 5 rises and
     * turns to state 6 once velY is positive. State 6 falls until settleOnFloor sets landing state
     * 7. Left and right steer with moveDir, but only its sign matters.
     */
    private void handleAirInput(int i, int j)
    {
        switch(state)
        {
        case 4: // '\004'
            if(advanceFrame(i, false))
            {
                setState(5);
                velY = -14155;
                gravity = 24;
                return;
            }
            break;

        case 5: // '\005'
            if((j & 0x2008) != 0 && moveDir <= 0)
                moveDir = 20;
            if((j & 0x804) != 0 && moveDir >= 0)
                moveDir = -20;
            advanceFrame(i, false);
            applyPhysics(i);
            if(velY > 0)
                setState(6);
            break;

        case 6: // '\006'
            if((j & 0x2008) != 0 && moveDir <= 0)
                moveDir = 20;
            if((j & 0x804) != 0 && moveDir >= 0)
                moveDir = -20;
            advanceFrame(i, false);
            applyPhysics(i);
            break;

        case 7: // '\007'
            // A direction or up press cuts the landing animation short.
            if(advanceFrame(i, false) || (j & 0x280c) != 0)
            {
                setState(0);
                phase = 0;
            }
            break;
        }
    }

    /**
     * Finds the closest enemy in front within rangeTable[weapon] and within spreadTable[weapon]
     * vertically. Kind 7 has a 30 px reach with weapon 0 and is skipped while its state2 is 0. Any
     * solid layer-2 tile between the columns blocks the target. The chosen enemy is hurt and
     * returned.
     */
    private Enemy findNearestTarget()
    {
        Enemy enemy = null;
        int i = rangeTable[weapon];
        int j = spreadTable[weapon];
        int l = TileMap.colAt(posX >> 16);
        // i2 is the row for the path test.
        int i2 = TileMap.rowAt(posY >> 16);
        for(int l1 = 0; l1 < GameScreen.actors.length; l1++)
        {
            Enemy candidate;
            boolean flag = false;
            if((candidate = GameScreen.actors[l1]) != null)
            {
                if(Math.abs(candidate.posY - posY) >> 16 < j && candidate.state2 <= 3 && (candidate.kind != 7 || candidate.state2 != 0))
                {
                    if(!flipped)
                    {
                        if(posX < candidate.posX && candidate.posX - posX >> 16 < (candidate.kind != 7 || weapon != 0 ? i : 30))
                            flag = true;
                    } else
                    if(candidate.posX < posX && posX - candidate.posX >> 16 < (candidate.kind != 7 || weapon != 0 ? i : 30))
                        flag = true;
                }
                if(flag && (enemy == null || Math.abs(candidate.posX - posX) < Math.abs(enemy.posX - posX)))
                {
                    int i3 = TileMap.colAt(candidate.posX >> 16);
                    boolean clearPath = true;
                    // Adjacent columns skip the wall test.
                    if(Math.abs(i3 - l) > 1)
                        if(l < i3)
                        {
                            for(int j3 = l + 1; j3 <= i3; j3++)
                                if(TileMap.tileAt(j3, i2, 2) == 0)
                                    clearPath = false;

                        } else
                        {
                            for(int k3 = i3 + 1; k3 <= l; k3++)
                                if(TileMap.tileAt(k3, i2, 2) == 0)
                                    clearPath = false;

                        }
                    if(clearPath)
                        enemy = candidate;
                }
            }
        }

        if(enemy != null)
            enemy.hit(weapon);
        return enemy;
    }

    private void handleAttack(int i)
    {
        // The target is found once, on the first frame after frame 0, and the throwing flag keeps
        // it from repeating.
        if(throwing && frame > 0)
        {
            findNearestTarget();
            throwing = false;
        }
        if(advanceFrame(i, false))
        {
            setState(0);
            phase = 0;
            if(weapon == 2)
                SoundPlayer.play(6);
        }
    }

    /**
     * In state 12, hintIndex follows the frame (frame + 1) and becomes -1 when it runs out of
     * hintOffsets entries. When the animation ends, damage is applied, except for type 5. Energy
     * at 0 or below starts the death sequence (phase 6).
     */
    private void handleHit(int i)
    {
        if(hintIndex >= 0)
        {
            hintIndex = frame + 1;
            if(hintIndex >= hintOffsets.length - 1)
                hintIndex = -1;
        }
        if(advanceFrame(i, false))
        {
            if(lastAction != 5)
                energy -= damageTable[lastAction];
            if(energy > 0)
            {
                setState(0);
                phase = 0;
                return;
            }
            energy = 0;
            setState(14);
            phase = 6;
        }
    }

    private void handleFall(int i)
    {
        if(advanceFrame(i, false))
        {
            energy -= damageTable[9];
            if(energy > 0)
            {
                setState(0);
                phase = 0;
                return;
            }
            energy = 0;
            setState(14);
            phase = 6;
        }
    }

    /**
     * After the death animation, uses one life. Below zero lives ends the game (phase 7, state
     * 15). Otherwise the hero is restored at the spawn point and GameScreen.state is set to 4.
     */
    private void handleRespawn(int i)
    {
        if(advanceFrame(i, false))
        {
            if(--lives < 0)
            {
                energy = 0;
                lives = 0;
                setState(15);
                phase = 7;
            } else
            {
                energy = energyMax[0];
                setState(0);
                phase = 0;
                posX = spawnX;
                posY = spawnY;
                flipped = false;
                GameScreen.state = 4;
            }
            // The frame is advanced once more because setState reset the timer to 120.
            advanceFrame(i, true);
        }
    }

    private void handleDeath(int i)
    {
        advanceFrame(i, true);
    }

    public final void paint(Graphics g)
    {
        if(!active)
            return;
        super.paint(g);
        // The hint is drawn only during the hurt animation started by action type 5.
        if(lastAction == 5 && phase == 4 && state == 12)
            paintHint(g);
    }

    /**
     * hintImage is a strip. hintOffsets gives the x range of each piece, and piece n runs from
     * hintOffsets[n] to hintOffsets[n+1]. The piece is clipped out and centred 5 px ahead of the
     * hero at head height. The clip is then restored to the 176x208 screen.
     */
    private void paintHint(Graphics graphics)
    {
        if(hintIndex < 0)
            return;
        int i1 = (posX >> 16) - TileMap.cameraX;
        int j1 = (posY >> 16) - TileMap.cameraY - images[0].getHeight() + offsetY;
        int k1 = i1 + (flipped ? -5 : 5);
        int l1;
        int i2 = (l1 = hintOffsets[hintIndex + 1] - hintOffsets[hintIndex]) / 2;
        int j2 = k1 - i2;
        graphics.setClip(j2, j1, l1, hintImage.getHeight());
        graphics.drawImage(hintImage, j2 - hintOffsets[hintIndex], j1, 20);
        graphics.setClip(0, 0, 176, 208);
    }

}
