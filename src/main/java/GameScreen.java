/*
 * Runs every in-game screen of a level as a static state machine: handleInput sends each tick to
 * the update method for the current state, and paint draws the matching scene. State 0 loads a
 * level one step per tick, 1 is play, 2 is the level result, 3 the game-over animation, 4 the
 * respawn wipe and 5 the ending. While messageText is set, a scrolling message box is drawn over
 * every state and takes all input, so the state updates pause. Score, kill count, floating score
 * effects, loaded images and animation timers are static fields shared by these methods.
 * startLevel must run first, since it resets them and puts the machine into state 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay screen. Manages all screen states (loading, playing,
 * game over, intro, transitions, messages, etc). Uses a state machine with
 * {@code state} and {@code substate} to control flow.
 */
public final class GameScreen implements EnemyConstants {

    /**
     * Screen size in pixels. TEXT_X and TEXT_Y are computed once at class initialisation as the
     * centre, 88 and 104, so later changes to the size do not move them.
     */
    static int SCREEN_WIDTH = 176;
    static int SCREEN_HEIGHT = 208;
    static int TEXT_X = SCREEN_WIDTH >> 1;
    static int TEXT_Y = SCREEN_HEIGHT >> 1;

    /**
     * Values match the switches in paint and handleInput: 0 loading, 1 play, 2 result, 3 game
     * over, 4 respawn, 5 ending.
     */
    public static int state = 0;            // current screen state
    public static int substate = 0;         // sub-state within the current state
    public static int levelIndex = 0;       // current level (0-based)
    /**
     * One-based, so it is read as killsTable[level][stageIndex - 1]. It also multiplies every
     * score award in spawnEffect.
     */
    public static int stageIndex = 1;       // current stage within level (1-3)
    public static int score = 0;
    /**
     * setScore keeps this text at least five digits long by padding it with leading zeros.
     */
    static TextLabel scoreLabel = new TextLabel("00000", 0);

    // Kills left to complete the level
    public static int killsLeft = 0;
    /**
     * Set by startLevel from targetTable and by countKill. The level reads as done only when this
     * is true and killsLeft is 0.
     */
    public static boolean goalReached = false;
    /**
     * Rebuilt by every countKill call. It is null after a final-level win, and then drawStatusBar
     * skips the counter.
     */
    public static TextLabel killsLabel;

    // [level][stage]
    static final int[][] killsTable = {
        {2, 4, 6}, {2, 5, 8}, {3, 6, 10}, {5, 8, 12}, {5, 8, 12},
        {5, 7, 9}, {5, 7, 9}, {6, 8, 11}, {5, 6, 8}, {10, 13, 16}
    };

    // [level][0] = enemy kind whose kill reaches the goal,
    // [level][1] = 0 if the goal is reached from the start
    static final int[][] targetTable = {
        {5, 0}, {7, 1}, {1, 1}, {6, 1}, {4, 1},
        {2, 1}, {9, 1}, {3, 1}, {8, 1}, {3, 0}
    };

    // --- Images ---
    private static Image backgroundImage = null;
    /**
     * footerImages is indexed by Hero.weapon and headerImages by the health gauge index 0 to 2.
     * tileImages[0] is a filled health segment and tileImages[1] an empty one.
     */
    private static Image[] footerImages = {null, null, null, null};
    private static Image[] headerImages = {null, null, null};
    private static Image[] tileImages = {null, null};
    private static Image numberFont = null;
    private static Image cloudImage = null;
    private static Image dustImage = null;
    private static Image sparkImage = null;
    private static Image starImage = null;
    private static Image smokeImage = null;
    private static Image flashImage = null;
    private static Image shadowImage = null;
    private static Image trailImage = null;
    private static Image markerImage = null;
    private static Image ropeImage = null;
    /**
     * A fixed pool of ten floating score effects, where a null image marks a free slot. effectX
     * and effectY hold screen positions in 16.16 fixed point, so a value shifted right by 16 is
     * the pixel.
     */
    private static Image[] effectImages = new Image[10];
    private static int[] effectX = new int[10];
    private static int[] effectY = new int[10];

    SuslikCanvas canvas;
    static TileMap tileMap;
    static Hero hero;
    static Enemy[] actors;
    static GameScreen instance;
    static Random random = new Random();

    static TextLabel caption = null;
    static TextLabel[] descriptionText = null;
    static TextLabel[] messageText = null;
    static int messageScroll = 0;
    static int messageLines = 0;

    /**
     * Running left offsets of each digit glyph in the numberFont strip. Digit d spans
     * digitWidths[d] up to digitWidths[d + 1], so digit 0 is 5 pixels wide and digit 1 is 3.
     */
    static final int[] digitWidths = {0, 5, 8, 13, 18, 24, 29, 34, 39, 44, 49};

    /**
     * Set for level 0 so that the first dismissal of the intro box shows a second message instead
     * of closing the box.
     */
    static boolean returnToMenu = false;
    /**
     * scrollX and laneX are pixel positions times 1000, used by the game-over animation.
     * wipeHeight is the height of each closing bar during wipes, and the game-over scene reuses it
     * as the y of its ground line.
     */
    static int scrollX;
    static int wipeHeight;
    /**
     * timer counts down milliseconds, and frame cycles 0 to 3 each time it drops below zero, for
     * the game-over walker animation.
     */
    static int timer = 0;
    private int frame = 0;
    static int[] laneX = {0, 0, 0, 0};
    static boolean trapScanned = false;
    /**
     * highlightTimer is the time in ms left for the marker drawn at trapCol, trapRow. hintCooldown
     * only counts down in updateGame and is set to 20000 after a trap hint.
     */
    static int highlightTimer = 0;
    static int hintCooldown = 0;
    static int trapCol = 0;
    static int trapRow = 0;
    static boolean pendingTrapHint = false;

    /**
     * Each construction replaces the static instance.
     */
    public GameScreen(SuslikCanvas canvas) {
        instance = this;
        this.canvas = canvas;
    }

    /**
     * Drops the sprite image banks from index 1 upward, leaving bank 0, and then the tile images.
     * Each entry is nulled before its bank. The HUD and effect images loaded in advanceLoad are
     * not touched, so they survive into the next level.
     */
    public static void clearResources() {
        if (Sprite.imageBanks != null) {
            for (int i = 1; i < Sprite.imageBanks.length; i++) {
                if (Sprite.imageBanks[i] != null) {
                    for (int j = 0; j < Sprite.imageBanks[i].length; j++)
                        Sprite.imageBanks[i][j] = null;
                    Sprite.imageBanks[i] = null;
                }
            }
        }
        TileMap.releaseImages();
    }

    /**
     * The message box is painted after the state's scene so it sits on top of it.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: drawTitle(g); break;
            case 1: drawGame(g); break;
            case 2: drawScreenText(g); break;
            case 3: drawGameOver(g); break;
            case 4: drawRespawn(g); break;
            case 5: drawEnding(g); break;
        }
        if (messageText != null)
            drawMessageBox(g);
    }

    /**
     * Draws the HUD: health gauge (top), ammo counter (bottom-left),
     * and score (top-right). Also draws the kill counter.
     */
    private void drawStatusBar(Graphics g) {
        // Health gauge icon
        int gaugeIdx = 0;
        // Picks the gauge icon by thirds of energyMax[0]. With a maximum of 12, energy 3 is below
        // 4 and gives icon 2, energy 6 is below 8 and gives icon 1, and energy 8 or more gives
        // icon 0.
        if (Hero.energy < energyMax[0] / 3) gaugeIdx = 2;
        else if (Hero.energy < 2 * energyMax[0] / 3) gaugeIdx = 1;
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(headerImages[gaugeIdx], 12, 14, Graphics.HCENTER | Graphics.VCENTER);
        drawNumber(g, 30, 19, Hero.lives);

        // Draw health bar segments
        int barX = 28;
        int seg = 0;
        // Each segment stands for two energy points, and segment seg is lit when 2 * seg < energy.
        // With energy 5, segments 0, 1 and 2 are lit. The step of width - 1 overlaps neighbouring
        // segments by one pixel.
        for (seg = 0; seg < energyMax[0] >> 1; seg++) {
            if ((seg << 1) < Hero.energy)
                g.drawImage(tileImages[0], barX, 5, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(tileImages[1], barX, 5, Graphics.TOP | Graphics.LEFT);
            barX += (tileImages[0].getWidth() - 1);
        }

        // Ammo counter at bottom
        int commandH = (SuslikCanvas.leftLabel != null) ? TextLabel.lineHeight(1) : 0;
        // The same background strip is reused for the footer, raised by one text line when a left
        // soft key label takes the bottom row.
        g.drawImage(backgroundImage, 0, SCREEN_HEIGHT - backgroundImage.getHeight() - commandH,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(footerImages[Hero.weapon], 12, 194 - commandH,
                Graphics.HCENTER | Graphics.VCENTER);
        drawNumber(g, 30, SCREEN_HEIGHT - backgroundImage.getHeight() + 19 - commandH,
                Hero.ammo[Hero.weapon]);

        // Score in top-right
        scoreLabel.draw(g, 174, 5 + tileImages[0].getHeight() + 2,
                Graphics.TOP | Graphics.RIGHT);

        // Kill counter at bottom
        int msgH = (SuslikCanvas.rightLabel != null) ? TextLabel.lineHeight(1) : 0;
        // Right-aligned at the bottom, raised by one text line when a right soft key label is
        // shown.
        if (killsLabel != null)
            killsLabel.draw(g, 174, SCREEN_HEIGHT - msgH,
                    Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws value centred on (x, y) by cutting each digit's glyph out of the numberFont strip with
     * a clip rectangle.
     */
    private static void drawNumber(Graphics g, int x, int y, int value) {
        String str = "" + value;
        int h = numberFont.getHeight();
        // Starting at -1 leaves out the gap after the last glyph. For "12" the width is -1 + (3 +
        // 1) + (5 + 1) = 9, so drawing starts at x - 4.
        int totalWidth = -1;
        for (int k = 0; k < str.length(); k++) {
            int d = str.charAt(k) - 48;
            totalWidth += 1 + digitWidths[d + 1] - digitWidths[d];
        }
        int cx = x - (totalWidth >> 1);
        int cy = y - (h >> 1);
        for (int k = 0; k < str.length(); k++) {
            int d = str.charAt(k) - 48;
            int w = digitWidths[d + 1] - digitWidths[d];
            g.setClip(cx, cy, w, h);
            // Shifting the strip left by the glyph's offset puts that glyph inside the clip
            // rectangle.
            g.drawImage(numberFont, cx - digitWidths[d], cy, Graphics.TOP | Graphics.LEFT);
            cx += w + 1;
        }
        // Restores the full-screen clip that other drawing code expects.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Main input handler. If a message box is open, it handles scrolling
     * and dismissal. Otherwise delegates to the current state's update method.
     */
    public final void handleInput(int dt, int keysPressed, int keysJustPressed, int keysReleased) {
        // Message box is open -- only handle scrolling, fire, and continue
        if (messageText != null) {
            // Only just-pressed keys scroll the box. A key in mask 0x1090 dismisses it.
            scrollMessages(messageText, keysJustPressed);
            if ((keysJustPressed & 0x1090) != 0) {
                // The level 0 intro needs two dismissals. The first shows texts 95 and 79 together
                // and clears the flag, so the next press closes the box.
                if (returnToMenu) {
                    showMessage(Messages.texts[95] + Messages.texts[79], Messages.texts[57]);
                    SuslikCanvas.repaintNeeded = true;
                    returnToMenu = false;
                    return;
                }
                clearMessages();
                SuslikCanvas.setSoftKeys(null, Messages.texts[52]);
                SuslikCanvas.repaintNeeded = true;
            }
            // Returning here keeps the state update from running while a box is open, which pauses
            // play.
            return;
        }

        switch (state) {
            case 0: advanceLoad(); break;
            case 1: updateGame(dt, keysPressed, keysJustPressed, keysReleased); break;
            case 2: updateResult(dt, keysJustPressed); break;
            case 3: updateGameOver(dt, keysJustPressed); break;
            case 4: updateRespawn(dt); break;
            case 5: updateCredits(dt, keysJustPressed); break;
        }
    }

    /**
     * Arguments are stage then level. Score and effect slots are reset, and state 0 makes the next
     * ticks run advanceLoad from its first step.
     */
    public final void startLevel(int stage, int level) {
        setScore(0);
        for (int i = 0; i < effectImages.length; i++)
            effectImages[i] = null;
        stageIndex = stage;
        levelIndex = level;
        state = 0;
        substate = 0;
        // A large negative value keeps the highlight and the pendingTrapHint wait inactive.
        // updateTimer only counts down while the timer is positive.
        highlightTimer = -20000;
        trapScanned = false;
        pendingTrapHint = false;
        clearMessages();
        caption = null;
        // A level whose second targetTable entry is 0 starts with its goal already met, so
        // countKill can only count kills down.
        if (targetTable[level][1] == 0)
            goalReached = true;
        else
            goalReached = false;
    }

    /**
     * Goes to state 2 at substate 0, so the next tick runs the death-or-win check in updateResult.
     */
    public static void openMenu() {
        state = 2;
        substate = 0;
    }

    /**
     * A null messageText is the signal that paint and handleInput use to know no box is open.
     */
    private static void clearMessages() {
        if (messageText != null) {
            for (int i = 0; i < messageText.length; i++)
                messageText[i] = null;
            messageText = null;
        }
    }

    /**
     * Wraps text to screen width in font 1, with one label per line, and starts at the top.
     * Setting messageLines to 0 makes drawMessageList measure the page size on the next draw. The
     * left soft key becomes continueLabel and the right one is cleared.
     */
    public static void showMessage(String text, String continueLabel) {
        clearMessages();
        String lines[] = SuslikCanvas.wrapText(text, SCREEN_WIDTH, 1);
        messageText = new TextLabel[lines.length];
        for (int i = 0; i < lines.length; i++) {
            messageText[i] = new TextLabel(lines[i], 1);
        }
        messageScroll = 0;
        messageLines = 0;
        SuslikCanvas.setSoftKeys(continueLabel, null);
    }

    /**
     * MIDP drawRect covers w + 1 by h + 1 pixels, so the white outline encloses the filled area.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x0F3A19);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws the message box overlay. The box is drawn in the upper portion
     * of the screen with scrollable text lines.
     */
    private static void drawMessageBox(Graphics g) {
        // The box is five font-1 lines tall and starts at 208 / 6 = 34. Running from x = -2 to 178
        // pushes both side edges of the outline off the 176-pixel screen.
        int boxH = TextLabel.lineHeight(1) * 5;
        int boxY = SCREEN_HEIGHT / 6;
        drawPanel(g, -2, boxY, 180, boxH);
        drawMessageList(g, 88, boxY, boxY + boxH,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws one page of message lines from messageScroll, then the scroll arrows. The page size is
     * computed once per message as box height / line height.
     */
    private static void drawMessageList(Graphics g, int x, int top, int bottom, int anchor) {
        if (messageText == null || messageText[0] == null) return;
        int lineH = messageText[0].getHeight();
        if (messageLines == 0)
            messageLines = (bottom - top) / lineH;
        // Any leftover pixels go above the lines, so the page sits at the bottom of the box.
        int y = top + (bottom - top - lineH * messageLines);
        // A short message is centred vertically. Two lines on a five-line page move down by 3 *
        // lineH / 2.
        if (messageText.length < messageLines)
            y += (messageLines - messageText.length) * lineH / 2;
        int index = messageScroll;
        int shown = 0;
        while (index < messageText.length && shown < messageLines) {
            if (messageText[index] != null)
                messageText[index].draw(g, x, y,
                        Graphics.TOP | ((Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) & anchor));
            y += lineH;
            index++;
            shown++;
        }
        // Scroll arrows
        int arrowH = SuslikCanvas.scrollArrow.getHeight();
        int arrowDown = bottom + 2;
        int arrowUp = top - arrowH;
        // The down arrow only shows on the first page when more lines follow. The image is drawn
        // arrowH pixels left of the centred clip square, so the strip's second cell is visible.
        if (messageScroll + messageLines < messageText.length && messageScroll == 0) {
            g.setClip(SCREEN_WIDTH - arrowH >> 1, arrowDown, arrowH, arrowH);
            g.drawImage(SuslikCanvas.scrollArrow, SCREEN_WIDTH - 3 * arrowH >> 1,
                    arrowDown, Graphics.TOP | Graphics.LEFT);
        }
        // The up arrow shows whenever the view is scrolled, using the strip's first cell.
        if (messageScroll > 0) {
            g.setClip(SCREEN_WIDTH - arrowH >> 1, arrowUp, arrowH, arrowH);
            g.drawImage(SuslikCanvas.scrollArrow, SCREEN_WIDTH - arrowH >> 1, arrowUp,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Scrolls by whole pages. The upper bound keeps a page inside the message, and the lower bound
     * clamps at 0.
     */
    private static void scrollMessages(TextLabel[] lines, int keysPressed) {
        if (lines == null) return;
        // A message that fits on one page never scrolls.
        if (messageScroll == 0 && messageScroll + messageLines >= lines.length) return;
        if ((keysPressed & 0x201) != 0) {
            messageScroll -= messageLines;
            if (messageScroll < 0) messageScroll = 0;
            SuslikCanvas.repaintNeeded = true;
        } else if ((keysPressed & 0x8002) != 0
                && messageScroll + messageLines < lines.length) {
            messageScroll += messageLines;
            SuslikCanvas.repaintNeeded = true;
        }
    }

    /**
     * Level loading state machine. Each substate loads, initializes, or
     * transitions to the next phase.
     */
    private static void advanceLoad() {
        // Each call runs one loading step, then increments substate and asks for a repaint. This
        // lets the caption from step 0 appear before the slow steps run. Step 2 has no case and
        // only passes a tick.
        switch (substate) {
            case 0:
                // Show loading caption
                caption = new TextLabel(Messages.texts[74], 0);
                break;

            case 1:
                // Create the level, then take its hero and enemies
                tileMap = new TileMap(levelIndex);
                hero = tileMap.createHero();
                // The enemy count comes from the kills table minus one. For level 0, stage 1 this
                // gives 2 - 1 = 1.
                actors = tileMap.loadEnemies(killsTable[levelIndex][stageIndex - 1] - 1);
                break;

            case 3:
                // Load all shared UI / effect images. Common across levels.
                if (backgroundImage == null)
                    backgroundImage = SuslikCanvas.loadImage(23130, 346, 1);
                if (footerImages[0] == null)
                    footerImages[0] = SuslikCanvas.loadImage(23476, 320, 1);
                if (footerImages[1] == null)
                    footerImages[1] = SuslikCanvas.loadImage(23796, 226, 1);
                if (footerImages[2] == null)
                    footerImages[2] = SuslikCanvas.loadImage(24022, 228, 1);
                if (footerImages[3] == null)
                    footerImages[3] = SuslikCanvas.loadImage(24250, 323, 1);
                if (headerImages[0] == null)
                    headerImages[0] = SuslikCanvas.loadImage(24573, 340, 1);
                if (headerImages[1] == null)
                    headerImages[1] = SuslikCanvas.loadImage(24913, 351, 1);
                if (headerImages[2] == null)
                    headerImages[2] = SuslikCanvas.loadImage(25264, 349, 1);
                if (tileImages[0] == null)
                    tileImages[0] = SuslikCanvas.loadImage(25613, 131, 1);
                if (tileImages[1] == null)
                    tileImages[1] = SuslikCanvas.loadImage(25744, 131, 1);
                if (numberFont == null)
                    numberFont = SuslikCanvas.loadImage(25875, 168, 1);
                if (cloudImage == null)
                    cloudImage = SuslikCanvas.loadImage(21575, 245, 1);
                if (dustImage == null)
                    dustImage = SuslikCanvas.loadImage(21820, 170, 1);
                if (sparkImage == null)
                    sparkImage = SuslikCanvas.loadImage(21990, 149, 1);
                if (starImage == null)
                    starImage = SuslikCanvas.loadImage(22355, 269, 1);
                if (smokeImage == null)
                    smokeImage = SuslikCanvas.loadImage(22139, 216, 1);
                if (flashImage == null)
                    flashImage = SuslikCanvas.loadImage(22624, 156, 1);
                if (shadowImage == null)
                    shadowImage = SuslikCanvas.loadImage(22943, 187, 1);
                break;

            // Ends loading without incrementing substate. Play starts at state 1, substate 0, with
            // the level's intro message (texts[85 + levelIndex]) already open.
            case 4:
                // Show level intro text, set up camera and kill counter
                tileMap.updateCamera();
                substate = 0;
                state = 1;
                caption = null;
                if (levelIndex == 0)
                    returnToMenu = true;
                showMessage(Messages.texts[85 + levelIndex], Messages.texts[57]);
                SuslikCanvas.repaintNeeded = true;
                // This is one more than the table's kill count, because the countKill(-1) call
                // below spends one kill while building the label.
                killsLeft = killsTable[levelIndex][stageIndex - 1] + 1;
                // Level 0, stage 1: killsLeft becomes 3, then countKill(-1) lowers it to 2. The
                // goal is already reached for this level, so the label reads "2".
                countKill(-1);
                return;
        }
        substate++;
        SuslikCanvas.repaintNeeded = true;
    }

    /**
     * Only clears the background and shows the loading caption.
     */
    private static void drawTitle(Graphics g) {
        SuslikCanvas.clearBackground(g);
        if (caption != null)
            caption.draw(g, TEXT_X, TEXT_Y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Result screen after level completion or death.
     * Substates: 0=init (check death vs win), 1=normal win, 2=final win.
     */
    private void updateResult(int dt, int keysPressed) {
        // Score effects keep floating while the result text is shown.
        updateEffects(dt);
        switch (substate) {
            // Runs once per result. A death jumps to state 3. A win keeps the best score per
            // level, and it saves parameters in both cases before returning.
            case 0:
                String[] descLines = null;
                // On death, the images for the game-over scene are loaded and control passes
                // straight to state 3. No result text is built.
                if (hero.isDead()) {
                    // Death: load scene images
                    if (trailImage == null)
                        trailImage = SuslikCanvas.loadImage(10757, 854, 1);
                    if (markerImage == null)
                        markerImage = SuslikCanvas.loadImage(10375, 382, 1);
                    if (ropeImage == null)
                        ropeImage = SuslikCanvas.loadImage(22780, 163, 1);
                    if (cloudImage == null)
                        cloudImage = SuslikCanvas.loadImage(21575, 245, 1);
                    state = 3;
                    substate = 0;
                } else {
                    SoundPlayer.play(1);
                    if (score > SuslikCanvas.levelScores[levelIndex])
                        SuslikCanvas.levelScores[levelIndex] = score;
                    // Only a win on the last level (index 9), while it is the highest unlocked,
                    // leads to the ending. Any other win unlocks the next level when this was the
                    // highest unlocked.
                    if (levelIndex == 9 && levelIndex == SuslikCanvas.maxUnlockedLevel) {
                        descLines = SuslikCanvas.wrapText(Messages.texts[42], SCREEN_WIDTH, 0);
                        SuslikCanvas.setSoftKeys(Messages.texts[54], null);
                        substate = 2;
                        killsLabel = null;
                    } else {
                        if (levelIndex < 9 && levelIndex == SuslikCanvas.maxUnlockedLevel)
                            SuslikCanvas.maxUnlockedLevel++;
                        descLines = SuslikCanvas.wrapText(Messages.texts[41], SCREEN_WIDTH, 0);
                        SuslikCanvas.setSoftKeys(Messages.texts[57], Messages.texts[45]);
                        substate = 1;
                    }
                    descriptionText = new TextLabel[descLines.length];
                    for (int i = 0; i < descriptionText.length; i++)
                        descriptionText[i] = new TextLabel(descLines[i], 0);
                }
                SuslikCanvas.saveParams();
                SuslikCanvas.repaintNeeded = true;
                return;

            // A key in mask 0x1090 starts the next level at the same stage, and startLevel moves
            // the machine to state 0. Mask 0x20 frees the sprite banks and switches the canvas to
            // screen 2.
            case 1:
                if ((keysPressed & 0x1090) != 0) {
                    // Advance to next level
                    levelIndex++;
                    startLevel(stageIndex, levelIndex);
                    SuslikCanvas.setSoftKeys(null, null);
                    descriptionText = null;
                }
                if ((keysPressed & 0x20) != 0) {
                    // Open menu from result screen
                    descriptionText = null;
                    clearResources();
                    SuslikCanvas.changeScreen(2, null, null);
                    return;
                }
                break;

            // A key in mask 0x1090 starts the ending in state 5.
            case 2:
                if ((keysPressed & 0x1090) != 0) {
                    // Proceed to final credits
                    state = 5;
                    substate = 0;
                    descriptionText = null;
                    return;
                }
                break;

            case 3:
                if ((keysPressed & 0x1090) != 0) {
                    // To the game-over scene
                    descriptionText = null;
                    state = 3;
                    substate = 0;
                }
                break;
        }
    }

    /**
     * Draws the frozen game scene, then centres the result lines around TEXT_Y: n lines of height
     * h start at 104 - n * h / 2.
     */
    private void drawScreenText(Graphics g) {
        drawGame(g);
        if (descriptionText != null && descriptionText[0] != null) {
            int y = TEXT_Y - descriptionText.length * descriptionText[0].getHeight() / 2;
            for (int i = 0; i < descriptionText.length; i++) {
                descriptionText[i].draw(g, TEXT_X, y, Graphics.HCENTER | Graphics.TOP);
                y += descriptionText[i].getHeight();
            }
        }
    }

    /**
     * Step 0 resets the bars and clears the soft keys. Step 1 grows them until they reach half the
     * screen, then centres the map on the hero's 16.16 position and goes back to play.
     */
    private void updateRespawn(int dt) {
        switch (substate) {
            case 0:
                wipeHeight = 0;
                substate++;
                SuslikCanvas.setSoftKeys(null, null);
                return;
            case 1:
                if (wipeHeight < (SCREEN_HEIGHT >> 1))
                    wipeHeight += dt * SCREEN_HEIGHT / 3000;
                else {
                    TileMap.centerOn(hero.posX >> 16, hero.posY >> 16);
                    SuslikCanvas.setSoftKeys(null, Messages.texts[52]);
                    state = 1;
                    substate = 0;
                }
                SuslikCanvas.repaintNeeded = true;
                break;
        }
    }

    /**
     * Two black bars closing from the top and bottom edges, only during step 1.
     */
    private static void drawRespawn(Graphics g) {
        switch (substate) {
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, wipeHeight);
                g.fillRect(0, SCREEN_HEIGHT - wipeHeight, SCREEN_WIDTH, wipeHeight);
                break;
        }
    }

    /**
     * Game-over sequence: 0 sets up, 1 closes black bars, 2 draws the ground line while clouds
     * slide in, 3 walks the figure to mid-screen, and 4 loops the scene until a key restarts the
     * level or leaves for screen 2.
     */
    private void updateGameOver(int dt, int keysPressed) {
        switch (substate) {
            case 0:
                SuslikCanvas.setSoftKeys(null, null);
                wipeHeight = 0;
                substate++;
                SuslikCanvas.repaintNeeded = true;
                caption = new TextLabel(Messages.texts[43], 0);
                SoundPlayer.play(2);
                return;
            case 1:
                if (2 * wipeHeight < SCREEN_HEIGHT) {
                    wipeHeight += dt * SCREEN_HEIGHT / 3000;
                    SuslikCanvas.repaintNeeded = true;
                    return;
                } else {
                    // The ground line sits at 3/4 of the height, which is 156. Each cloud starts
                    // one screen width left of its final spot: lane 2 at 1000 * (-176 + 88), or
                    // -88 pixels.
                    wipeHeight = 3 * SCREEN_HEIGHT / 4;
                    scrollX = 0;
                    laneX[0] = 1000 * (-SCREEN_WIDTH + SCREEN_WIDTH / 20);
                    laneX[1] = 1000 * (-SCREEN_WIDTH + SCREEN_WIDTH / 5);
                    laneX[2] = 1000 * (-SCREEN_WIDTH + SCREEN_WIDTH / 2);
                    laneX[3] = 1000 * (-SCREEN_WIDTH + 4 * SCREEN_WIDTH / 5);
                    SuslikCanvas.repaintNeeded = true;
                    substate++;
                }
                return;
            case 2:
                if (scrollX < 1000 * SCREEN_WIDTH) {
                    // The line crosses the full width in about 1500 ms. The clouds move by the
                    // same step, so each ends near its spot: 8, 35, 88 and 140 pixels.
                    int step = 1000 * dt * SCREEN_WIDTH / 1500;
                    scrollX += step;
                    for (int i = 0; i <= laneX.length - 1; i++)
                        laneX[i] += step;
                    SuslikCanvas.repaintNeeded = true;
                    return;
                } else {
                    frame = 0;
                    timer = 200;
                    // The walker starts off the left edge by 24 + xOffsets[0] pixels.
                    scrollX = -1000 * (24 + xOffsets[0]);
                    SuslikCanvas.repaintNeeded = true;
                    substate++;
                }
                return;
            case 3:
                // 24000 * dt / 1000 in thousandths of a pixel is 24 pixels per second. Walking
                // stops once scrollX reaches half the screen width, 88 pixels.
                int step1 = 24000 * dt / 1000;
                if (2 * scrollX < 1000 * SCREEN_WIDTH) {
                    scrollX += step1;
                    if (timer < 0) {
                        frame = (frame + 1) % 4;
                        timer = 200;
                    }
                    timer -= dt;
                } else {
                    SuslikCanvas.setSoftKeys(Messages.texts[55], Messages.texts[45]);
                    substate++;
                }
                SuslikCanvas.repaintNeeded = true;
                return;
            case 4:
                int step2 = 24000 * dt / 1000;
                for (int i = 0; i <= laneX.length - 1; i++) {
                    laneX[i] -= step2;
                    // A cloud fully off the left edge jumps right by the screen width plus its own
                    // width, which brings it back in from the right.
                    if (laneX[i] < -1000 * cloudImage.getWidth())
                        laneX[i] += 1000 * (SCREEN_WIDTH + cloudImage.getWidth());
                }
                if (timer < 0) {
                    frame = (frame + 1) % 4;
                    timer = 200;
                }
                timer -= dt;
                SuslikCanvas.repaintNeeded = true;
                if ((keysPressed & 0x20) != 0) {
                    substate = 0;
                    caption = null;
                    clearResources();
                    SuslikCanvas.changeScreen(2, null, null);
                    // Only the three images loaded for the death scene are dropped, so they load
                    // again on the next death. The shared cloud image is kept.
                    releaseEffectImages();
                }
                if ((keysPressed & 0x1090) != 0) {
                    caption = null;
                    startLevel(stageIndex, levelIndex);
                    SuslikCanvas.setSoftKeys(null, null);
                    releaseEffectImages();
                }
                break;
        }
    }

    private static void releaseEffectImages() {
        trailImage = null;
        markerImage = null;
        ropeImage = null;
    }

    /**
     * Step 1 draws the closing bars. Step 2 draws the clouds resting on the growing green line.
     * Steps 3 and 4 add the caption and the walker, built from sprite-strip cells.
     */
    private void drawGameOver(Graphics g) {
        switch (substate) {
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, wipeHeight);
                g.fillRect(0, SCREEN_HEIGHT - wipeHeight, SCREEN_WIDTH, wipeHeight);
                return;
            case 2:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                for (int i = 0; i <= laneX.length - 1; i++)
                    g.drawImage(cloudImage, laneX[i] / 1000, wipeHeight + 1,
                            Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0x00AA00);
                g.drawLine(0, wipeHeight, scrollX / 1000, wipeHeight);
                return;
            case 3:
            case 4:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                caption.draw(g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 6,
                        Graphics.HCENTER | Graphics.BOTTOM);
                for (int i = 0; i <= laneX.length - 1; i++)
                    g.drawImage(cloudImage, laneX[i] / 1000, wipeHeight + 1,
                            Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0x00AA00);
                g.drawLine(0, wipeHeight, SCREEN_WIDTH, wipeHeight);
                // The marker bobs by bobOffsets[frame % 2] and trails the walker's x by 24 pixels.
                g.drawImage(markerImage, scrollX / 1000 - 24,
                        wipeHeight - bobOffsets[frame % 2], Graphics.BOTTOM | Graphics.LEFT);
                // ropeFrames picks a cell for the frame. The cell runs from ropeStarts[c] to
                // ropeStarts[c + 1], and ropeOffsets[c] shifts it, so the clip shows just that
                // cell at the walker.
                int ropeDestX = scrollX / 1000 - ropeOffsets[ropeFrames[frame]]
                        - ropeStarts[ropeFrames[frame]];
                int ropeClipW = ropeStarts[ropeFrames[frame] + 1] - ropeStarts[ropeFrames[frame]];
                g.setClip(scrollX / 1000 - ropeOffsets[ropeFrames[frame]], 0, ropeClipW, SCREEN_HEIGHT);
                g.drawImage(ropeImage, ropeDestX, wipeHeight - bobOffsets[frame % 2] - 19,
                        Graphics.BOTTOM | Graphics.LEFT);
                // The trail strip is drawn twice, 16 pixels left and right of the walker, using
                // cells chosen by leftFrames and rightFrames. clipRect keeps each cell clip inside
                // the screen.
                int trailLeftX = scrollX / 1000 - 16 - xOffsets[leftFrames[frame]]
                        - frameStarts[leftFrames[frame]];
                int trailClipW = frameStarts[leftFrames[frame] + 1] - frameStarts[leftFrames[frame]];
                g.setClip(scrollX / 1000 - 16 - xOffsets[leftFrames[frame]], 0, trailClipW, SCREEN_HEIGHT);
                g.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(trailImage, trailLeftX, wipeHeight, Graphics.BOTTOM | Graphics.LEFT);
                int trailRightX = scrollX / 1000 - 16 - xOffsets[rightFrames[frame]]
                        - frameStarts[rightFrames[frame]];
                int trailRightW = frameStarts[rightFrames[frame] + 1] - frameStarts[rightFrames[frame]];
                g.setClip(scrollX / 1000 + 16 - xOffsets[rightFrames[frame]], 0, trailRightW, SCREEN_HEIGHT);
                g.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(trailImage, trailRightX + 32, wipeHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    /**
     * Ending sequence: step 0 sets the hero pose at screen centre x and 2/3 height in 16.16, wraps
     * the credits to 140 pixels and loads the side images if absent. Step 1 closes bars, and step
     * 2 animates the hero until a key in mask 0x20 leaves for screen 2.
     */
    private void updateCredits(int dt, int keysPressed) {
        switch (substate) {
            case 0:
                TileMap.cameraX = 0;
                TileMap.cameraY = 0;
                Hero.instance.posX = (SCREEN_WIDTH >> 1) << 16;
                Hero.instance.posY = (2 * SCREEN_HEIGHT / 3) << 16;
                Hero.instance.flipped = false;
                Hero.instance.phase = 1;
                Hero.instance.setState(2);
                Hero.instance.timer = 60;
                substate++;
                SuslikCanvas.setSoftKeys(null, null);
                SuslikCanvas.repaintNeeded = true;
                String[] creditsLines = SuslikCanvas.wrapText(Messages.texts[44], 140, 0);
                descriptionText = new TextLabel[creditsLines.length];
                for (int i = 0; i < descriptionText.length; i++)
                    descriptionText[i] = new TextLabel(creditsLines[i], 0);
                wipeHeight = 0;
                if (SuslikCanvas.leftSideImage == null)
                    SuslikCanvas.leftSideImage = SuslikCanvas.loadImage(26990, 460, 1);
                if (SuslikCanvas.bottomLeftImage == null)
                    SuslikCanvas.bottomLeftImage = SuslikCanvas.loadImage(26043, 602, 1);
                if (SuslikCanvas.bottomRightImage == null)
                    SuslikCanvas.bottomRightImage = SuslikCanvas.loadImage(26645, 345, 1);
                return;
            case 1:
                if (2 * wipeHeight < SCREEN_HEIGHT) {
                    wipeHeight += dt * SCREEN_HEIGHT / 3000;
                    SuslikCanvas.repaintNeeded = true;
                    return;
                } else {
                    substate++;
                    SuslikCanvas.setSoftKeys(null, Messages.texts[45]);
                }
                return;
            case 2:
                Hero.instance.advanceFrame(dt, true);
                SuslikCanvas.repaintNeeded = true;
                if ((keysPressed & 0x20) != 0) {
                    clearResources();
                    SuslikCanvas.changeScreen(2, null, null);
                    descriptionText = null;
                }
                break;
        }
    }

    /**
     * The bars use the panel's dark green. Credits start at TEXT_Y / 4 = 26, and the hero is
     * painted last, over the text.
     */
    private void drawEnding(Graphics g) {
        switch (substate) {
            case 1:
                g.setColor(0x0F3A19);
                g.fillRect(0, 0, SCREEN_WIDTH, wipeHeight);
                g.fillRect(0, SCREEN_HEIGHT - wipeHeight, SCREEN_WIDTH, wipeHeight);
                return;
            case 2:
                canvas.paintSideImages(g);
                if (descriptionText != null && descriptionText[0] != null) {
                    int y = TEXT_Y >> 2;
                    for (int i = 0; i < descriptionText.length; i++) {
                        descriptionText[i].draw(g, TEXT_X, y, Graphics.HCENTER | Graphics.TOP);
                        y += descriptionText[i].getHeight();
                    }
                }
                Hero.instance.paint(g);
                break;
        }
    }

    /**
     * Main game update. Updates enemies, hero, tile map scrolling, effects,
     * and the highlight timer.
     */
    private void updateGame(int dt, int keysPressed, int keysJustPressed, int keysReleased) {
        // On death the state changes to 2, leaving substate as it is (0 during play), so
        // updateResult's first step sends a death to the game-over scene.
        if (hero.isDead()) {
            state = 2;
            return;
        }
        if (hintCooldown > 0)
            hintCooldown -= dt;
        int i = 0;
        // Enemies tick before the hero updates, and the camera follows only after the hero has
        // moved.
        while (i < actors.length) {
            actors[i].tick(dt);
            i++;
        }
        if (hero.update(dt, keysPressed, keysJustPressed, keysReleased))
            SuslikCanvas.repaintNeeded = true;
        tileMap.updateCamera();
        Tile.updateAll(dt);
        Effects.update(dt);
        updateEffects(dt);
        updateTimer(dt);
        // A key in mask 0x20 closes any box and hands control to the canvas's pushReturnState.
        if ((keysJustPressed & 0x20) != 0) {
            clearMessages();
            canvas.pushReturnState();
        }
    }

    /**
     * Drawn back to front: map layers, trap marker, enemies, hero, score effects, tiles, Effects,
     * and the HUD last so it stays on top.
     */
    private void drawGame(Graphics g) {
        TileMap.drawBackground(g);
        TileMap.drawForeground(g);
        drawHighlight(g);
        for (int i = 0; i < actors.length; i++)
            actors[i].paint(g);
        hero.paint(g);
        drawEffects(g);
        Tile.drawAll(g);
        Effects.draw(g);
        drawStatusBar(g);
    }

    private void updateTimer(int dt) {
        if (highlightTimer > 0)
            highlightTimer -= dt;
        // After pendingTrapHint is set, the message waits until the highlight timer runs out. It
        // then shows the level's trap text, and a 20000 ms cooldown starts.
        if (pendingTrapHint) {
            // While the hint waits, a repaint is requested every tick so the highlight keeps
            // drawing.
            if (highlightTimer > 0) {
                SuslikCanvas.repaintNeeded = true;
                return;
            }
            clearMessages();
            showMessage(Messages.texts[96 + levelIndex], Messages.texts[57]);
            // Replaces the continue label that showMessage just set.
            SuslikCanvas.setSoftKeys(Messages.texts[54], null);
            hintCooldown = 20000;
            pendingTrapHint = false;
        }
    }

    private static void drawHighlight(Graphics g) {
        if (highlightTimer > 0) {
            // Converts tile coordinates to screen pixels. With BOTTOM anchoring, the marker sits
            // on the tile's top edge, 7 pixels in.
            int x = trapCol * TileMap.TILE - TileMap.cameraX;
            int y = trapRow * TileMap.TILE - TileMap.cameraY;
            g.drawImage(shadowImage, x + 7, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static void addScore(int points) {
        setScore(score + points);
    }

    /**
     * Pads to at least five digits, so 42 shows as "00042". Longer scores are not cut.
     */
    private static void setScore(int s) {
        score = s;
        String str = "" + score;
        while (str.length() < 5)
            str = "0" + str;
        scoreLabel.setText(str);
    }

    /**
     * Points are scoreValues[type] * stageIndex and are added even when no slot is free. The
     * effect takes the first free slot, and an unknown type leaves that slot null.
     */
    public static void spawnEffect(int x, int y, int type) {
        addScore(scoreValues[type] * stageIndex);
        for (int i = 0; i < effectImages.length; i++) {
            if (effectImages[i] == null) {
                switch (type) {
                    case 0:
                        effectImages[i] = cloudImage;
                        SoundPlayer.play(4);
                        break;
                    case 1:
                        effectImages[i] = dustImage;
                        SoundPlayer.play(5);
                        break;
                    case 2:
                        effectImages[i] = sparkImage;
                        SoundPlayer.play(4);
                        break;
                    case 3:
                        effectImages[i] = starImage;
                        SoundPlayer.play(5);
                        break;
                    case 4:
                        effectImages[i] = smokeImage;
                        SoundPlayer.play(5);
                        break;
                    case 5:
                        effectImages[i] = flashImage;
                        SoundPlayer.play(5);
                        break;
                }
                // World 16.16 positions become screen positions, so an effect stays put on screen
                // as the camera moves.
                effectX[i] = x - (TileMap.cameraX << 16);
                effectY[i] = y - (TileMap.cameraY << 16);
                return;
            }
        }
    }

    /**
     * Effects rise 12288 / 65536 = 0.1875 pixels per ms. Slot index modulo 4 sets a sideways drift
     * of 1, 0, -1 or -2 times 6144 per ms. A slot frees once its image is a full height above the
     * top edge.
     */
    private static void updateEffects(int dt) {
        for (int i = 0; i < effectImages.length; i++) {
            if (effectImages[i] != null) {
                effectY[i] -= dt * 12288;
                effectX[i] += (1 - (i & 3)) * dt * 6144;
                if (effectY[i] >> 16 < -effectImages[i].getHeight())
                    effectImages[i] = null;
            }
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < effectImages.length; i++)
            if (effectImages[i] != null)
                g.drawImage(effectImages[i], effectX[i] >> 16, effectY[i] >> 16,
                        Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Updates the remaining kill counter and its label. goalReached becomes
     * true when the killed kind matches the level's target kind; otherwise
     * a kill is counted.
     */
    public static void countKill(int kind) {
        // Level 1, stage 1: killsLeft starts at 3, and the call with -1 makes it 2, shown as
        // "2+1". Killing kind 7 reaches the goal, shown as "2+0". Two more kills bring it to 0 and
        // the done label.
        killsLabel = null;
        // Only the first kill of the target kind reaches the goal without spending a kill. Every
        // other call, including the -1 used when the level starts, spends one kill, and the count
        // is clamped at 0.
        if (!goalReached && kind == targetTable[levelIndex][0])
            goalReached = true;
        else {
            killsLeft--;
            if (killsLeft < 0) killsLeft = 0;
        }
        // The level counts as done only when no kills remain and the goal is reached.
        if (killsLeft <= 0 && goalReached) {
            killsLeft = 0;
            killsLabel = new TextLabel("ОК!", 0);
            return;
        }
        // The "+1" suffix shows that the target kill is still owed beyond the remaining kills.
        // Levels that start with the goal reached show only the count.
        if (targetTable[levelIndex][1] == 0)
            killsLabel = new TextLabel(killsLeft + "", 0);
        else if (goalReached)
            killsLabel = new TextLabel(killsLeft + "+0", 0);
        else
            killsLabel = new TextLabel(killsLeft + "+1", 0);
    }

}
