/*
 * Runs the player character. update is called with the elapsed time and the key masks, and it
 * hands control to one handler chosen by phase. Each handler reads keys, moves the hero through
 * applyPhysics and advances the animation. Positions and speeds are 16.16 fixed point and are
 * checked against the tile map: layer 2 holds walls, floors and the goal, and handleTile collects
 * layer-1 pickups. Energy, lives, weapon and ammo are static, so the constructor resets them; the
 * constructor also records itself as instance and loads the kind-0 image bank on first use. Hits
 * come in through triggerAction, play out in phase 4 or 5, then pass through phase 6 either back
 * to the spawn point or into phase 7.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements EnemyConstants, so tables such as energyMax, damageTable and hintOffsets are used
 * here without qualification.
 */
public final class Hero extends Sprite implements EnemyConstants {
    /**
     * Type of the hit last passed to triggerAction, or -1 before any. handleHit uses it as the
     * damageTable index, and paint shows the hint only when it is 5.
     */
    int lastAction;
    /**
     * When false, paint draws nothing.
     */
    boolean active;
    /**
     * Selected weapon, 0 to 3, indexing ammo, rangeTable, spreadTable and the attack switches.
     */
    static int weapon;
    /**
     * Shots left per weapon; pickups cap each count at 99. Weapon 0 is never spent, so its 32
     * stays positive and it is the fallback when the selected weapon is empty.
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
     * Vertical reach in pixels per weapon; rangeTable above holds the horizontal reach. Weapon 0
     * therefore reaches 36 px ahead and 12 px up or down.
     */
    static int[] spreadTable = {
        12,
        36,
        60,
        12,
    };
    /**
     * Mode that update dispatches on: 0 on the ground, 1 walking, 2 in the air, 3 attacking, 4 and
     * 5 taking damage, 6 out of energy, 7 out of lives.
     */
    int phase;
    /**
     * Starting lives per stage, also the upper limit for the extra-life pickup.
     */
    static final int[] levelCaps = {3, 2, 1};
    /**
     * Current energy, kept between 0 and energyMax[0].
     */
    static int energy = energyMax[0];
    /**
     * Spare lives. A knock-out with 0 left leads to phase 7.
     */
    static int lives;
    /**
     * Set when an attack starts; handleAttack clears it after resolving the hit once.
     */
    static boolean throwing;
    static Hero instance;
    /**
     * Respawn point in 16.16 fixed point, taken from the constructor's adjusted start.
     */
    static int spawnX;
    static int spawnY;
    static Image hintImage;
    /**
     * Piece of hintImage to draw, or -1 for none. A type-5 hit sets it to 1, and handleHit then
     * makes it follow the animation frame.
     */
    int hintIndex;
    /**
     * Time accumulated in phase 0 since the hero last left it; scanForTrap waits for more than
     * 500.
     */
    static int idleTime;
    /**
     * Set when a jump key returns the hero to state 0 from another standing state. It blocks
     * jumping until one of the 0x701 keys is released, so one press does not both stand and jump.
     */
    static boolean pressHeld;

    public Hero(int x, int y)
    {
        lastAction = -1;
        active = true;
        phase = 0;
        hintIndex = 0;
        // instance always refers to the most recently built Hero.
        instance = this;

        // imagePairs holds two loadImage arguments per bank entry, so entry l uses indexes 2l and
        // 2l+1.
        int[] imagePairs = EnemyConstants.imagePairs;
        sequences = EnemyConstants.heroSequences;
        frameBase = EnemyConstants.frameBases;
        frameIndex = EnemyConstants.frameIndices;
        frameBounds = EnemyConstants.frameBoundsTable;
        frameOffsetX = EnemyConstants.frameOffsetTable;
        offsetY = 5;
        kind = 0;
        // The kind-0 bank is loaded only while its imageBanks slot is null. Later Heroes reuse
        // that same Image array.
        Image[] bank = imageBanks[kind];
        if(bank == null)
        {
            bank = imageBanks[kind] = new Image[frameBounds.length];
            for(int l = 0; l < bank.length; l++)
                bank[l] = SuslikCanvas.loadImage(imagePairs[l * 2],
                        imagePairs[l * 2 + 1],
                        1);
        }
        images = bank;
        state = 0;
        phase = 0;
        energy = energyMax[0];
        // stageIndex 1 gives 3 lives, 2 gives 2 and 3 gives 1; any other value indexes outside
        // levelCaps.
        lives = levelCaps[GameScreen.stageIndex - 1];
        weapon = 0;
        // ammo is static and its initializer runs only once per class load, so every new Hero
        // resets it here.
        ammo[0] = 32;
        ammo[1] = 0;
        ammo[2] = 0;
        ammo[3] = 0;
        // 393216 is 6 << 16, so the start moves 6 px right. That matches the 6 px half-width used
        // by the wall and floor checks.
        posX = x + 393216;
        posY = y;
        spawnX = posX;
        spawnY = posY;
        hintImage = SuslikCanvas.loadImage(21414, 161, 1);
        active = true;
    }

    /**
     * Restarts the new state's sequence at frame 0 and gives its first frame a full 120 units.
     */
    public final void setState(int newState)
    {
        frame = 0;
        state = newState;
        timer = 120;
    }

    /**
     * True only in states 1 and 3. handleIdleInput enters state 1 while 0x8002 is held and enters
     * state 3 when walking starts from state 1.
     */
    public final boolean isMoving()
    {
        if(state != 1 && state != 3)
            return false;
        return true;
    }

    /**
     * Advances the position by dt time units. Horizontal moves are capped at 24 pixels per call so
     * the wall check cannot step past a whole tile. Vertical motion uses uniform acceleration, and
     * a fall is capped at 24 pixels per call before the floor check.
     */
    private void applyPhysics(int dt)
    {
        int oldX = posX;
        int oldY = posY;
        // Only the sign of moveDir matters here. velX steps 6291 toward it and is capped at 6291,
        // so full speed comes in one call. A reversal from -6291 gives 0 on the first call and
        // 6291 on the second. With moveDir 0, velX is left as it is, which carries a sideways
        // jump.
        if(moveDir > 0)
        {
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
        posX += velX * dt;
        if(oldX != posX)
        {
            // `posX - oldX >> 16` subtracts before shifting. A move of a whole tile or more is cut
            // to one subunit less than a tile.
            if(posX > oldX && posX - oldX >> 16 >= TileMap.TILE)
                posX = oldX + (TileMap.TILE << 16) - 1;
            if(posX < oldX && oldX - posX >> 16 >= TileMap.TILE)
                posX = oldX - (TileMap.TILE << 16) + 1;
            // Pushes the hero out of walls and starts a fall when no ground remains under either
            // edge.
            snapToFloor(oldX);
        }
        if(velX > 0)
            flipped = false;
        else
        if(velX < 0)
            flipped = true;
        if(gravity == 0)
            posY += velY * dt;
        else
        if(velY * (velY + gravity * dt) < 0)
        {
            posY -= velY * velY / (2 * gravity);
            velY = 0;
        } else
        {
            // dt >> 1 drops the remainder for odd dt. For example dt = 3 adds gravity * 3 * 1, not
            // 4.5 * gravity.
            posY += velY * dt + gravity * dt * (dt >> 1);
            velY += gravity * dt;
            // Fall speed is capped at 14155, the same size as the jump speed.
            if(velY > 14155)
                velY = 14155;
        }
        // Floor checks run only while moving down or while in the fall state 6.
        if(oldY < posY || state == 6)
        {
            if(posY > oldY && posY - oldY >> 16 >= TileMap.TILE)
                posY = oldY + (TileMap.TILE << 16) - 1;
            // While rising in jump state 5 the hero passes through tiles. settleOnFloor runs again
            // once state 6 is reached.
            if(phase != 2 || state == 6)
                settleOnFloor(oldY);
        }
        // Pickups and the goal are looked at only after a real move, and the goal only while
        // TileMap.disabled is set.
        if(oldX != posX || oldY != posY)
        {
            handleTile();
            if(TileMap.disabled)
                handleGoal();
        }
    }

    /**
     * Opens the menu when the layer-2 cell under the hero's centre holds 4.
     */
    private void handleGoal()
    {
        int row = TileMap.rowAt(posY >> 16);
        int col = TileMap.colAt(posX >> 16);
        if(TileMap.tileAt(col, row, 2) == 4)
            GameScreen.openMenu();
    }

    /**
     * Collects a pickup at the hero's cell on layer 1, applies its effect, then clears the cell.
     * Values 11 to 13 and 28 restore energy, 14 and 27 give weapons, 29 to 31 give ammo, and 29 to
     * 31 are two-tile items, and 15 and 31 are the two halves of an upright one.
     */
    private void handleTile()
    {
        int row = TileMap.rowAt(posY >> 16);
        int col = TileMap.colAt(posX >> 16);
        byte tile = TileMap.tileAt(col, row, 1);
        // Only these pickup values go further; any other layer-1 value is left in place.
        if(tile >= 11 && tile <= 15 || tile >= 27 && tile <= 31)
        {
            switch(tile)
            {
            case 11:
            case 12:
            case 13:
                // Small energy pickup: +2, capped at energyMax[0].
                energy += 2;
                if(energy > energyMax[0])
                    energy = energyMax[0];
                GameScreen.spawnEffect(posX, posY, 0);
                break;

            case 28:
                // Adds a life only while below the stage's starting count, and always refills
                // energy.
                if(lives < levelCaps[GameScreen.stageIndex - 1])
                    lives++;
                energy = energyMax[0];
                GameScreen.spawnEffect(posX, posY, 1);
                break;

            case 14:
                weapon = 1;
                ammo[1] += 5;
                // Each ammo count is capped at 99 in the same way below.
                if(ammo[1] > 99)
                    ammo[1] = 99;
                GameScreen.spawnEffect(posX, posY, 2);
                break;

            case 27:
                weapon = 2;
                ammo[2] += 5;
                if(ammo[2] > 99)
                    ammo[2] = 99;
                GameScreen.spawnEffect(posX, posY, 5);
                break;

            case 29:
                weapon = 1;
                ammo[1] += 20;
                if(ammo[1] > 99)
                    ammo[1] = 99;
                // 29 is the left half of a wide pickup, so its right neighbour is cleared as well;
                // 30 is the right half and clears its left neighbour. Either half gives the same
                // 20 shots.
                TileMap.setTile(col + 1, row, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 4);
                break;

            case 30:
                weapon = 1;
                ammo[1] += 20;
                if(ammo[1] > 99)
                    ammo[1] = 99;
                TileMap.setTile(col - 1, row, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 4);
                break;

            case 15:
                weapon = 3;
                ammo[3] += 2;
                if(ammo[3] > 99)
                    ammo[3] = 99;
                // Also clears the other half of the upright pickup, below it.
                TileMap.setTile(col, row + 1, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 3);
                break;

            case 31:
                weapon = 3;
                ammo[3] += 2;
                if(ammo[3] > 99)
                    ammo[3] = 99;
                // Lower half of the upright pickup; the half above is cleared as well.
                TileMap.setTile(col, row - 1, 1, (byte)-1);
                GameScreen.spawnEffect(posX, posY, 3);
                break;
            }
            // Every value that reaches the switch has a case, so each matched pickup is removed.
            // Only the cell under the hero's centre is checked per move.
            TileMap.setTile(col, row, 1, (byte)-1);
        }
    }

    /**
     * Pushes the hero out of a wall on the side it moved toward. It then reads the row just below
     * the feet at both edge columns, 6 px either side of the centre. If both cells are empty
     * (negative) and the hero is not already airborne, a fall starts in state 6 with gravity 24.
     * Returns true when ground was found.
     */
    private boolean snapToFloor(int oldX)
    {
        int row = TileMap.rowAt(posY >> 16);
        int leftCol = TileMap.colAt((posX >> 16) - 6);
        int rightCol = TileMap.colAt((posX >> 16) + 6);
        // Moving left, each solid column at the left edge moves the hero one column right, so its
        // left edge sits 1 px inside the next column; moving right is the mirror case. The new
        // position drops the sub-pixel part.
        if(posX < oldX)
        {
            while(TileMap.isSolid(TileMap.tileAt(leftCol, row, 2))) 
            {
                leftCol++;
                posX = (TileMap.columnStart(leftCol) + 1 + 6) << 16;
            }
        } else
        {
            while(TileMap.isSolid(TileMap.tileAt(rightCol, row, 2))) 
            {
                rightCol--;
                posX = (TileMap.columnStart(rightCol + 1) - 1 - 6) << 16;
            }
        }
        // posY + 1 is the first pixel row under the feet.
        row = TileMap.rowAt((posY >> 16) + 1);
        byte leftTile = TileMap.tileAt(leftCol, row, 2);
        byte rightTile = TileMap.tileAt(rightCol, row, 2);
        if(leftTile < 0 && rightTile < 0)
        {
            // A jump or fall already under way is not restarted.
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
     * After more than 500 idle units, at most once until movement clears trapScanned, looks at a 3
     * by 3 block ahead of and above the hero. A goal tile shows a hint. A layer-0 tile 30 with an
     * empty layer 1 is a trap: it is highlighted and its hint queued instead. The first match
     * ends the scan.
     */
    private void scanForTrap()
    {
        // hintCooldown must have run down to 0. trapScanned is set before searching, so an area
        // with no match is not scanned again on every tick.
        if(GameScreen.hintCooldown <= 0 && !GameScreen.trapScanned && idleTime > 500)
        {
            GameScreen.trapScanned = true;
            int col = TileMap.colAt(posX >> 16);
            int row = TileMap.rowAt(posY >> 16);
            // dx is the outer loop, so nearer columns are tried first, each from the hero's row
            // upward.
            for(int dx = 0; dx <= 2; dx++)
            {
                for(int dy = 0; dy <= 2; dy++)
                {
                    if(!flipped)
                    {
                        // Check for goal tile to the right
                        if(TileMap.tileAt(col + dx, row - dy, 2) == 4 && !TileMap.disabled)
                        {
                            // A goal hint sets hintCooldown to 20000, and it must fall back to 0
                            // before another scan.
                            GameScreen.hintCooldown = 20000;
                            GameScreen.showMessage(Messages.texts[95] + Messages.texts[79], Messages.texts[57]);
                            return;
                        }
                        // Check for tile 30 with an empty layer 1 to the right
                        if(TileMap.tileAt(col + dx, row - dy, 0) == 30 && 
                           TileMap.tileAt(col + dx, row - dy, 1) < 0)
                        {
                            // For a trap, the cell is recorded in GameScreen with highlightTimer
                            // 2000 and pendingTrapHint set; no message is shown here.
                            GameScreen.highlightTimer = 2000;
                            GameScreen.pendingTrapHint = true;
                            GameScreen.trapCol = col + dx;
                            GameScreen.trapRow = row - dy;
                            return;
                        }
                    } else
                    {
                        // Check for goal tile to the left
                        if(TileMap.tileAt(col - dx, row - dy, 2) == 4 && !TileMap.disabled)
                        {
                            GameScreen.hintCooldown = 20000;
                            GameScreen.showMessage(Messages.texts[95] + Messages.texts[79], Messages.texts[57]);
                            return;
                        }
                        // Check for tile 30 with an empty layer 1 to the left
                        if(TileMap.tileAt(col - dx, row - dy, 0) == 30 && 
                           TileMap.tileAt(col - dx, row - dy, 1) < 0)
                        {
                            GameScreen.highlightTimer = 2000;
                            GameScreen.pendingTrapHint = true;
                            GameScreen.trapCol = col - dx;
                            GameScreen.trapRow = row - dy;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lifts the hero out of solid ground row by row. Value 0 on layer 2 is always solid. Other
     * positive values stop the hero only if it came from a higher row (oldRow < row) and the cell
     * it left was not tile 4, which acts as a one-way platform. Landing from a fall moves the hero
     * to landing state 7.
     */
    private boolean settleOnFloor(int oldY)
    {
        // A ground cell under either edge column is enough to lift the hero.
        int row = TileMap.rowAt(posY >> 16);
        int leftCol = TileMap.colAt((posX >> 16) - 6);
        int rightCol = TileMap.colAt((posX >> 16) + 6);
        byte leftTile = TileMap.tileAt(leftCol, row, 2);
        byte rightTile = TileMap.tileAt(rightCol, row, 2);
        // oldRow is the row before this move. Positive values therefore block only a move down
        // into a new row, so the hero can rise through them and walk within them.
        int oldRow = TileMap.rowAt(oldY >> 16);
        byte prevLeftTile = TileMap.tileAt(leftCol, oldRow, 2);
        byte prevRightTile = TileMap.tileAt(rightCol, oldRow, 2);
        boolean lifted = false;
        while(leftTile == 0 || rightTile == 0 || leftTile > 0 && prevLeftTile != 4 && oldRow < row || rightTile > 0 && prevRightTile != 4 && oldRow < row) 
        {
            // Each pass moves up one row and rereads both edge cells until neither blocks.
            row--;
            // Puts the feet on the last pixel above the row below.
            posY = TileMap.rowStart(row + 1) - 1 << 16;
            // On ground, vertical speed and gravity are cleared; snapToFloor sets gravity again
            // when the ground below disappears.
            velY = 0;
            gravity = 0;
            leftTile = TileMap.tileAt(leftCol, row, 2);
            rightTile = TileMap.tileAt(rightCol, row, 2);
            lifted = true;
        }
        if(lifted)
        {
            // Only a landing from fall state 6 switches to landing state 7 and stops all motion.
            // phase stays 2 until handleAirInput ends state 7.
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

    /**
     * True once phase 7 is reached, which handleRespawn sets when lives run out.
     */
    public final boolean isDead()
    {
        if(phase == 7)
            return true;
        return false;
    }

    /**
     * dt is elapsed time; held, pressed and released are the key masks. Returns true when the
     * input or the animation changed.
     */
    public final boolean update(int dt, int held, int pressed, int released)
    {
        // changed starts true on any key activity; advanceFrame also sets it when a frame moves.
        changed = pressed != 0 || held != 0 || released != 0;
        // Handlers set phase for the next call. A phase outside 0 to 7 does nothing.
        switch(phase)
        {
        case 0:
            handleIdleInput(dt, held, pressed, released);
            break;

        case 1:
            handleRunInput(dt, held, pressed);
            break;

        case 2:
            handleAirInput(dt, held);
            break;

        case 3:
            handleAttack(dt);
            break;

        case 4:
            handleHit(dt);
            break;

        case 5:
            handleFall(dt);
            break;

        case 6:
            handleRespawn(dt);
            break;

        case 7:
            handleDeath(dt);
            break;
        }
        if(!TileMap.disabled && GameScreen.killsLeft <= 0 && GameScreen.goalReached)
            TileMap.update();
        return changed;
    }

    /**
     * Same as Sprite.advanceFrameTo with a restart frame of 0. The frame moves every 120 time
     * units. Returns true when the sequence ends. It then loops when loop is set, or holds on the
     * last frame otherwise.
     */
    public final boolean advanceFrame(int dt, boolean loop)
    {
        // timer gains only one 120 per call, so a long dt moves at most one frame and the rest
        // carries over. For example, timer 120 with dt 300 gives -180 + 120 = -60, so the next
        // call moves again.
        timer -= dt;
        if(timer < 0)
        {
            changed = true;
            timer += 120;
            if(++frame >= sequences[state].length)
            {
                frame = loop ? 0 : sequences[state].length - 1;
                return true;
            }
        }
        return false;
    }

    private void handleIdleInput(int dt, int held, int pressed, int released)
    {
        // The standing animation loops. scanForTrap is called every tick here and returns at once
        // after it has fired.
        advanceFrame(dt, true);
        scanForTrap();
        // In state 0, any of 0x201 starts an upright jump and any of 0x500 a sideways jump, facing
        // left when 0x100 is held. In other standing states the same keys only return the hero to
        // state 0 and set pressHeld.
        if(state == 0)
        {
            if(!pressHeld)
            {
                if((held & 0x201) != 0)
                {
                    phase = 2;
                    moveDir = 0;
                    velX = 0;
                    setState(4);
                } else
                if((held & 0x500) != 0)
                {
                    flipped = (held & 0x100) != 0;
                    phase = 2;
                    moveDir = 0;
                    // A sideways jump leaves moveDir at 0 with full horizontal speed, so
                    // applyPhysics keeps velX unchanged in the air until a direction key is held.
                    velX = flipped ? -6291 : 6291;
                    setState(4);
                }
            } else
            if((released & 0x701) != 0)
                pressHeld = false;
        } else
        {
            if((pressed & 0x201) != 0)
            {
                setState(0);
                pressHeld = true;
            }
            if((pressed & 0x500) != 0)
            {
                flipped = (held & 0x100) != 0;
                setState(0);
                pressHeld = true;
            }
        }
        // The 0x8002 keys, the two direction masks, the attack keys and weapon cycling are tried
        // in that order, and the first match wins.
        if((held & 0x8002) != 0)
        {
            setState(1);
            moveDir = 0;
            velX = 0;
        } else
        if((held & 0x804) != 0)
        {
            flipped = true;
            phase = 1;
            // Walking from state 1 uses state 3, otherwise state 2. handleRunInput maps them back
            // to 1 and 0 when the hero stops.
            if(state == 1)
                setState(3);
            else
                setState(2);
            moveDir = -15;
            velX = 0;
        } else
        if((held & 0x2008) != 0)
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
        if((pressed & 0x1080) != 0)
        {
            // An empty selected weapon falls back to weapon 0.
            if(ammo[weapon] <= 0)
                weapon = 0;
            switch(weapon)
            {
            case 0:
                setState(8);
                break;

            case 1:
                setState(10);
                // spawnTile spawns Tile entity 1 36 px ahead, half the image height up.
                spawnTile(images[0].getHeight() / 2);
                break;

            case 2:
                setState(9);
                break;

            case 3:
                setState(11);
                break;
            }
            // Ammo is spent after the attack state is chosen; weapon 0 is never spent.
            if(weapon != 0 && --ammo[weapon] < 0)
                weapon = 0;
            // throwing makes handleAttack resolve the hit once the attack's first frame has
            // passed.
            throwing = true;
            phase = 3;
            switch(weapon)
            {
            case 0:
                SoundPlayer.play(9);
                break;

            case 1:
                SoundPlayer.play(6);
                break;

            case 3:
                SoundPlayer.play(8);
                break;
            }
        } else
        if((pressed & 0x80000) != 0 && ++weapon > 3)
            weapon = 0;
        idleTime += dt;
        // Leaving phase 0 for any phase but 4 resets the idle time and the scan flags, so a new
        // scan needs another 500 idle units.
        if(phase != 0 && phase != 4)
        {
            GameScreen.trapScanned = false;
            GameScreen.pendingTrapHint = false;
            idleTime = 0;
        }
    }

    /**
     * Applies a hit of the given type. Type 9 is a fall (phase 5), and any other type is a hurt
     * (phase 4). withBurst adds a hit burst. Returns false when the hero is airborne or already in
     * phases 4 to 7, so hits do not stack. Type 5 also starts the hint animation.
     */
    public final boolean triggerAction(boolean withBurst, int type)
    {
        if(phase == 2 || phase >= 4)
            return false;
        // Kept for handleHit's damage lookup and for paint's hint test.
        lastAction = type;
        if(type == 9)
        {
            phase = 5;
            setState(13);
        } else
        {
            if(type == 5)
                hintIndex = 1;
            if(withBurst)
                Effects.spawn(posX, posY + images[0].getHeight() / 2, 200);
            phase = 4;
            setState(12);
        }
        SoundPlayer.play(7);
        if(SuslikCanvas.musicEnabled)
            SoundPlayer.stopMusic();
        return true;
    }

    private void handleRunInput(int dt, int held, int pressed)
    {
        // Physics runs first, so walking off a ledge can set phase 2 before the key checks. The
        // stop branches then leave the fall alone.
        applyPhysics(dt);
        advanceFrame(dt, true);
        if(flipped)
        {
            if((pressed & 0x2008) != 0)
            {
                flipped = true;
                velX = 0;
                moveDir = -15;
                return;
            }
            // Letting go of the facing direction stops the walk: state 3 returns to 1, state 2 to
            // 0, and motion is cleared.
            if((held & 0x804) == 0 && phase != 2)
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
            if((pressed & 0x804) != 0)
            {
                flipped = false;
                velX = 0;
                moveDir = 15;
                return;
            }
            if((held & 0x2008) == 0 && phase != 2)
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

    private void handleAirInput(int dt, int held)
    {
        // State 4 is take-off, 5 rising, 6 falling and 7 landing.
        switch(state)
        {
        case 4:
            // No physics runs during take-off. The upward speed -14155 and gravity 24 start when
            // its animation ends.
            if(advanceFrame(dt, false))
            {
                setState(5);
                velY = -14155;
                gravity = 24;
                return;
            }
            break;

        case 5:
            // Steering changes moveDir only when it points the other way or is 0. applyPhysics
            // then turns velX toward it by 6291 per call.
            if((held & 0x2008) != 0 && moveDir <= 0)
                moveDir = 20;
            if((held & 0x804) != 0 && moveDir >= 0)
                moveDir = -20;
            advanceFrame(dt, false);
            applyPhysics(dt);
            // Once velY turns positive, the fall state lets applyPhysics run floor checks.
            if(velY > 0)
                setState(6);
            break;

        case 6:
            if((held & 0x2008) != 0 && moveDir <= 0)
                moveDir = 20;
            if((held & 0x804) != 0 && moveDir >= 0)
                moveDir = -20;
            advanceFrame(dt, false);
            applyPhysics(dt);
            break;

        case 7:
            // Landing ends when its animation finishes or any of 0x280c is held, and the hero
            // returns to phase 0.
            if(advanceFrame(dt, false) || (held & 0x280c) != 0)
            {
                setState(0);
                phase = 0;
            }
            break;
        }
    }

    /**
     * Finds the closest enemy in front within rangeTable[weapon] and within spreadTable[weapon]
     * vertically. Kind 7 has a 30 px reach with weapon 0 and is skipped while its aiState is 0. Any
     * solid layer-2 tile between the columns blocks the target. The chosen enemy is hurt and
     * returned.
     */
    private Enemy findNearestTarget()
    {
        Enemy enemy = null;
        // With weapon 0, an enemy 20 px ahead and 5 px above is in reach (20 < 36 and 5 < 12), but
        // a kind 7 enemy 33 px ahead is not (33 >= 30).
        int range = rangeTable[weapon];
        int spread = spreadTable[weapon];
        int col = TileMap.colAt(posX >> 16);
        int row = TileMap.rowAt(posY >> 16);
        for(int n = 0; n < GameScreen.actors.length; n++)
        {
            Enemy candidate;
            boolean inRange = false;
            if((candidate = GameScreen.actors[n]) != null)
            {
                // Only enemies with aiState 3 or less can be targets. `>> 16` binds tighter than
                // `<`, so distances are compared in whole pixels.
                if(Math.abs(candidate.posY - posY) >> 16 < spread && candidate.aiState <= 3 && (candidate.kind != 7 || candidate.aiState != 0))
                {
                    if(!flipped)
                    {
                        // The enemy must be strictly ahead in the facing direction; one at the
                        // same x is never picked.
                        if(posX < candidate.posX && candidate.posX - posX >> 16 < (candidate.kind != 7 || weapon != 0 ? range : 30))
                            inRange = true;
                    } else
                    if(candidate.posX < posX && posX - candidate.posX >> 16 < (candidate.kind != 7 || weapon != 0 ? range : 30))
                        inRange = true;
                }
                // Nearest means smallest horizontal distance only.
                if(inRange && (enemy == null || Math.abs(candidate.posX - posX) < Math.abs(enemy.posX - posX)))
                {
                    int targetCol = TileMap.colAt(candidate.posX >> 16);
                    boolean clearPath = true;
                    // Targets in the hero's column or a neighbouring one skip the wall test.
                    // Otherwise no cell between them on the hero's row may hold layer-2 value 0;
                    // for targets on the left the range includes the hero's own column and not the
                    // target's.
                    if(Math.abs(targetCol - col) > 1)
                        if(col < targetCol)
                        {
                            for(int c = col + 1; c <= targetCol; c++)
                                if(TileMap.tileAt(c, row, 2) == 0)
                                    clearPath = false;

                        } else
                        {
                            for(int c = targetCol + 1; c <= col; c++)
                                if(TileMap.tileAt(c, row, 2) == 0)
                                    clearPath = false;

                        }
                    if(clearPath)
                        enemy = candidate;
                }
            }
        }

        // Only the chosen enemy is hit, and it receives the weapon index.
        if(enemy != null)
            enemy.hit(weapon);
        return enemy;
    }

    private void handleAttack(int dt)
    {
        // frame > 0 delays the hit until the first frame change, and clearing throwing limits it
        // to one target per attack.
        if(throwing && frame > 0)
        {
            findNearestTarget();
            throwing = false;
        }
        // The attack animation plays once, and phase 0 resumes at its end.
        if(advanceFrame(dt, false))
        {
            setState(0);
            phase = 0;
            if(weapon == 2)
                SoundPlayer.play(6);
        }
    }

    private void handleHit(int dt)
    {
        // The hint piece follows the animation: frame n shows piece n+1. Past the last piece,
        // hintOffsets.length - 2, hintIndex turns to -1 and stays there until the next type-5 hit.
        if(hintIndex >= 0)
        {
            hintIndex = frame + 1;
            if(hintIndex >= hintOffsets.length - 1)
                hintIndex = -1;
        }
        if(advanceFrame(dt, false))
        {
            // Damage is taken after the animation, and type 5 costs nothing.
            if(lastAction != 5)
                energy -= damageTable[lastAction];
            if(energy > 0)
            {
                setState(0);
                phase = 0;
                return;
            }
            // With energy at 0 or below, it is clamped to 0 and the knock-out starts in phase 6.
            energy = 0;
            setState(14);
            phase = 6;
        }
    }

    private void handleFall(int dt)
    {
        if(advanceFrame(dt, false))
        {
            // A fall hit always costs damageTable[9].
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

    private void handleRespawn(int dt)
    {
        if(advanceFrame(dt, false))
        {
            // lives counts spare lives. Stage 1 starts with 3, so the hero comes back three times;
            // the fourth knock-out makes it -1 and ends in phase 7.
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
                // The hero returns to the constructor's position, facing right, with full energy.
                posX = spawnX;
                posY = spawnY;
                flipped = false;
                GameScreen.state = 4;
            }
            // The new state's animation starts with the same dt, so this tick's time counts
            // against it too.
            advanceFrame(dt, true);
        }
    }

    private void handleDeath(int dt)
    {
        // Phase 7 only loops its animation; nothing here leaves it.
        advanceFrame(dt, true);
    }

    public final void paint(Graphics g)
    {
        if(!active)
            return;
        super.paint(g);
        // The hint is drawn only during a type-5 hurt: phase 4, state 12.
        if(lastAction == 5 && phase == 4 && state == 12)
            paintHint(g);
    }

    /**
     * hintImage is a strip. hintOffsets gives the x range of each piece, and piece n runs from
     * hintOffsets[n] to hintOffsets[n+1]. The piece is clipped out and centred 5 px ahead of the
     * hero at head height. The clip is then restored to the full screen.
     */
    private void paintHint(Graphics g)
    {
        if(hintIndex < 0)
            return;
        int x = (posX >> 16) - TileMap.cameraX;
        // posY marks the feet, so subtracting the hero image's height gives head height, and
        // offsetY moves that down 5 px.
        int y = (posY >> 16) - TileMap.cameraY - images[0].getHeight() + offsetY;
        int centerX = x + (flipped ? -5 : 5);
        int width = hintOffsets[hintIndex + 1] - hintOffsets[hintIndex];
        int left = centerX - width / 2;
        g.setClip(left, y, width, hintImage.getHeight());
        // Drawing the strip at left - hintOffsets[n] lines piece n up with the clip. For example,
        // with hintOffsets[1] = 10 and hintOffsets[2] = 30 the width is 20, the clip starts at
        // centerX - 10, and the strip is drawn 10 px further left.
        g.drawImage(hintImage, left - hintOffsets[hintIndex], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

}
