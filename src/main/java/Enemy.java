/*
 * Runs one enemy's behaviour as a state machine on top of Sprite, for enemy kinds 1 to 9. The
 * constructor copies the kind's animation tables and distance limits, and loads that kind's image
 * bank into the static imageBanks only if it is still empty, so enemies of one kind share images.
 * tick dispatches on aiState: patrol and chase count down timers and test the enemy against
 * Hero.instance through checkChase and checkAttack, and checkAttack can start a strike. move
 * integrates velocity and acceleration, then snapToGround and checkGround push the enemy out of
 * walls or switch it to falling. hit, called from outside, starts the hit reaction, and takeHit
 * then applies damage and either returns to patrol, dies, or passes through recover; positions are
 * 16.16 fixed point, so distance tests shift right by 16 to compare whole pixels.
 */
import javax.microedition.lcdui.Image;

public final class Enemy
    extends Sprite
    implements
    EnemyConstants {
    /**
     * Dispatched in tick: 0 patrol, 1 chase, 2 fall, 3 strike, 4 hit, 5 recover. 6
     * means dead, and tick does nothing for it.
     */
    int aiState = 0; //это состояние для врага - погоня, анимация. корёжится от состояния сприта.
    /**
     * Set by snapToGround whenever it pushes the enemy out of a solid tile; chase reads it to
     * reverse direction, and turnAround and checkAttack clear it.
     */
    boolean hitEdge = false; //если враг коснулся границы поля
    /**
     * The three delays are static, so changing one changes it for every enemy; timers subtract the
     * tick's delta from them.
     */
    static int longDelay = 5000;
    static int midDelay = 3000;
    static int shortDelay = 1000;
    /**
     * Patrol countdown; when it drops below zero the enemy starts a chase run through turnAround.
     */
    int delayTimer=longDelay;
    /**
     * Chase countdown; when it drops below zero chase returns the enemy to patrol.
     */
    int attackTimer=midDelay;
    /**
     * While positive, patrol and chase only count it down and skip their chase and attack checks,
     * so a new enemy waits shortDelay before reacting.
     */
    int pauseTimer=shortDelay;
    /**
     * The range fields are whole pixels, compared against position differences shifted right by
     * 16, and the constructor overwrites them for each kind.
     */
    int chaseRange=72;
    int nearRange=24;
    int jumpRange=72;
    int jumpRangeShort=24;
    int attackRange=12;
    int attackReach=12;
    /**
     * Filled from enemyHealth by type; takeHit subtracts damage and recover refills it.
     */
    int health=0; //здоровье
    int revivals=0; //запас восстановлений; меньше нуля - смерть
    /**
     * Row index into the damage table; the value 2 also makes takeHit spawn a Tile and, on death,
     * go through recover instead of dying at once.
     */
    int hitType=0; //тип последнего полученного удара

    //исходная высота, к которой возвращается враг типа 6
    int homeY;
    //удар по герою уже нанесён в текущей атаке
    boolean waiting = false;
    /////////////////////////////////////////////////
    public Enemy(int x, int y, int type) {
        // type indexes enemyHealth before the switch, so it must be a valid index of that table.
        health = enemyHealth[type];
        if (this.extraImage == null) {
            extraImage = SuslikCanvas.loadImage(19275, 462, 1);
        }
        int sizes [] = null;
        state = 0; //а это уже состояние спрайта
        posX = x;
        posY = y;
        this.state = 0;
        this.aiState = 0;
        this.homeY = y;
        // For kinds 1 to 9 kind is set equal to type; the ranges chosen here drive checkChase,
        // checkAttack and strike.
        switch (type) {
            case 1:
                sizes = enemy1Images;
                sequences = enemy1Sequences;
                frameBase = enemy1FrameBase;
                frameIndex = enemy1FrameIndex;
                frameBounds = enemy1FrameBounds;
                frameOffsetX = enemy1FrameOffsetX;
                offsetY = 5;
                kind = 1;
                chaseRange = 72;
                nearRange = 24;
                jumpRange = 72;
                jumpRangeShort = 24;
                attackRange = 12;
                attackReach = 12;
                break;
            case 2:
                sizes = enemy2Images;
                sequences = enemy2Sequences;
                frameBase = enemy2FrameBase;
                frameIndex = enemy2FrameIndex;
                frameBounds = enemy2FrameBounds;
                frameOffsetX = enemy2FrameOffsetX;
                offsetY = 0;
                kind = 2;
                chaseRange = 72;
                nearRange = 48;
                jumpRange = 36;
                jumpRangeShort = 24;
                attackRange = 36;
                attackReach = 24;
                break;
            case 3:
                sizes = enemy3Images;
                sequences = enemy3Sequences;
                frameBase = enemy3FrameBase;
                frameIndex = enemy3FrameIndex;
                frameBounds = enemy3FrameBounds;
                frameOffsetX = enemy3FrameOffsetX;
                offsetY = 0;
                kind = 3;
                chaseRange = 72;
                nearRange = 48;
                jumpRange = 36;
                jumpRangeShort = 24;
                attackRange = 36;
                attackReach = 24;
                break;
            case 4:
                sizes = enemy4Images;
                sequences = enemy4Sequences;
                frameBase = enemy4FrameBase;
                frameIndex = enemy4FrameIndex;
                frameBounds = enemy4FrameBounds;
                frameOffsetX = enemy4FrameOffsetX;
                offsetY = 0;
                kind = 4;
                chaseRange = 96;
                nearRange = 48;
                jumpRange = 72;
                jumpRangeShort = 48;
                attackRange = 72;
                attackReach = 48;
                break;
            case 5:
                sizes = enemy5Images;
                sequences = enemy5Sequences;
                frameBase = enemy5FrameBase;
                frameIndex = enemy5FrameIndex;
                frameBounds = enemy5FrameBounds;
                frameOffsetX = enemy5FrameOffsetX;
                offsetY = 0;
                kind = 5;
                // Kind 5 accepts a vertical band (96) wider than its horizontal chase range (48).
                chaseRange = 48;
                nearRange = 96;
                jumpRange = 24;
                jumpRangeShort = 96;
                attackRange = 24;
                attackReach = 96;
                break;
            case 6:
                sizes = enemy6Images;
                sequences = enemy6Sequences;
                frameBase = enemy6FrameBase;
                frameIndex = enemy6FrameIndex;
                frameBounds = enemy6FrameBounds;
                frameOffsetX = enemy6FrameOffsetX;
                offsetY = 0;
                kind = 6;
                chaseRange = 144;
                nearRange = 96;
                jumpRange = 48;
                jumpRangeShort = 96;
                attackRange = 24;
                attackReach = 24;
                break;
            case 7:
                sizes = enemy7Images;
                sequences = enemy7Sequences;
                frameBase = enemy7FrameBase;
                frameIndex = enemy7FrameIndex;
                frameBounds = enemy7FrameBounds;
                frameOffsetX = enemy7FrameOffsetX;
                offsetY = 8;
                kind = 7;
                chaseRange = 48;
                nearRange = 24;
                jumpRange = 24;
                jumpRangeShort = 24;
                attackRange = 24;
                attackReach = 6;
                break;
            case 8:
                sizes = enemy8Images;
                sequences = enemy8Sequences;
                frameBase = enemy8FrameBase;
                frameIndex = enemy8FrameIndex;
                frameBounds = enemy8FrameBounds;
                frameOffsetX = enemy8FrameOffsetX;
                offsetY = 0;
                kind = 8;
                chaseRange = 96;
                nearRange = 48;
                jumpRange = 48;
                jumpRangeShort = 24;
                attackRange = 48;
                attackReach = 24;
                break;
            case 9:
                sizes = enemy9Images;
                sequences = enemy9Sequences;
                frameBase = enemy9FrameBase;
                frameIndex = enemy9FrameIndex;
                frameBounds = enemy9FrameBounds;
                frameOffsetX = enemy9FrameOffsetX;
                offsetY = 0;
                kind = 9;
                chaseRange = 72;
                nearRange = 24;
                jumpRange = 72;
                jumpRangeShort = 24;
                attackRange = 72;
                attackReach = 24;
                break;
            default:
                System.out.println("ERROR type of Enemy!");
                break;
        }

        //грузим банк картинок врага
        if (imageBanks[kind]==null)
        {
        	// sizes holds two ints per image, each pair passed to loadImage, so the bank has half
        	// as many entries; for example 6 ints give 3 images.
        	imageBanks[kind] = new Image[sizes.length/2];
        	for(int i=0; i<imageBanks[kind].length; i++)
        	{
        		imageBanks[kind][i] = SuslikCanvas.loadImage(sizes[i*2], sizes[i*2+1], 2);
        	}
        }

		//...и присовокупляем их к указателю
		images = imageBanks[kind];

        this.aiState = 0;
    }

    /////////////////////////////////////////////////
    public final boolean tick(int steps) {
        // Cleared first so the returned flag reflects only work done during this tick; state 6
        // matches no case, so a dead enemy returns false.
        changed = false;
        switch (this.aiState) {
            case 0:
                this.patrol(steps);
                break;
            case 1:
                this.chase(steps);
                break;
            case 2:
                this.fall(steps);
                break;
            case 3:
                this.strike(steps);
                break;
            case 4:
                this.takeHit(steps);
                break;
            case 5:
                this.recover(steps);
                break;
		}
        return this.changed;
    }
    /////////////////////////////////////////////////

    private void reset() {
        // Back to patrol with sprite state 0; the timers are left for the caller to set.
        this.aiState = 0;
        this.setState(0);
    }
    /////////////////////////////////////////////////

    private void patrol(int delta) {
        // Runs first so the enemy starts this tick outside any wall; for kinds 5 and 6 it may
        // already call turnAround at the level edges.
        snapToGround();
        advanceFrame(delta, true);
        // Zeroing the timer makes the subtraction below go negative, so kinds 5 and 6 switch to
        // chase on the first patrol tick with positive delta: 0 - 50 = -50 < 0.
        if (kind == 5 || kind == 6)
            delayTimer = 0;
        delayTimer -= delta;
        // After longDelay of patrolling the enemy starts moving in its current facing; attackTimer
        // is refilled so the coming chase lasts midDelay.
        if (delayTimer<0)
        {
            delayTimer = longDelay;
            attackTimer = midDelay;
            turnAround();
        }

        // The return skips both checks while paused.
        if (pauseTimer>0)
        {
            pauseTimer -= delta;
            return;
        }

        checkChase();
        checkAttack();
    }
    /////////////////////////////////////////////////

    private void checkChase()
    {
		// Distance below which a hero standing behind the enemy makes it turn: half the sum of
		// both base widths, e.g. (24 + 16) / 2 = 20, plus the enemy's own width for kind 4, giving
		// 44.
		int minDistance = (this.getBaseWidth()+Hero.instance.getBaseWidth())/2;
		if (kind == 4)
			minDistance += this.getBaseWidth();

        // Shift binds tighter than the comparison and looser than subtraction, so each test reads
        // as (difference >> 16) < range, in pixels.
        if (Math.abs(Hero.instance.posY - this.posY)>>16 < this.nearRange)
        {
            if (!this.flipped)
            {
                // Not flipped means facing right: a hero ahead within chaseRange starts a chase,
                // which keeps the current facing.
                if (this.posX<Hero.instance.posX && Hero.instance.posX - this.posX >>16<this.chaseRange)
                {
                    turnAround();
                }
                else
                if (kind!=8 && this.posX>Hero.instance.posX && this.posX - Hero.instance.posX >>16 <
                        minDistance)
                {
                    this.flipped = !this.flipped;
                }
            }
            else
            if (Hero.instance.posX < this.posX && this.posX - Hero.instance.posX >>16<this.chaseRange)
            {
                turnAround();
            }
            else
            if (kind!=8 && this.posX<Hero.instance.posX && Hero.instance.posX - this.posX >>16 <
                    minDistance)
            {
                this.flipped = !this.flipped;
            }
        }
    }
    /////////////////////////////////////////////////

    private void checkAttack() {
        // Kind 6 never starts an attack while the hero is moving.
        boolean shouldAttack = false;
        if (kind == 6 && Hero.instance.isMoving()) {
            return;
        }
        // hDiff is the horizontal trigger distance and vDiff the vertical band, both in pixels.
        int hDiff = this.jumpRange;
        int vDiff = this.jumpRangeShort;
        // Kinds 8, 2 and 3 double the vertical band when the hero is within 36 pixels
        // horizontally, e.g. 24 becomes 48.
        if ((kind == 8 || kind == 2 || kind == 3) && Math.abs(this.posX - Hero.instance.posX)>>16<36) {
            vDiff <<= 1;
        }
        // Kinds 4 and 2 halve the horizontal trigger against a moving hero, e.g. kind 4 goes from
        // 72 to 36.
        if (Hero.instance.isMoving()) {
            if (kind == 4 || kind ==
                    2) {
                hDiff >>= 1;
            }
        }
        if (Math.abs(Hero.instance.posY - this.posY)>>16<vDiff) {
            // The columns strictly between enemy and hero are scanned on the enemy's row; a tile
            // value of 0 in layer 2, which snapToGround also treats as solid, cancels the attack.
            int xCurrent = TileMap.colAt(this.posX>>16);
            int xDest = TileMap.colAt(Hero.instance.posX>>16);
            int ySlice = TileMap.rowAt(this.posY>>16);
            if (!this.flipped) {
                if (this.posX<Hero.instance.posX && Hero.instance.posX - this.posX >>16<hDiff) {
                    shouldAttack = true;
                    // When enemy and hero share a column or adjacent columns the loop does not run
                    // and nothing blocks.
                    for (int x = xCurrent + 1; x < xDest; x++) {
                        if (TileMap.tileAt(x, ySlice, 2) == 0) {
                            shouldAttack = false;
                        }
                    }
                }
                // Kinds 5 and 6 do not attack while their y is greater than the hero's.
                if ((kind == 5 || kind == 6) && this.posY>>16>Hero.instance.posY>>16) {
                    shouldAttack = false;
                }
            }
            else {
                if (Hero.instance.posX<this.posX && this.posX - Hero.instance.posX >>16<hDiff) {
                    shouldAttack = true;
                    for (int x = xCurrent - 1; x > xDest; x--) {
                        if (TileMap.tileAt(x, ySlice, 2) == 0) {
                            shouldAttack = false;
                        }
                    }
                }
                if ((kind == 5 || kind == 6) && this.posY>>16>Hero.instance.posY>>16) {
                    shouldAttack = false;
                }

            }
            // Per-kind start of the strike: kind 1 lunges with velocity, kinds 5 and 6 pause
            // first, kind 6 also remembers its height and drops with gravity 48, the rest stop.
            if (shouldAttack) {
                this.hitEdge = false;
                if (kind == 1) {
                    this.moveDir = (this.flipped ? -4 : 4);
                    this.velX = this.moveDir * 1000;
                }
                else
                    if (kind == 5 || kind == 6) {
                        this.pauseTimer = this.shortDelay;

                        if (kind == 6) {
                            homeY = this.posY;
                            gravity = 48;
                        }
                    }
                    else {
                        this.velX = 0;
                        this.moveDir = 0;
                    }
                // Kind 9 enters the strike only if the hero accepts triggerAction; otherwise it
                // returns with its motion already zeroed and stays in its current state.
                if (kind == 9) {
                    if (!Hero.instance.triggerAction(false, 9))
                        return;
                }
                // aiState 3 is handled by strike, which plays sprite state 2.
                this.aiState = 3;
                this.setState(2);

                // Kind 4 spawns a tile at 2/3 of its first image's height.
                if (kind==4)
					spawnTile(2*this.images[0].getHeight()/3);

                switch (kind) {
                    case 4:
                        SoundPlayer.play(6); //STRIKE!
                        break;
                    case 2:
                        SoundPlayer.play(8); //STRIKE!
                        break;
                }
            }
        }
    }
    /////////////////////////////////////////////////

    private void turnAround() {
        // Does not change facing: it accelerates in the current direction, moveDir ±4 with velX
        // ±4000, and move clamps velX to 3145 on its first call. Example with delta 50: posX grows
        // by 4000*50 + 4*2500/2 = 205000, then velX becomes 4200 and is clamped.
        this.hitEdge = false;
        this.moveDir = (this.flipped ? -4 : 4);
        this.velX = this.moveDir * 1000;
        this.aiState = 1;
        this.setState(1);
    }
    /////////////////////////////////////////////////

    private void chase(int delta) {
        // Kind 6 rises back (strike sets negative gravity) and is stopped exactly at homeY.
        if (kind==6 && this.posY < homeY) {
            gravity = 0;
            velY = 0;
            this.posY = homeY;
        }
        move(delta);
        // Kind 7 never moves (move returns at once); its chase lasts one play of the animation,
        // then it patrols with pause and delay doubled.
        if (kind == 7) {
            if (advanceFrame(delta, false)) {
                setState(0);
                this.aiState = 0;
                this.pauseTimer = 2 * this.shortDelay;
                this.delayTimer = 2 * this.shortDelay;
            }
        }
        else
            advanceFrame(delta, true);
        // Bumping a wall reverses facing first, so turnAround then accelerates the other way;
        // attackTimer is not refilled, so bouncing does not lengthen the chase.
        if (this.hitEdge) {
            this.flipped = !this.flipped;
            turnAround();
        }
        // When the chase time runs out the enemy returns to patrol with delayTimer refilled to
        // longDelay.
        attackTimer -= delta;
        if (attackTimer < 0) {
            delayTimer = longDelay;
            attackTimer = midDelay;
            reset();
        }
        // The same pause gate as in patrol.
        if (pauseTimer>0) {
            pauseTimer -= delta;
            return;
        }
        checkAttack();
    }
    /////////////////////////////////////////////////

    private void strike(int delta) {
        // Vertical band for landing the hit, doubled for kinds 8, 2 and 3 near the hero as in
        // checkAttack.
        int reach = this.attackReach;
        if ((kind == 8 || kind == 2 || kind == 3) && Math.abs(this.posX - Hero.instance.posX)>>16<36)
            reach *= 2;
        // Kind 9 neither moves nor hits here, since checkAttack already called triggerAction for
        // it; it only plays the animation.
        if (kind!=9)
        {
            // The right side is hero y minus half the hero image height in 16.16, e.g. height 32
            // gives 16 pixels; once kind 6 passes below it, its vertical motion stops.
            if (kind == 6 && this.posY > Hero.instance.posY - (Hero.instance.images[0].getHeight()/2<<16) ) {
                velY = 0;
                gravity = 0;
            }
            move(delta);
            // The !waiting test limits each strike to one triggerAction call; waiting stays set
            // even if the call returns false and is cleared only when the animation ends.
            if (Math.abs(Hero.instance.posY - this.posY)>>16<reach && !waiting)
            {
                if (!this.flipped)
                {
                    if (this.posX<Hero.instance.posX && Hero.instance.posX - this.posX >>16<this.attackRange)
                    {
                        waiting = true;
                    }
                }
                else
                if (Hero.instance.posX<this.posX && this.posX - Hero.instance.posX >>16<this.attackRange)
                {
                    waiting = true;
                }

                if (kind == 6 && Hero.instance.isMoving()) {
                    waiting = false;
                }

                // The first argument is false only for kind 5; a successful hit sets pauseTimer
                // (doubled for kind 8), which delays the next attack checks.
                if (waiting && Hero.instance.triggerAction(kind!=5, kind))
                {
                    if (kind == 8)
                        this.pauseTimer = 2 * this.shortDelay;
                    else
                        this.pauseTimer = this.shortDelay;
                }
            }
        }
        // When the strike animation reaches its end the enemy returns to patrol, with per-kind
        // follow-ups below.
        if (advanceFrameTo(delta, false, 0))
        {
        	if (kind == 7) {
                this.pauseTimer = 2 * this.shortDelay;
                this.delayTimer = 2 * this.shortDelay;
            }
            // Negative gravity makes kind 6 rise, and chase pins it at homeY.
            if (kind == 6) {
                velY = 0;
                // Negative gravity lifts kind 6 back up; chase stops it at homeY.
                gravity = -12;
            }
            setState(0);
            this.aiState = 0;
            if (kind == 1)
                this.pauseTimer = 2 * this.shortDelay;
            // Kind 9 jumps to the hero's x and goes straight to chase instead of patrol.
            if (kind == 9) {
                this.posX = Hero.instance.posX;
                this.pauseTimer = 2 * this.shortDelay;
                this.delayTimer = 2 * this.shortDelay;
                this.setState(1);
                this.aiState = 1;
            }
            waiting = false;
        }
    }
    /////////////////////////////////////////////////

    //движение с ускорением, затем проверка стен и пола
    private void move(int delta) {
        // Kind 7 never changes position.
        if (kind == 7) {
            return;
        }
        // With moveDir 0 velocity is constant; otherwise position follows v*t + a*t*t/2 and
        // velocity gains a*t, capped at ±3145, where acceleration stops.
        if (moveDir == 0) {
            posX += velX * delta;
        } else {
            posX += velX * delta + moveDir * delta * delta / 2;
            velX += moveDir * delta;
            if (moveDir >= 0 && velX > 3145) {
                velX = 3145;
                moveDir = 0;
            } else if (moveDir <= 0 && velX < -3145) {
                velX = -3145;
                moveDir = 0;
            }
        }
        // Horizontal correction happens before the vertical step, so a wall push uses the row the
        // enemy stood on.
        snapToGround();
        // Facing follows the sign of velocity; zero velocity, for example after a wall push, keeps
        // the old facing.
        if (velX > 0) {
            flipped = false;
        } else if (velX < 0) {
            flipped = true;
        }
        if (gravity == 0) {
            posY += velY * delta;
        } else {
            posY += velY * delta + gravity * delta * delta / 2;
            velY += gravity * delta;
        }
        // May switch the enemy to the fall state.
        checkGround();
    }
    /////////////////////////////////////////////////

    //выталкивает врага из стен; для типов 5 и 6 - разворот у краёв уровня
    private boolean snapToGround() {
        // Kinds other than 5 and 6 probe 12 pixels left and right of centre on the current row;
        // layer-2 tile values 0 and 4 count as solid.
        if (kind != 5 && kind != 6) {
            int left = TileMap.colAt((posX >> 16) - 12);
            int right = TileMap.colAt((posX >> 16) + 12);
            int row = TileMap.rowAt(posY >> 16);
            while (TileMap.tileAt(left, row, 2) == 0 || TileMap.tileAt(left, row, 2) == 4) {
                left++;
                // Addition binds before the shift, so x becomes (column start + 13) << 16; e.g. a
                // column starting at 48 puts the centre at pixel 61, 12 pixels clear of it.
                posX = TileMap.columnStart(left) + 1 + 12 << 16;
                moveDir = 0;
                velX = 0;
                hitEdge = true;
            }
            while (TileMap.tileAt(right, row, 2) == 0 || TileMap.tileAt(right, row, 2) == 4) {
                right--;
                posX = TileMap.columnStart(right + 1) - 1 - 12 << 16;
                moveDir = 0;
                velX = 0;
                hitEdge = true;
            }
            // Returns hitEdge, which this method sets but never clears, so it can be true from an
            // earlier push.
            return hitEdge;
        }
        // Kinds 5 and 6 ignore tiles and bounce between pixels 24 and 1512; turnAround also puts
        // them into chase from any state that calls move.
        if (posX >> 16 < 24) {
            flipped = false;
            turnAround();
            return false;
        }
        if (posX >> 16 > 1512) {
            flipped = true;
            turnAround();
            return false;
        }
        return false;
    }
    /////////////////////////////////////////////////

    //true - враг стоит на полу; иначе переходит в падение
    private boolean checkGround() {
        // Airborne when both probes see a negative tile on this row and either the next pixel row
        // is still this tile row or both probes see negative tiles one row down; the fall state
        // and gravity 24 are set only once.
        if (kind != 5 && kind != 6) {
            int left = TileMap.colAt((posX >> 16) - 12);
            int right = TileMap.colAt((posX >> 16) + 12);
            int row = TileMap.rowAt(posY >> 16);
            if (TileMap.tileAt(left, row, 2) < 0 && TileMap.tileAt(right, row, 2) < 0
                    && (TileMap.rowAt((posY >> 16) + 1) == row || TileMap.tileAt(left, row + 1, 2) < 0 && TileMap.tileAt(right, row + 1, 2) < 0)) {
                if (aiState != 2) {
                    aiState = 2;
                    gravity = 24;
                }
                return false;
            }
            // Climbs while either probe is on a 0 tile, then puts the enemy on the bottom pixel of
            // the first row free at both probes, i.e. standing on the solid tile below.
            for (; TileMap.tileAt(left, row, 2) == 0 || TileMap.tileAt(right, row, 2) == 0; row--) {}
            posY = TileMap.rowStart(row + 1) - 1 << 16;
            return true;
        }
        // Kinds 5 and 6 always count as grounded and never fall.
        return true;
    }
    /////////////////////////////////////////////////

    public final void hit(int type) {
        // Hits are accepted only in states 0 to 3, so hits during the hit reaction, recovery or
        // death are ignored; kind 7 is immune while patrolling.
        if (aiState <= 3) {
            if (kind == 7 && aiState == 0) {
                return;
            }
            // Only the type is recorded here; damage is applied by takeHit when the hit animation
            // ends.
            hitType = type;
            aiState = 4;
            setState(3);
        }
    }
    /////////////////////////////////////////////////

    private void fall(int delta) {
        advanceFrame(delta, false);
        move(delta);
        // On landing all motion is zeroed and the enemy patrols again.
        if (checkGround()) {
            setState(0);
            this.aiState = 0;
            moveDir = 0;
            gravity = 0;
            velX = 0;
            velY = 0;
        }
    }
    /////////////////////////////////////////////////

    private void takeHit(int elapsed) {
        if (this.advanceFrame(elapsed, false))
        {
            // The stage index is used one-based; e.g. hit type 0 on stage 2 subtracts
            // damage[0][1].
            this.health -= damage[this.hitType][GameScreen.stageIndex-1];
            if (this.health>0) //ещё жив - продолжаем
            {
                // flipped true means facing left: most kinds turn to face the hero, kind 5 turns
                // away from it, kinds 6 and 9 keep their facing.
                switch (this.kind) {
                    case 5:
                    	this.flipped = (Hero.instance.posX >= this.posX);
                        break;
                    case 6:
                    case 9:
                        break;
                    default:
                    	this.flipped = (Hero.instance.posX < this.posX);
                        break;
                }

                this.setState(0);
                this.aiState = 0;

                // Hit type 2 spawns a Tile with set 2; other types spawn an effect at mid-height,
                // except for kinds 5 and 6.
                if (this.hitType==2)
                	Tile.spawn(this.posX, this.posY, 2);
                else if (kind!=5 && kind != 6)
                	Effects.spawn(this.posX, this.posY + this.images[0].getHeight()/2, 200);
            }
            else //мы умерли.
            {
                this.health = 0;
                // Score is added as soon as health reaches zero, even if recover later revives the
                // enemy; e.g. enemyScore 100 on stage 3 adds 300.
                GameScreen.addScore(enemyScore[kind] * GameScreen.stageIndex);

                if (this.hitType != 2)
                {
                    Effects.spawn(this.posX, this.posY + this.images[0].getHeight()/2, 2000);
                    this.setState(5); //deth
                    this.aiState = 6; //умер - нах тикать
                    GameScreen.countKill(kind);
                }
                else
                {
                	// Hit type 2 leads to recover, where revivals decide between revival and
                	// death.
                	Tile.spawn(this.posX, this.posY, 2);
                	this.setState(4);
                	this.aiState = 5;
                }
            }
        }
    }
    /////////////////////////////////////////////////

    private void recover(int delta)
    {
        // Each completed recovery costs one revival: with revivals 1 the first recovery revives at
        // full health and the second kills.
        if (advanceFrame(delta, false)) {
            // At its initial 0, the first recovery ends in death.
            this.revivals--;
            if (this.revivals<0) { //восстановления кончились
                this.health = 0;
                setState(5); //deth
                this.aiState = 6; //умер - нах тикать
                GameScreen.countKill(kind);
                return;
            }
            this.health = enemyHealth[kind];
            setState(0);
            this.aiState = 0;

        }
    }
}
