/*
 * Runs the game's front end as one full-screen canvas. A thread in run() ticks about every 75 ms.
 * Each tick turns raw key events into pressed and released bit masks, then dispatches on
 * screenState to an update method and, when a repaint was requested, to the matching paint method.
 * Each screen is a small state machine driven by stepIndex: step 0 builds its labels and soft
 * keys, and later steps react to keys; changeScreen switches screens and resets the step. Menus
 * and text lists share static label arrays, a cursor and a scroll offset, while images are cut
 * from packed resource blocks cached one block at a time. Settings and scores persist in a record
 * store, and the game itself runs in GameScreen, which can be paused into a menu that restores the
 * saved screen and step.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SuslikCanvas extends FullCanvas implements Runnable, CommandListener {

	/**
	 * Byte length of each packed resource block "d0" to "d3", indexed by block number; loadImage
	 * allocates exactly this much before reading a block.
	 */
	private static final int[] imageSizes = new int[]{24311, 27450, 50244, 3072};
	/**
	 * Bits of keys that went down since the previous frame. Screens test them against
	 * keyCodeToMask bits, e.g. 4240 = 4096|128|16 means key 5 or codes -5 or -6.
	 */
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	/**
	 * Mask of the key currently down; keyPressed assigns it rather than ORing, so it holds one key
	 * at a time.
	 */
	private static int keyState = 0;
	/**
	 * Key mask seen at the last edge detection, from which pressedKeys and releasedKeys are
	 * derived.
	 */
	private static int prevKeyState = 0;
	/**
	 * Set when a key is released before any frame sampled it; after the next sampling keyState is
	 * cleared, so a very short tap still counts as one press.
	 */
	private static int releasedMask = 0;
	/**
	 * While positive, keyPressed and keyRepeated ignore input; run() lowers it by one per frame.
	 */
	private static int inputLockTicks = 0;
	/**
	 * Screen codes: 0 splash, 1 loading, 2 main menu, 3 game, 6 level choice, 9 scores, 10
	 * options, 12 help, 22 info with digit code entry, 23 pause menu, 24 leave-game confirm, 25
	 * quit confirm, 27 site sequence, 28 screen shown when timed play ends; -1 stops run().
	 */
	private static int screenState = 0;
	/**
	 * Step inside the current screen; 0 means the screen's update has not yet built its content,
	 * and paintScreen draws nothing until it becomes nonzero.
	 */
	private static int stepIndex = 0;
	/**
	 * True between pauseGame and resume; run() then skips updates and only yields.
	 */
	boolean suspended = false;
	/**
	 * Set by any code that changed the display; run() clears it at the start of each frame and
	 * repaints once if it is set again.
	 */
	static boolean repaintNeeded = false;
	private static String leftSoftKey = null;
	private static String rightSoftKey = null;
	/**
	 * Set when the canvas was hidden; the following frames draw the pause box and wait for a key
	 * in handlePendingResume.
	 */
	static boolean hidden = false;
	private static byte[] imageData;
	/**
	 * Block number currently held in imageData, -1 before any block is loaded.
	 */
	private static int loadedImageIndex = -1;
	/**
	 * Digits typed on screen 22, compared against Messages.texts[107]; cheatUnlocked is set once
	 * they match.
	 */
	static String cheatInput = "";
	static boolean cheatUnlocked = false;
	/**
	 * Milliseconds until updateScreen checks clip 0 again outside the game.
	 */
	static int idleTimer = 1000;
	/**
	 * Remaining play time in milliseconds while GMidlet.started is false; 120000 gives two
	 * minutes, counted only on the game screen and never refilled.
	 */
	private static int introTimer = 120000;
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font font;

	static {
		smallFont.getHeight();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font.getHeight();
	}

	/**
	 * Countdown for the loading screen, started at 1500 ms.
	 */
	private static int loadingTimer;
	/**
	 * Index of the first visible line of the current text list; scrollList moves it a page at a
	 * time.
	 */
	public static int listOffset = 0;
	private static Image suslikImage;
	static Image scrollArrow;
	private static Image cursorImage;
	static Image leftSideImage;
	static Image bottomLeftImage;
	static Image bottomRightImage;
	private static GameScreen gameScreen;
	int menuSelection = 0;
	static String[] mainMenuItems;
	int levelSelection = 0;
	/**
	 * Ten level names; levels above maxUnlockedLevel show "???".
	 */
	static String[] levelNames = new String[10];
	static String[] difficultyNames = new String[]{
			Messages.texts[23], Messages.texts[24], Messages.texts[25]
	};
	int optionSelection = 0;
	static String[] optionItems = null;
	/**
	 * One slot more than the levels, for the total row of the scores table.
	 */
	static TextLabel[] levelMenuItems = new TextLabel[levelNames.length + 1];
	static TextLabel[] scoreMenuItems = new TextLabel[levelNames.length + 1];
	/**
	 * Best score per level, persisted by writeSettings.
	 */
	static int[] levelScores = new int[levelNames.length];
	public static boolean soundEnabled;
	public static boolean musicEnabled = true;
	public static boolean extraOptionEnabled = false;
	public static int lastLevel = 0;
	public static int maxUnlockedLevel = 0;
	/**
	 * Screen to return to from the pause menu; -1 means no game is paused, which also shows the
	 * side images and the difficulty option.
	 */
	int savedScreen = -1;
	int savedSubState = -1;
	String savedLeftSoftKey = null;
	String savedRightSoftKey = null;
	int savedChoice = 0;
	static String[] pauseItems = new String[]{Messages.texts[33], Messages.texts[16], Messages.texts[17], Messages.texts[22]};
	/**
	 * Lines per page in the current list; 0 asks the next drawList to compute it from the body
	 * height.
	 */
	static int listVisibleCount = 1;
	/**
	 * Pause panel height: one line per pause item plus one, so if lineHeight(0) is 12 the panel is
	 * 60 pixels.
	 */
	static final int menuPanelHeight = TextLabel.lineHeight(0) * (pauseItems.length + 1);
	static TextLabel[] menuItems;
	static int menuCursor;
	static TextLabel titleLabel;
	static TextLabel[] listItems;
	static TextLabel leftLabel;
	static TextLabel rightLabel;
	/**
	 * True when the main menu has the site entry at index 5, which moves quit to index 6.
	 */
	static boolean hasExtraMenu = false;
	/**
	 * Cleared right before GMidlet.instance.openSiteUrl(); the site sequence continues only if
	 * that call sets it.
	 */
	static boolean gameLoaded = false;

	SuslikCanvas() {
		this.suspended = false;
		this.init();
	}

	protected final void hideNotify() {
		// Pause before marking hidden: pauseGame returns early once hidden is set, so this order
		// lets the first hide silence sound and open the pause menu.
		this.pauseGame();
		hidden = true;
	}

	protected final void showNotify() {
		this.resume();
	}

	public final void resume() {
		if (this.suspended) {
			this.suspended = false;
			repaintNeeded = true;
		}

		// Sound resumes only outside the splash (0), game (3) and pause menu (23), and not while
		// the hidden pause box still waits for a key.
		if (SoundPlayer.isActive() && screenState >= 1 && screenState != 3 && screenState != 23) {
			if (!hidden) {
				SoundPlayer.resumeSound();
			}
		}
	}

	public final void pauseGame() {
		// A repeated pause, or one while hidden, does nothing; otherwise sound stops and a running
		// game is moved to the pause menu.
		if (!this.suspended) {
			if (hidden) {
				return;
			}

			SoundPlayer.silence();
			SoundPlayer.stopMusic();
			this.suspended = true;
			this.autoPauseIfNeeded();
		}
	}

	public static void clearRepaintFlag() {
		repaintNeeded = false;
	}

	// Maps a key code to its bit in the key masks
	private static int keyCodeToMask(int keyCode) {
		// Several codes share a bit: -7 and -666 both give 32. Digits '1' (49) to '9' (57) map to
		// 256 through 65536, '0' to 131072, '*' to 262144 and '#' to 524288. Any other code gives
		// 0, which no mask test matches.
		switch (keyCode) {
			case -666:
				return 32;
			case -10:
				return 64;
			case -7:
				return 32;
			case -6:
				return 16;
			case -5:
				return 128;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 131072;
			case 49:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
				return 65536;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (inputLockTicks <= 0) {
			keyState = keyCodeToMask(keyCode);
			// Pressing a soft key (bits 16 or 32) that the last frame already saw as held clears
			// pressedKeys and prevKeyState, so the next frame reports a fresh press.
			if ((keyState & (prevKeyState & 48)) != 0) {
				pressedKeys = 0;
				prevKeyState = 0;
			}

		}
	}

	protected final void keyRepeated(int keyCode) {
		if (inputLockTicks <= 0) {
			keyState = keyCodeToMask(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		// If a frame already saw the key, its bit is cleared now; otherwise the bit goes into
		// releasedMask so the key is still reported once before keyState is wiped.
		if ((prevKeyState & keyCodeToMask(keyCode)) != 0) {
			keyState &= ~keyCodeToMask(keyCode);
		} else {
			releasedMask |= keyCodeToMask(keyCode);
		}
	}

	private void handlePendingResume() {
		if (hidden) {
			// Any newly pressed key resumes play after the pause box was shown.
			if (pressedKeys != 0) {
				hidden = false;
				this.resume();

				for (int sleep = 0; sleep < 50; ++sleep) {
					Thread.yield();
				}

				// Restarts clip 0 under the same screen rule as resume.
				if (SoundPlayer.isActive() && screenState >= 1 && screenState != 3 && screenState != 23) {
					SoundPlayer.playClip(0);
				}

				// Clears the masks so the key that dismissed the box does not also act on the
				// screen.
				keyState = 0;
				releasedKeys = 0;
				pressedKeys = 0;
			}

			// Keeps repainting every frame while hidden so the pause box stays drawn.
			repaintNeeded = true;
		}
	}

	private static void drawPauseBox(Graphics graphics) {
		if (hidden) {
			graphics.setClip(0, 0, 176, 208);

			int height = smallFont.getHeight();
			graphics.setColor(16777215);
			// The box is two text lines tall plus 16 pixels and starts at y 84; the first string
			// ends at y 104 and the second starts at 106, leaving a two-pixel gap between them.
			int boxHeight = height * 2 + 16;
			graphics.fillRoundRect(4, 84, 168, boxHeight, 8, 8);
			graphics.setColor(8066);
			graphics.drawRoundRect(4, 84, 168, boxHeight, 8, 8);
			graphics.setFont(smallFont);
			graphics.setColor(16569093);
			graphics.drawString(Messages.texts[52], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.setColor(8066);
			graphics.drawString(Messages.texts[0], 88, 106, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void run() {
		screenState = 0;
		stepIndex = 0;
		long lastTime = System.currentTimeMillis();

		// Loops until a screen sets state -1, normally the quit confirmation.
		while (screenState != -1) {
			if (inputLockTicks > 0) {
				--inputLockTicks;
			}

			// Duration of the previous frame, passed to updateScreen so screen timers count real
			// milliseconds.
			long elapsed = System.currentTimeMillis() - lastTime;
			lastTime = System.currentTimeMillis();
			if (!this.suspended) {
				repaintNeeded = false;
				this.handlePendingResume();
				this.updateScreen((int) elapsed);
				// On a repaint frame, paint() performs the key edge detection during
				// serviceRepaints; otherwise it happens here, so pressedKeys is derived once per
				// frame. Example: keyState 4096 with prevKeyState 0 gives pressedKeys 4096, and
				// the next frame with the key still held gives 0.
				if (repaintNeeded) {
					repaintNeeded = false;
					this.repaint();
					this.serviceRepaints();
				} else {
					pressedKeys = ~prevKeyState & keyState;
					releasedKeys = prevKeyState & ~keyState;
					prevKeyState = keyState;
					if (releasedMask != 0) {
						releasedMask = 0;
						keyState = 0;
					}
				}

				Thread.yield();

				try {
					long sleepTime;
					// Pads each frame to 75 ms from its start: a frame whose work took 30 ms
					// sleeps 45.
					if ((sleepTime = System.currentTimeMillis() - lastTime) < 75L) {
						Thread.sleep(75L - sleepTime);
					}
				} catch (Exception ex) {
				}
			} else {
				Thread.yield();
			}
		}

		// Settings are written before the application is destroyed.
		saveParams();
		Thread.yield();
		GMidlet.instance.destroyApp(true);
	}

	/**
	 * Splits text into lines narrower than lineWidth pixels in the given font. It breaks at '\n',
	 * at the last space on the line (the space is dropped), or mid-word when the line has no
	 * space. Null text returns null.
	 */
	public static String[] wrapText(String text, int lineWidth, int font) {
		if (text == null) {
			return null;
		} else {
			Vector lines = new Vector(text.length() / (lineWidth / TextLabel.charWidth('0', font)), 10);
			int lineStart = 0;
			int pos = 0;
			int linePos = 0;
			int lineWidthPixels = 0;
			char[] chars = text.toCharArray();
			byte[] charWidthCache = new byte[chars.length];
			// Widths are cached in a 256-entry block per high byte, allocated on first use, so
			// each distinct character is measured once; a cached 0 counts as not yet measured.
			byte[][] fontWidthTable = new byte[256][];

			int i;
			byte[] blockTable;
			for (i = 0; i < chars.length; ++i) {
				char ch = chars[i];
				if ((blockTable = fontWidthTable[ch >> 8]) == null) {
					blockTable = new byte[256];
					fontWidthTable[ch >> 8] = blockTable;
				}

				int fontShift = ch & 255;
				if (blockTable[fontShift] == 0) {
					blockTable[fontShift] = (byte) TextLabel.charWidth(ch, font);
				}

				charWidthCache[i] = blockTable[fontShift];
			}

			while (pos < chars.length) {
				char c;
				if ((c = chars[pos]) == '\n') {
					lines.addElement(new String(chars, linePos, pos - linePos));
					++pos;
					lineStart = pos;
					linePos = pos;
					lineWidthPixels = 0;
				} else {
					// lineStart remembers the last space on the current line, the preferred break
					// point.
					if (c == ' ') {
						lineStart = pos;
					}

					if ((lineWidthPixels += charWidthCache[pos]) >= lineWidth) {
						// A space exists on this line, so the text before it becomes a line and
						// the next line starts after it. Example: with 6-pixel characters,
						// lineWidth 30 and "ab cdef", reaching 'd' totals 30, so "ab" is emitted
						// and the new line starts at 'c'.
						if (lineStart != linePos) {
							lines.addElement(new String(chars, linePos, lineStart - linePos));
							linePos = lineStart + 1;
							lineStart = linePos;
						} else {
							// With no space to break at, an overflowing punctuation mark stays on
							// the current line, unless it is the last character; the following
							// character then forces the break.
							if (pos + 1 < chars.length) {
								if (chars[pos] == '.') {
									++pos;
									continue;
								}

								if (chars[pos] == ',') {
									++pos;
									continue;
								}

								if (chars[pos] == '!') {
									++pos;
									continue;
								}

								if (chars[pos] == '?') {
									++pos;
									continue;
								}

								if (chars[pos] == ')') {
									++pos;
									continue;
								}

								if (chars[pos] == ';') {
									++pos;
									continue;
								}

								if (chars[pos] == ':') {
									++pos;
									continue;
								}
							}

							// Hard break before the current character.
							lines.addElement(new String(chars, linePos, pos - linePos));
							linePos = pos;
							lineStart = pos;
						}

						// Width is recomputed from the new line start through pos, so the
						// overflowing character counts toward the next line.
						lineWidthPixels = 0;
						i = linePos;

						while (i <= pos) {
							lineWidthPixels += charWidthCache[i];
							++i;
						}

						++pos;
					} else {
						++pos;
					}
				}
			}

			// Whatever remains after the last break becomes the final line.
			if (linePos < text.length()) {
				lines.addElement(new String(chars, linePos, chars.length - linePos));
			}

			String[] result = new String[lines.size()];

			for (i = 0; i < result.length; ++i) {
				result[i] = (String) lines.elementAt(i);
			}

			lines.removeAllElements();
			return result;
		}
	}

	protected final void paint(Graphics graphics) {
		// Same edge detection as run(), which skips it on frames that repaint.
		pressedKeys = ~prevKeyState & keyState;
		releasedKeys = prevKeyState & ~keyState;
		prevKeyState = keyState;
		if (graphics != null) {
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);
			// Nothing is drawn while suspended; the pause box is drawn last so it sits on top of
			// the screen.
			if (!this.suspended) {
				this.paintScreen(graphics);
				drawPauseBox(graphics);
			}
		}

		if (releasedMask != 0) {
			releasedMask = 0;
			keyState = 0;
		}
	}

	private static final void loadParams() {
		System.out.println("loadParams");

		try {
			RecordStore store;
			// Opens or creates the "suslik" store; record 1 holds the settings, in the order
			// readSettings expects.
			if ((store = RecordStore.openRecordStore("suslik", true)).getNumRecords() > 0) {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				readSettings(stream);
				stream.close();
			} else {
				store.closeRecordStore();
			}

			// Settings are always rewritten after loading, so the first run creates the record
			// with the default values.
			saveParams();
		} catch (Exception ex) {
			System.out.println("E:loadParams" + ex.getMessage());
		}
	}

	public static final void saveParams() {
		System.out.println("saveParams");
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		try {
			writeSettings(dataStream);
			byte[] bytes = byteStream.toByteArray();
			dataStream.close();

			try {
				// The store is deleted first so the new store receives the data through addRecord
				// as record 1; a failed delete, as when no store exists yet, is ignored.
				RecordStore.deleteRecordStore("suslik");
			} catch (Exception e) {
			}

			RecordStore store;
			if ((store = RecordStore.openRecordStore("suslik", true)) != null) {
				// If old records remain, record 1 is overwritten in place.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}

				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("E:saveParams" + ex.getMessage());
		}
	}

	private static boolean hasResource(byte[] data, String name) {
		return readResource(data, name, 0) >= 0;
	}

	public static int readResource(byte[] data, String name, int skip) {
		try {
			// name.getClass() is String.class, so "/" + name resolves from the root of the jar.
			// Any exception, including a missing resource, makes the method return -1.
			InputStream input = name.getClass().getResourceAsStream("/" + name);

			int total;
			// Skips the first skip bytes before reading.
			for (total = skip; total > 0; total -= (int) input.skip(total)) {
			}

			skip = 0;

			// Reads until the buffer is full or the stream ends and returns the number of bytes
			// read; skip is reused as the chunk size.
			for (total = 0; (skip = input.read(data, total, data.length - total)) > 0; total += skip) {
			}

			input.close();
			return total;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static final Image loadImage(int offset, int length, int blockIndex) {
		// Only one block is kept, so switching blocks reallocates and rereads the buffer; callers
		// group their loads by block. offset and length select one encoded image within the block,
		// and a failed decode returns null.
		if (loadedImageIndex != blockIndex) {
			imageData = null;
			imageData = new byte[imageSizes[blockIndex]];
			hasResource(imageData, "d" + blockIndex);
			loadedImageIndex = blockIndex;
		}

		try {
			return Image.createImage(imageData, offset, length);
		} catch (Exception ex) {
			System.out.println("E loadImage2: " + offset + "|" + length);
			return null;
		}
	}

	public final void commandAction(Command command, Displayable disp) {
	}

	private final void init() {
		buildMainMenu();
	}

	private static void buildMainMenu() {
		String[] menu;
		// The site entry is added only when GMidlet.siteUrl is already set at construction.
		if (GMidlet.siteUrl != null) {
			menu = mainMenuItems = new String[7];
			menu[5] = Messages.texts[40];
			menu[6] = Messages.texts[18];
			hasExtraMenu = true;
		} else {
			menu = mainMenuItems = new String[6];
			menu[5] = Messages.texts[18];
			hasExtraMenu = false;
		}

		menu[0] = Messages.texts[14];
		menu[1] = Messages.texts[15];
		menu[2] = Messages.texts[16];
		menu[3] = Messages.texts[17];
		menu[4] = Messages.texts[27];
	}

	private void autoPauseIfNeeded() {
		// Only a game in GameScreen.state 1 is pushed into the pause menu.
		if (screenState == 3 && gameScreen != null && GameScreen.state == 1) {
			this.pushReturnState();
		}
	}

	public static void setSoftKeys(String left, String right) {
		// Old labels are released before they are replaced; a null string leaves that side empty.
		if (leftLabel != null) {
			leftLabel.release();
		}

		leftLabel = null;
		if (rightLabel != null) {
			rightLabel.release();
		}

		rightLabel = null;
		leftSoftKey = left;
		rightSoftKey = right;
		if (leftSoftKey != null) {
			leftLabel = new TextLabel(leftSoftKey, 1);
		}

		if (rightSoftKey != null) {
			rightLabel = new TextLabel(rightSoftKey, 1);
		}

		repaintNeeded = true;
	}

	private static void drawSoftKeys(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		if (leftSoftKey != null && leftLabel != null) {
			// Anchored at y 209, one pixel below the 208-pixel screen bottom.
			leftLabel.draw(graphics, 3, 209, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightSoftKey != null && rightLabel != null) {
			rightLabel.draw(graphics, 173, 209, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	static void changeScreen(int state, String left, String right) {
		screenState = state;
		// Step 0 makes the next update of the new screen build its content.
		stepIndex = 0;
		repaintNeeded = true;
		setSoftKeys(left, right);
	}

	private final void updateScreen(int elapsed) {
		switch (screenState) {
			case 0:
				updateSplash();
				break;
			case 1:
				updateLoading(elapsed);
				break;
			case 2:
				this.updateMainMenu();
				break;
			case 3:
				this.updateGame(elapsed);
				break;
			case 6:
				this.updateLevelChoice();
				break;
			case 9:
				updateLevels();
				break;
			case 10:
				this.updateOptions();
				break;
			case 12:
				this.updateHelp();
				break;
			case 22:
				updateCheatEntry();
				break;
			case 23:
				this.updatePauseMenu();
				break;
			case 24:
				this.updateLeaveConfirm();
				break;
			case 25:
				updateQuitConfirm();
				break;
			case 27:
				updateSequence();
				break;
			case 28:
				updateStart();
		}

		// Outside the splash and the game, and while no game is paused, clip 0 is restarted each
		// second if it stopped. If the canvas is not shown, the method returns with idleTimer
		// still negative, so the check repeats next frame.
		if (soundEnabled && !hidden && screenState >= 1 && screenState != 3 && screenState != -1) {
			if (savedScreen < 0 && (idleTimer -= elapsed) < 0) {
				if (!SoundPlayer.isPlaying(0)) {
					if (!this.isShown()) {
						return;
					}

					SoundPlayer.playClip(0);
				}

				idleTimer = 1000;
			}
		}

	}

	private final void paintScreen(Graphics graphics) {
		// A screen is drawn only after its update has run step 0.
		if (stepIndex != 0) {
			switch (screenState) {
				case 0:
					paintSplash(graphics);
					break;
				case 1:
					paintLoading(graphics);
					break;
				case 2:
					this.paintMainMenu(graphics);
					break;
				case 3:
					paintGameOverlay(graphics);
					break;
				case 6:
					this.paintLevelChoice(graphics);
					break;
				case 9:
					this.paintLevels(graphics);
					break;
				case 10:
					this.paintOptions(graphics);
					break;
				case 12:
					this.paintHelp(graphics);
					break;
				case 22:
					this.paintCheatEntry(graphics);
					break;
				case 23:
					this.paintPauseMenu(graphics);
					break;
				case 24:
					this.paintLeaveConfirm(graphics);
					break;
				case 25:
					this.paintQuitConfirm(graphics);
					break;
				case 27:
					this.paintExitPrompt(graphics);
					break;
				case 28:
					this.paintStart(graphics);
			}

			if (stepIndex != 0) {
				drawSoftKeys(graphics);
			}

		}
	}

	private static void updateSplash() {
		// Step 0 loads the stored settings and asks whether to enable sound.
		if (stepIndex == 0) {
			++stepIndex;
			titleLabel = new TextLabel(Messages.texts[63], 1);
			setSoftKeys(Messages.texts[50], Messages.texts[51]);
			loadParams();
		} else {
			// 4272 = 4096|128|32|16: key 5 or codes -5, -6, -7 or -666. The bits in 4240 turn
			// sound on; bit 32 alone turns it off.
			if ((pressedKeys & 4272) != 0) {
				if ((pressedKeys & 4240) != 0) {
					soundEnabled = true;
				} else {
					soundEnabled = false;
				}

				changeScreen(1, null, null);
				titleLabel = null;
				repaintNeeded = true;
			}

		}
	}

	private void paintHeader(Graphics graphics) {
		clearBackground(graphics);
		drawTitle(graphics);
	}

	private static void drawTitle(Graphics graphics) {
		if (titleLabel != null) {
			titleLabel.draw(graphics, 88, 6, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16711527);
			// Underline two pixels below the title text line.
			graphics.drawLine(22, 5 + TextLabel.lineHeight(0) + 2, 154, 5 + TextLabel.lineHeight(0) + 2);
		}
	}

	public final void paintSideImages(Graphics graphics) {
		clearBackground(graphics);
		// Side images appear only when no game is paused; the bottom images sit above the soft-key
		// labels when those exist, otherwise one pixel up.
		if (savedScreen < 0) {
			graphics.drawImage(leftSideImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(bottomLeftImage, 0, 208 - (leftLabel != null ? TextLabel.lineHeight(1) : 1),
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(bottomRightImage, 176, 208 - (rightLabel != null ? TextLabel.lineHeight(1) : 1),
					Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	static final void clearBackground(Graphics graphics) {
		graphics.setColor(997913);
		graphics.fillRect(0, 0, 176, 208);
	}

	private static void paintSplash(Graphics graphics) {
		clearBackground(graphics);
		if (titleLabel != null) {
			titleLabel.draw(graphics, 88, 104, Graphics.TOP | Graphics.HCENTER);
		}

	}

	private static void readSettings(DataInputStream stream) throws IOException {
		// Order must match writeSettings: int, boolean, int, boolean, then one int per level.
		// soundEnabled is not stored and is chosen on the splash screen at every start.
		GameScreen.stageIndex = stream.readInt();
		musicEnabled = stream.readBoolean();
		maxUnlockedLevel = stream.readInt();
		extraOptionEnabled = stream.readBoolean();

		for (int i = 0; i < levelScores.length; ++i) {
			levelScores[i] = stream.readInt();
		}

	}

	private static void writeSettings(DataOutputStream stream) throws IOException {
		stream.writeInt(GameScreen.stageIndex);
		stream.writeBoolean(musicEnabled);
		stream.writeInt(maxUnlockedLevel);
		stream.writeBoolean(extraOptionEnabled);

		for (int i = 0; i < levelScores.length; ++i) {
			stream.writeInt(levelScores[i]);
		}

	}

	private static void paintLoading(Graphics graphics) {
		clearBackground(graphics);
		if (suslikImage != null) {
			graphics.drawImage(suslikImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (titleLabel != null) {
			titleLabel.draw(graphics, 88, 208 - 2 * titleLabel.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	private static void updateLoading(int elapsed) {
		if (stepIndex == 0) {
			titleLabel = new TextLabel(Messages.texts[73], 1);
			// Both images come from block 0, so one resource read serves them.
			suslikImage = loadImage(0, 15164, 0);
			cursorImage = loadImage(15369, 267, 0);
			loadingTimer = 1500;
			repaintNeeded = true;
			++stepIndex;
		} else if (stepIndex == 1) {
			// The logo stays at least 1500 ms while SoundPlayer.update runs each frame.
			loadingTimer -= elapsed;

			SoundPlayer.update();

			if (loadingTimer > 0) {
				return;
			}

			// Applies the sound choice made on the splash screen.
			if (soundEnabled) {
				SoundPlayer.enableSound();
			} else {
				SoundPlayer.disableSound();
			}

			titleLabel = new TextLabel(Messages.texts[0], 1);
			repaintNeeded = true;
			++stepIndex;
		} else {
			// Shown after the prompt text appears; any key opens the main menu.
			if (pressedKeys != 0) {
				// Нажата любая кнопка
				changeScreen(2, Messages.texts[47], null);
				loadingTimer = 0;
			}
		}
	}

	private static void loadMenuImages() {
		// The arrow comes from block 0 first, then three images from block 1, so at most one block
		// switch happens; images already loaded are kept.
		if (scrollArrow == null) {
			scrollArrow = loadImage(15164, 205, 0);
		}

		if (leftSideImage == null) {
			leftSideImage = loadImage(26990, 460, 1);
		}

		if (bottomLeftImage == null) {
			bottomLeftImage = loadImage(26043, 602, 1);
		}

		if (bottomRightImage == null) {
			bottomRightImage = loadImage(26645, 345, 1);
		}

	}

	private static void releaseMenuImages() {
		// Dropped when a game starts; the scroll arrow and cursor stay loaded.
		leftSideImage = null;
		bottomLeftImage = null;
		bottomRightImage = null;
	}

	private static void setMenuItems(String[] items, int defaultCursor) {
		if (menuItems != null) {
			for (int i = 0; i < menuItems.length; ++i) {
				menuItems[i] = null;
			}

			menuItems = null;
		}

		// Labels use font 0; the cursor starts at defaultCursor.
		menuItems = new TextLabel[items.length];

		for (int i = 0; i < menuItems.length; ++i) {
			menuItems[i] = new TextLabel(items[i], 0);
		}

		menuCursor = defaultCursor;
	}

	private static void moveMenuCursor() {
		if (menuItems != null) {
			// An out-of-range cursor resets to 0. 513 = 512|1 (key 2 or code -1) moves up and
			// 32770 = 32768|2 (key 8 or code -2) moves down, stopping at the ends.
			if (menuCursor < 0 || menuCursor >= menuItems.length) {
				menuCursor = 0;
			}

			if ((pressedKeys & 513) != 0) {
				if (menuCursor > 0) {
					--menuCursor;
					repaintNeeded = true;
				}
			} else if ((pressedKeys & 32770) != 0 && menuCursor < menuItems.length - 1) {
				++menuCursor;
				repaintNeeded = true;
			}

		}
	}

	private static void drawMenu(Graphics graphics, int top, int bottom) {
		drawMenuItems(graphics, top, bottom);
	}

	private static void drawMenuItems(Graphics graphics, int top, int bottom) {
		if (menuItems != null) {
			int itemHeight = menuItems[0].getHeight() + 1;
			int visible;
			// As many items as fit in the range, each one line plus one pixel, capped at the item
			// count.
			if ((visible = (bottom - top + 1) / itemHeight) > menuItems.length) {
				visible = menuItems.length;
			}

			// Centres the visible block vertically in the range.
			int y = top + (bottom - top - (visible * itemHeight - 1)) / 2;
			// Keeps the cursor mid-window, clamped so the last page is full. Example: 10 items, 7
			// visible, cursor 8 gives max(0, 5) = 5, then 5 + 7 >= 10 clamps to 3, showing items 3
			// to 9.
			int scroll = Math.max(0, menuCursor - visible / 2);
			if (scroll + visible >= menuItems.length) {
				scroll = menuItems.length - visible;
			}

			for (int i = 0; i < visible; ++i) {
				menuItems[i + scroll].draw(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
				if (i + scroll == menuCursor) {
					int halfWidth = menuItems[i + scroll].getWidth() / 2;
					halfWidth += 3;
					// Cursor images flank the selected item three pixels outside its text.
					graphics.drawImage(cursorImage, 88 - halfWidth, y + 3, Graphics.TOP | Graphics.RIGHT);
					graphics.drawImage(cursorImage, 88 + halfWidth, y + 3, Graphics.TOP | Graphics.LEFT);
				}

				y += itemHeight;
			}

			drawScrollArrows(graphics, scroll > 0, scroll >= 0 && scroll < menuItems.length - visible);
		}
	}

	private static void drawScrollArrows(Graphics graphics, boolean above, boolean below) {
		// The image holds both arrows side by side. With only one direction, it is clipped to half
		// width w centred on x 88 and shifted so the left half shows for above and the right half
		// for below.
		if ((above || below) && scrollArrow != null) {
			int y = 198 - scrollArrow.getHeight();
			if (above && below) {
				graphics.drawImage(scrollArrow, 88, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				int w;
				graphics.setClip(88 - (w = scrollArrow.getWidth() / 2) / 2, y, w, scrollArrow.getHeight());
				graphics.drawImage(scrollArrow, 88 - w / 2 - (above ? 0 : w), y, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 176, 208);
			}

		}
	}

	private final void updateMainMenu() {
		if (stepIndex == 0) {
			// The loading image is dropped and the collector runs before the menu images are
			// loaded.
			suslikImage = null;

			try {
				System.gc();
				Thread.yield();
				Thread.sleep(100L);
			} catch (Exception ex) {
			}

			loadMenuImages();
			SoundPlayer.playClip(0);
			setMenuItems(mainMenuItems, menuSelection);
			repaintNeeded = true;
			++stepIndex;
			// Without the site entry there are only six items, so a remembered selection of 6
			// (quit) is clamped to index 5.
			if (!hasExtraMenu && menuCursor >= 5) {
				menuCursor = 5;
			}
		} else {
			moveMenuCursor();
			if ((pressedKeys & 4240) != 0) {
				// Without the site entry, index 5 is quit, so it is mapped to case 6.
				if (!hasExtraMenu && menuCursor == 5) {
					++menuCursor;
				}

				menuSelection = menuCursor;
				switch (menuSelection) {
					case 0:
						changeScreen(6, Messages.texts[47], Messages.texts[48]);
						break;
					case 1:
						changeScreen(9, null, Messages.texts[48]);
						break;
					case 2:
						changeScreen(10, Messages.texts[49], Messages.texts[48]);
						break;
					case 3:
						changeScreen(12, null, Messages.texts[48]);
						break;
					case 4:
						changeScreen(22, null, Messages.texts[48]);
						break;
					case 5:
						changeScreen(27, null, null);
						break;
					case 6:
						changeScreen(25, Messages.texts[50], Messages.texts[51]);
				}

				repaintNeeded = true;
			}

		}
	}

	private final void updateOptions() {
		if (stepIndex == 0) {
			++stepIndex;
			repaintNeeded = true;
			SoundPlayer.playClip(0);
			optionSelection = 0;
			titleLabel = new TextLabel(Messages.texts[16], 0);
			// The difficulty item exists only when no game is paused.
			optionItems = new String[savedScreen < 0 ? 3 : 2];
			this.refreshOptionLabels();
		} else {
			moveMenuCursor();
			if ((pressedKeys & 4240) != 0) {
				optionSelection = menuCursor;
				switch (optionSelection) {
					case 0:
						soundEnabled = !soundEnabled;
						if (soundEnabled) {
							SoundPlayer.enableSound();
							SoundPlayer.playClip(0);
						} else {
							SoundPlayer.silence();
							SoundPlayer.disableSound();
						}
						break;
					case 1:
						musicEnabled = !musicEnabled;
						if (musicEnabled) {
							SoundPlayer.startMusic();
						} else {
							SoundPlayer.stopMusic();
						}
						break;
					case 2:
						// Difficulty cycles 1, 2, 3, 1, matching difficultyNames[stageIndex - 1]
						// in refreshOptionLabels.
						if (++GameScreen.stageIndex > difficultyNames.length) {
							GameScreen.stageIndex = 1;
						}
				}

				this.refreshOptionLabels();
			}

			// Bit 32 goes back to the main menu, or with sound silenced to the pause menu when a
			// game is paused.
			if ((pressedKeys & 32) != 0) {
				if (savedScreen < 0) {
					changeScreen(2, Messages.texts[47], null);
				} else {
					SoundPlayer.silence();
					changeScreen(23, Messages.texts[47], null);
				}

			}
		}
	}

	private void refreshOptionLabels() {
		if (optionItems != null) {
			// Each label joins an option name with its on or off text; the menu is then rebuilt
			// with the cursor kept on optionSelection.
			optionItems[0] = Messages.texts[28] + Messages.texts[soundEnabled ? 30 : 31];
			optionItems[1] = Messages.texts[29] + Messages.texts[musicEnabled ? 30 : 31];
			if (optionItems.length >= 3) {
				optionItems[2] = difficultyNames[GameScreen.stageIndex - 1];
			}

			setMenuItems(optionItems, optionSelection);
			repaintNeeded = true;
		}
	}

	private static void scrollList(TextLabel[] items, int pageSize) {
		if (items != null) {
			// Nothing scrolls when the whole list fits on one page. Up and down move a full page.
			// Example: 25 lines with 10 per page go 0, 10, 20 and stop, since 30 is not below 25.
			if (listOffset == 0 && listOffset + pageSize >= items.length) {
				return;
			}

			if ((pressedKeys & 513) != 0) {
				listOffset -= pageSize;
				if (listOffset < 0) {
					listOffset = 0;
				} else {
					repaintNeeded = true;
				}
			} else if ((pressedKeys & 32770) != 0 && listOffset + pageSize < items.length) {
				listOffset += pageSize;
				repaintNeeded = true;
			}

		}
	}

	private static void updateLevels() {
		int i, totalScore;
		switch (stepIndex) {
			case 0:
				for (i = 0; i <= maxUnlockedLevel; ++i) {
					levelNames[i] = Messages.texts[1 + i];
				}

				for (i = maxUnlockedLevel + 1; i <= 9; ++i) {
					levelNames[i] = "???";
				}

				// clearList nulls the entries of whatever array listItems points to; after a paint
				// of this screen that is scoreMenuItems, which is refilled below.
				clearList();
				titleLabel = new TextLabel(Messages.texts[15], 0);
				totalScore = 0;

				for (i = 0; i < levelNames.length; ++i) {
					levelMenuItems[i] = null;
					levelMenuItems[i] = new TextLabel(i + "." + levelNames[i], 1);
					scoreMenuItems[i] = null;
					scoreMenuItems[i] = new TextLabel("" + levelScores[i], 1);
					totalScore += levelScores[i];
				}

				levelMenuItems[levelNames.length] = null;
				levelMenuItems[levelNames.length] = new TextLabel("ВСЕГО:", 1);
				scoreMenuItems[levelNames.length] = null;
				// Extra last row with the sum of all level scores.
				scoreMenuItems[levelNames.length] = new TextLabel("++" + totalScore, 1);
				listOffset = 0;
				listVisibleCount = 0;
				setSoftKeys(Messages.texts[60], Messages.texts[48]);
				++stepIndex;
				return;
			case 1:
				// listItems is whichever array paintLevels assigned last; both have 11 entries, so
				// paging is the same.
				scrollList(listItems, listVisibleCount);
				if ((pressedKeys & 4240) != 0) {
					// A confirm key asks whether to reset all scores, shown as step 2.
					clearList();

					setListScreen(Messages.texts[75], Messages.texts[61]);
					setSoftKeys(Messages.texts[50], Messages.texts[51]);
					++stepIndex;
				}

				if ((pressedKeys & 32) != 0) {
					clearList();
					changeScreen(2, Messages.texts[47], null);
					return;
				}
				break;
			case 2:
				// Confirming clears every score and the unlocked level, saves, and returns to step
				// 0 to rebuild the table; bit 32 cancels.
				if ((pressedKeys & 4240) != 0) {
					setSoftKeys(Messages.texts[60], Messages.texts[48]);
					stepIndex = 0;

					for (i = 0; i < levelScores.length; ++i) {
						levelScores[i] = 0;
					}

					maxUnlockedLevel = 0;
					saveParams();
				}

				if ((pressedKeys & 32) != 0) {
					setSoftKeys(Messages.texts[60], Messages.texts[48]);
					clearList();
					stepIndex = 0;
				}
				break;
			default:
				break;
		}
	}

	private void paintLevels(Graphics graphics) {
		switch (stepIndex) {
			case 1:
				// Names are left-aligned at x 5 (align 4 is Graphics.LEFT) and scores
				// right-aligned at 171 (8 is RIGHT); both share listOffset, so they scroll
				// together.
				listItems = levelMenuItems;
				paintHeader(graphics);
				drawList(graphics, 5, 9 + TextLabel.lineHeight(0), 184, 4);
				listItems = scoreMenuItems;
				drawList(graphics, 171, 9 + TextLabel.lineHeight(0), 184, 8);
				break;
			case 2:
				this.paintListScreen(graphics);
			default:
		}

	}

	private void paintCheatEntry(Graphics graphics) {
		this.paintListScreen(graphics);
		// Draws a frame and the Messages.texts[106] note once the digit code matched.
		if (cheatUnlocked) {
			graphics.setColor(16711680);
			graphics.drawRect(5, 5, 166, 198);
			graphics.drawString(Messages.texts[106], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	}

	private static void updateCheatEntry() {
		if (stepIndex == 0) {
			// Body text includes GMidlet.version; digit entry restarts empty on each visit.
			String message = Messages.texts[81] + "\n" + Messages.texts[82] + GMidlet.version + "\n" + Messages.texts[84];
			setListScreen(Messages.texts[27], message);
			setSoftKeys(null, Messages.texts[48]);
			++stepIndex;
			cheatInput = "";
		} else {
			scrollList(listItems, listVisibleCount);
			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScreen(2, Messages.texts[47], null);
			}

			// 261888 is every digit bit from 256 to 131072 combined.
			if (!cheatUnlocked && (pressedKeys & 261888) != 0) {
				if ((pressedKeys & 131072) != 0) {
					cheatInput = cheatInput + "0";
				} else if ((pressedKeys & 256) != 0) {
					cheatInput = cheatInput + "1";
				} else if ((pressedKeys & 512) != 0) {
					cheatInput = cheatInput + "2";
				} else if ((pressedKeys & 1024) != 0) {
					cheatInput = cheatInput + "3";
				} else if ((pressedKeys & 2048) != 0) {
					cheatInput = cheatInput + "4";
				} else if ((pressedKeys & 4096) != 0) {
					cheatInput = cheatInput + "5";
				} else if ((pressedKeys & 8192) != 0) {
					cheatInput = cheatInput + "6";
				} else if ((pressedKeys & 16384) != 0) {
					cheatInput = cheatInput + "7";
				} else if ((pressedKeys & 32768) != 0) {
					cheatInput = cheatInput + "8";
				} else if ((pressedKeys & 65536) != 0) {
					cheatInput = cheatInput + "9";
				}

				// Once the input grows longer than the target it starts over; an exact match sets
				// cheatUnlocked, after which digits are ignored.
				if (cheatInput.length() > Messages.texts[107].length()) {
					cheatInput = "";
				} else if (cheatInput.equals(Messages.texts[107])) {
					cheatUnlocked = true;
				}

				repaintNeeded = true;
			}

		}
	}

	private final void updateLevelChoice() {
		int i;
		if (stepIndex == 0) {
			++stepIndex;

			for (i = 0; i <= maxUnlockedLevel; ++i) {
				levelNames[i] = Messages.texts[1 + i];
			}

			for (i = maxUnlockedLevel + 1; i <= 9; ++i) {
				levelNames[i] = "???";
			}

			repaintNeeded = true;
			levelSelection = 0;
			titleLabel = new TextLabel(Messages.texts[14], 0);
			setMenuItems(levelNames, levelSelection);
			setSoftKeys(Messages.texts[47], Messages.texts[48]);
		} else {
			// 33283 covers the up and down bits; the left soft key is hidden while the cursor is
			// on a locked level.
			if ((pressedKeys & 33283) != 0) {
				moveMenuCursor();
				if (menuCursor > maxUnlockedLevel) {
					setSoftKeys(null, Messages.texts[48]);
				} else {
					setSoftKeys(Messages.texts[47], Messages.texts[48]);
				}
			}

			if ((pressedKeys & 32) != 0) {
				changeScreen(2, Messages.texts[47], null);
			} else if ((pressedKeys & 4240) != 0 && menuCursor <= maxUnlockedLevel) {
				levelSelection = menuCursor;
				lastLevel = levelSelection;
				changeScreen(3, null, null);
				repaintNeeded = true;
			}

		}
	}

	private final void updateHelp() {
		if (stepIndex == 0) {
			setListScreen(Messages.texts[17], Messages.texts[77] + Messages.texts[79] + "\n\n" + Messages.texts[78]);
			setSoftKeys(null, Messages.texts[48]);
			++stepIndex;
		} else {
			scrollList(listItems, listVisibleCount);
			if ((pressedKeys & 32) != 0) {
				clearList();
				// Returns to the pause menu when a game is paused.
				changeScreen(savedScreen < 0 ? 2 : 23, Messages.texts[47], null);
			}
		}
	}

	private final void paintMainMenu(Graphics graphics) {
		this.paintMenuScreen(graphics);
	}

	private final void paintLevelChoice(Graphics graphics) {
		this.paintTitledMenu(graphics);
	}

	private final void paintOptions(Graphics graphics) {
		this.paintTitledMenu(graphics);
	}

	private void paintHelp(Graphics graphics) {
		this.paintListScreen(graphics);
	}

	private void clearPendingState() {
		this.savedScreen = -1;
		this.savedSubState = -1;
	}

	/**
	 * Remembers the interrupted screen, its step and soft keys so choice 0 of the pause menu can
	 * restore them exactly. savedScreen >= 0 marks that a game is paused.
	 */
	public final void pushReturnState() {
		// Saved before changeScreen replaces the soft keys.
		this.savedScreen = screenState;
		this.savedSubState = stepIndex;
		this.savedLeftSoftKey = leftSoftKey;
		this.savedRightSoftKey = rightSoftKey;
		this.savedChoice = 0;
		changeScreen(23, Messages.texts[47], null);
	}

	private final void updatePauseMenu() {
		if (stepIndex == 0) {
			++stepIndex;
			repaintNeeded = true;
			setMenuItems(pauseItems, this.savedChoice);
		} else {
			moveMenuCursor();
			if ((pressedKeys & 4240) != 0) {
				this.savedChoice = menuCursor;
				switch (this.savedChoice) {
					case 0:
						// The screen and step are restored directly, not through changeScreen,
						// because step 0 of the game screen would restart the level.
						screenState = this.savedScreen;
						stepIndex = this.savedSubState;
						this.clearPendingState();
						repaintNeeded = true;
						setSoftKeys(this.savedLeftSoftKey, this.savedRightSoftKey);
						return;
					case 1:
						changeScreen(10, Messages.texts[47], Messages.texts[48]);
						return;
					case 2:
						changeScreen(12, null, Messages.texts[48]);
						return;
					// The last item, leave game, goes through a confirmation screen.
					default:
						changeScreen(24, Messages.texts[47], Messages.texts[48]);
						return;
				}
			}

		}
	}

	private final void paintPauseMenu(Graphics graphics) {
		drawTitle(graphics);
		drawMenu(graphics, 33, 188);
		// The paused game frame is drawn under a centred panel: top = (208 - menuPanelHeight) / 2,
		// and the items are laid out between top and 208 - top.
		if (gameScreen != null) {
			gameScreen.paint(graphics);
			graphics.setClip(0, 0, 176, 208);

			int top = (208 - menuPanelHeight) / 2;
			graphics.setColor(997913);
			graphics.fillRect(-4, top, 184, menuPanelHeight);
			graphics.setColor(16777215);
			graphics.drawRect(-4, top, 184, menuPanelHeight);
			graphics.setColor(11513775);
			graphics.drawRect(-1, top + 3, 178, menuPanelHeight - 6);
			drawMenuItems(graphics, top, 208 - top);
		}

	}

	private final void updateLeaveConfirm() {
		if (stepIndex == 0) {
			setListScreen(Messages.texts[75], Messages.texts[62]);
			setSoftKeys(Messages.texts[50], Messages.texts[51]);
			++stepIndex;
			repaintNeeded = true;
		} else {
			scrollList(listItems, listVisibleCount);
			if ((pressedKeys & 4240) != 0) {
				// Confirming drops the game and the paused state, so the next game step 0 builds a
				// new GameScreen.
				gameScreen = null;
				repaintNeeded = true;
				changeScreen(2, Messages.texts[47], null);
				this.clearPendingState();
				GameScreen.clearResources();
			}

			if ((pressedKeys & 32) != 0) {
				changeScreen(23, Messages.texts[47], null);
			}

		}
	}

	private final void paintLeaveConfirm(Graphics graphics) {
		this.paintListScreen(graphics);
	}

	private static void clearList() {
		titleLabel = null;
		if (listItems != null) {
			// Entries are nulled in place, which also empties any array that listItems shares.
			for (int i = 0; i < listItems.length; ++i) {
				listItems[i] = null;
			}

			listItems = null;
		}

	}

	private static void setListScreen(String title, String body) {
		clearList();
		titleLabel = new TextLabel(title, 0);
		String[] lines;
		// The body is wrapped to 161 pixels in font 1, one label per line; listVisibleCount 0
		// makes drawList recompute the page size.
		listItems = new TextLabel[(lines = wrapText(body, 161, 1)).length];

		for (int i = 0; i < lines.length; ++i) {
			listItems[i] = new TextLabel(lines[i], 1);
		}

		listOffset = 0;
		listVisibleCount = 0;
	}

	private static void drawList(Graphics graphics, int x, int bodyTop, int bodyBottom, int align) {
		if (listItems != null && listItems[0] != null) {
			int top = bodyTop;
			int bottom = bodyBottom;
			int firstItem = listOffset;
			int lineHeight = listItems[0].getHeight() + 1;
			if (listVisibleCount == 0) {
				// Page size is the number of whole lines that fit in the body.
				listVisibleCount = (bodyBottom - bodyTop + 1) / lineHeight;
			}

			// The page is centred in the body, and a list shorter than a page is centred further
			// below.
			int y = top + (bottom - top - listVisibleCount * lineHeight + 1 >> 1);
			if (listItems.length < listVisibleCount) {
				y += (listVisibleCount - listItems.length) * lineHeight / 2;
			}

			int drawn = 0;

			while (firstItem < listItems.length && drawn < listVisibleCount) {
				// Null entries leave a blank line but still use a row.
				if (listItems[firstItem] != null) {
					// Only the horizontal alignment bits of align are kept and combined with TOP.
					listItems[firstItem].draw(graphics, x, y,
							Graphics.TOP | (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) & align);
				}

				y += lineHeight;
				++drawn;
				++firstItem;
			}

			// A divider at y 184 appears when the list is longer than one page.
			if (listItems.length > listVisibleCount) {
				graphics.setColor(16711527);
				graphics.drawLine(22, 184, 154, 184);
			}

			drawScrollArrows(graphics, listOffset > 0, listOffset >= 0 && listOffset < listItems.length - listVisibleCount);
		}
	}

	private static void updateQuitConfirm() {
		if (stepIndex == 0) {
			setListScreen(Messages.texts[18], Messages.texts[64]);
			setSoftKeys(Messages.texts[50], Messages.texts[51]);
			++stepIndex;
		} else {
			scrollList(listItems, listVisibleCount);
			// Confirming silences sound and sets state -1, which ends run() after settings are
			// saved.
			if ((pressedKeys & 4240) != 0) {
				SoundPlayer.silence();
				clearList();
				changeScreen(-1, null, null);
			}

			if ((pressedKeys & 32) != 0) {
				clearList();
				changeScreen(2, Messages.texts[47], null);
			}

		}
	}

	private final void paintQuitConfirm(Graphics graphics) {
		this.paintListScreen(graphics);
	}

	private static void updateSequence() {
		switch (stepIndex) {
			case 0:
				// Returns to the main menu unless openSiteUrl set gameLoaded.
				gameLoaded = false;
				GMidlet.instance.openSiteUrl();
				if (gameLoaded) {
					++stepIndex;
				} else {
					changeScreen(2, Messages.texts[47], null);
				}

				return;
			case 1:
				// No break: the new list is scrolled and checked for bit 32 in the same frame.
				setListScreen(null, Messages.texts[71]);
				setSoftKeys(null, Messages.texts[54]);
				++stepIndex;
				repaintNeeded = true;
			case 2:
				scrollList(listItems, listVisibleCount);
				if ((pressedKeys & 32) != 0) {
					clearList();
					++stepIndex;
				}
				break;
			case 3:
				// Shows the site message followed by GMidlet.siteUrl.
				setListScreen(Messages.texts[40], Messages.texts[72] + GMidlet.siteUrl);
				setSoftKeys(null, Messages.texts[48]);
				++stepIndex;
				repaintNeeded = true;
				return;
			case 4:
				scrollList(listItems, listVisibleCount);
				if ((pressedKeys & 32) != 0) {
					clearList();
					changeScreen(2, null, null);
				}

				return;
			default:
				return;
		}

	}

	private final void paintExitPrompt(Graphics graphics) {
		this.paintListScreen(graphics);
	}

	private final void paintListScreen(Graphics graphics) {
		if (stepIndex != 0) {
			this.paintHeader(graphics);
			// The body runs from below the title to y 184, centred at x 88.
			drawList(graphics, 88, 9 + TextLabel.lineHeight(0), 184, 1);
		}

	}

	private final void paintMenuScreen(Graphics graphics) {
		this.paintSideImages(graphics);
		drawMenu(graphics, 10, 198);
	}

	private final void paintTitledMenu(Graphics graphics) {
		this.paintSideImages(graphics);
		drawTitle(graphics);
		drawMenu(graphics, 33, 188);
	}

	private static void paintGameOverlay(Graphics graphics) {
		if (gameScreen != null) {
			gameScreen.paint(graphics);
		}

	}

	private final void updateGame(int elapsed) {
		// Play time is limited unless GMidlet.started is set
		if (!GMidlet.started) {
			introTimer -= elapsed;
			if (introTimer < 0) {
				changeScreen(28, Messages.texts[21], Messages.texts[59]);
				return;
			}
		}

		// Step 0 frees the side images, silences sound, reuses an existing GameScreen, and starts
		// the level with the stored difficulty and lastLevel.
		if (stepIndex == 0) {
			releaseMenuImages();
			SoundPlayer.silence();
			if (gameScreen == null) {
				gameScreen = new GameScreen(this);
			}

			gameScreen.startLevel(GameScreen.stageIndex, lastLevel);
			repaintNeeded = true;
			++stepIndex;
		}

		// GameScreen receives the held, newly pressed and released masks.
		gameScreen.handleInput(elapsed, keyState, pressedKeys, releasedKeys);
		if (!repaintNeeded) {
			// Besides repaints GameScreen requested, a frame repaints while any key is held or
			// just pressed.
			repaintNeeded = keyState != 0 || pressedKeys != 0;
		}
	}

	private final void paintStart(Graphics graphics) {
		this.paintListScreen(graphics);
	}

	private static void updateStart() {
		if (stepIndex == 0) {
			// Sets a fixed site address so screen 27 has something to open.
			GMidlet.siteUrl = "http://wap.shop.example/g/suslik";
			setListScreen(Messages.texts[75], Messages.texts[13]);
			setSoftKeys(Messages.texts[50], Messages.texts[51]);
			++stepIndex;
			repaintNeeded = true;
		} else {
			scrollList(listItems, listVisibleCount);
			// Repaints every frame while this screen is shown.
			repaintNeeded = true;
			// Confirming opens the site sequence; bit 32 goes to the quit confirmation.
			if ((pressedKeys & 4240) != 0) {
				changeScreen(27, null, null);
			}

			if ((pressedKeys & 32) != 0) {
				changeScreen(25, Messages.texts[50], Messages.texts[51]);
			}

		}
	}
}
