/**
 * The game's constant tables: sprite frames of the hero and the nine enemy kinds, the rules of
 * damage, health and score, and the frames of the game-over scene.
 *
 * A sprite's frames live in banks, one image strip a bank. frameBase[b] is the first frame id of
 * bank b, frameIndex[id] the bank of frame id, frameBounds[b] the x edges of the bank's frames in
 * its strip and frameOffsetX[id] the frame's x anchor, measured from its left edge. Image pairs
 * are (offset, length) of each bank's image in its packed block.
 */
public interface EnemyConstants
{
	// --- Hero: bank 0 standing (4 frames, 64x32), bank 1 crouching (2 frames, 32x20), block 1 ---
	int imagePairs[] = {0, 400, 400, 300};
	/** Frame ids of the hero states 0..15 (named apart from Sprite.sequences, which Hero fills from it): idle, crouch, walk, crouch walk, jump wind-up, rise,
	 * fall, landing, the attacks of weapons 0, 2, 1 and 3, hurt, fall hurt, dying, dead. */
	int heroSequences[][] = {
		{0, 1}, {4}, {0, 1, 2, 3}, {4, 5}, {4}, {2}, {3}, {4},
		{1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3},
		{0, 5, 0, 5}, {5, 4}, {5, 4, 5, 4}, {5}
	};
	/**
	 * Frame ids 0..3 are in bank 0 and 4..5 in bank 1, so bank 1 starts at id 4.
	 */
	byte frameBases[] = {0, 4};
	byte frameIndices[] = {0, 0, 0, 0, 1, 1};
	/**
	 * Bank 0's strip holds four 16-px frames (edges 0..64), bank 1's two (edges 0..32).
	 */
	short frameBoundsTable[][] = {{0, 16, 32, 48, 64}, {0, 16, 32}};
	/**
	 * Every hero frame is anchored 8 px in, the middle of a 16-px frame.
	 */
	short frameOffsetTable[] = {8, 8, 8, 8, 8, 8};

	// --- Enemies: one bank of 3 frames, 72 px wide, a kind's own height, block 2 ---
	/** States 0..5: patrol, chase, strike, hurt, recover (the extra frames), death (nothing). */
	int enemySequences[][] = {{0, 1}, {0, 1, 2, 1}, {2, 2, 0}, {1, 2, 1}, {998, 999, 998, 999}, {-1}};
	/**
	 * The single enemy bank starts at frame id 0 and holds ids 0..2.
	 */
	byte enemyFrameBase[] = {0};
	byte enemyFrameIndex[] = {0, 0, 0};
	/**
	 * Three 24-px frames across the 72-px strip; the anchor 12 is each frame's middle.
	 */
	short enemyFrameBounds[][] = {{0, 24, 48, 72}};
	short enemyFrameOffsetX[] = {12, 12, 12};

	/**
	 * Each kind's image is 200 bytes long, at offset 200 times (kind - 1) in block 2.
	 */
	int enemy1Images[] = {0, 200};
	/**
	 * These name the very arrays of the shared enemy tables, so changing one kind's table changes
	 * all nine.
	 */
	int enemy1Sequences[][] = enemySequences;
	byte enemy1FrameBase[] = enemyFrameBase;
	byte enemy1FrameIndex[] = enemyFrameIndex;
	short enemy1FrameBounds[][] = enemyFrameBounds;
	short enemy1FrameOffsetX[] = enemyFrameOffsetX;

	int enemy2Images[] = {200, 200};
	int enemy2Sequences[][] = enemySequences;
	byte enemy2FrameBase[] = enemyFrameBase;
	byte enemy2FrameIndex[] = enemyFrameIndex;
	short enemy2FrameBounds[][] = enemyFrameBounds;
	short enemy2FrameOffsetX[] = enemyFrameOffsetX;

	int enemy3Images[] = {400, 200};
	int enemy3Sequences[][] = enemySequences;
	byte enemy3FrameBase[] = enemyFrameBase;
	byte enemy3FrameIndex[] = enemyFrameIndex;
	short enemy3FrameBounds[][] = enemyFrameBounds;
	short enemy3FrameOffsetX[] = enemyFrameOffsetX;

	int enemy4Images[] = {600, 200};
	int enemy4Sequences[][] = enemySequences;
	byte enemy4FrameBase[] = enemyFrameBase;
	byte enemy4FrameIndex[] = enemyFrameIndex;
	short enemy4FrameBounds[][] = enemyFrameBounds;
	short enemy4FrameOffsetX[] = enemyFrameOffsetX;

	int enemy5Images[] = {800, 200};
	int enemy5Sequences[][] = enemySequences;
	byte enemy5FrameBase[] = enemyFrameBase;
	byte enemy5FrameIndex[] = enemyFrameIndex;
	short enemy5FrameBounds[][] = enemyFrameBounds;
	short enemy5FrameOffsetX[] = enemyFrameOffsetX;

	int enemy6Images[] = {1000, 200};
	int enemy6Sequences[][] = enemySequences;
	byte enemy6FrameBase[] = enemyFrameBase;
	byte enemy6FrameIndex[] = enemyFrameIndex;
	short enemy6FrameBounds[][] = enemyFrameBounds;
	short enemy6FrameOffsetX[] = enemyFrameOffsetX;

	int enemy7Images[] = {1200, 200};
	int enemy7Sequences[][] = enemySequences;
	byte enemy7FrameBase[] = enemyFrameBase;
	byte enemy7FrameIndex[] = enemyFrameIndex;
	short enemy7FrameBounds[][] = enemyFrameBounds;
	short enemy7FrameOffsetX[] = enemyFrameOffsetX;

	int enemy8Images[] = {1400, 200};
	int enemy8Sequences[][] = enemySequences;
	byte enemy8FrameBase[] = enemyFrameBase;
	byte enemy8FrameIndex[] = enemyFrameIndex;
	short enemy8FrameBounds[][] = enemyFrameBounds;
	short enemy8FrameOffsetX[] = enemyFrameOffsetX;

	int enemy9Images[] = {1600, 200};
	int enemy9Sequences[][] = enemySequences;
	byte enemy9FrameBase[] = enemyFrameBase;
	byte enemy9FrameIndex[] = enemyFrameIndex;
	short enemy9FrameBounds[][] = enemyFrameBounds;
	short enemy9FrameOffsetX[] = enemyFrameOffsetX;

	/** Frames 998 and 999 in Sprite.extraImage (32 px wide): x edges and x anchors. */
	short extraBounds[] = {0, 16, 32};
	/**
	 * Anchor 8 is the middle of each 16-px extra frame.
	 */
	short extraOffsets[] = {8, 8};

	// --- Rules ---
	/** Health and kill score by enemy kind 1..9. */
	int enemyHealth[] = {0, 2, 3, 3, 4, 2, 3, 2, 4, 3};
	int enemyScore[] = {0, 100, 150, 150, 200, 100, 150, 100, 200, 250};
	/** What an enemy loses to a hit of type (weapon) 0..3, by difficulty stage 0..2. */
	int damage[][] = {{2, 1, 1}, {3, 2, 1}, {2, 2, 1}, {4, 3, 2}};
	/** What the hero loses to enemy kind 1..9; 9 is also the fall. */
	int damageTable[] = {0, 2, 2, 2, 3, 0, 2, 2, 3, 2};
	/** The hero's maximum energy. */
	int energyMax[] = {12};
	/** Score of the pickup effect types 0..5 (times the stage). */
	int scoreValues[] = {10, 50, 20, 20, 30, 20};
	/** x edges of the pieces of Hero.hintImage. */
	short hintOffsets[] = {0, 8, 16, 24, 32};

	// --- Game-over scene, animation frames 0..3 ---
	int bobOffsets[] = {0, 2};
	/** The rope strip: two frames 8 px wide, each anchored 4 px in. */
	int ropeStarts[] = {0, 8, 16};
	/**
	 * Anchor 4 is the middle of each 8-px rope frame.
	 */
	int ropeOffsets[] = {4, 4};
	int ropeFrames[] = {0, 1, 0, 1};
	/** The trail strip: three frames 12 px wide, each anchored 6 px in. */
	int frameStarts[] = {0, 12, 24, 36};
	int xOffsets[] = {6, 6, 6};
	/**
	 * The left frames 0, 1, 2, 1 and the right frames 2, 1, 0, 1 run as mirrors of each other.
	 */
	int leftFrames[] = {0, 1, 2, 1};
	int rightFrames[] = {2, 1, 0, 1};
}
