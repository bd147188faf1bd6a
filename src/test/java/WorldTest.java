/*
 * Sets up level 0 directly, with no menus, then calls Hero, Enemy, Tile and TileMap methods by
 * hand to check pickups, damage and death, hits on enemies, shot placement, collision, and that
 * every map can be won. Positions are in 16.16 fixed point: << 16 turns pixels into posX or posY,
 * and >> 16 turns them back. The helper methods col and row find the hero's map cell. run feeds
 * the hero updates 50 ms at a time, and take puts a pickup on layer 1 under him.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * The rules of play: pickups, the hero's damage, death and respawn, hits on enemies, collision on
 * the map, the exit, and the ten level maps. The game's thread waits on the splash meanwhile.
 */
@RunWith(InPhone.class)
public class WorldTest {
    private Hero hero;

    /**
     * Each test starts in state 1 on level 0: score 0, five kills left, goal met, a fresh map and
     * hero, and no enemies, so nothing moves except what the test drives.
     */
    @Before
    public void level() {
        Phone.untilScreen(0);
        GameScreen.stageIndex = 1;
        GameScreen.state = 1;
        GameScreen.score = 0;
        GameScreen.killsLeft = 5;
        GameScreen.goalReached = true;
        GameScreen.levelIndex = 0;
        GameScreen.tileMap = new TileMap(0);
        hero = GameScreen.hero = GameScreen.tileMap.createHero();
        GameScreen.actors = new Enemy[0];
    }

    /** Puts a pickup under the hero and lets him take it. */
    private void take(int tile) {
        // Layer 1 holds the pickups. handleTile picks up whatever lies in the hero's cell.
        TileMap.setTile(col(), row(), 1, (byte) tile);
        Phone.call(hero, "handleTile");
        assertEquals("taken once", -1, TileMap.tileAt(col(), row(), 1));
    }

    private int col() {
        // Converts the fixed-point x to pixels, then the pixels to a column.
        return TileMap.colAt(hero.posX >> 16);
    }

    private int row() {
        return TileMap.rowAt(hero.posY >> 16);
    }

    /** Runs the hero's update for ms with the keys held, 50 ms a tick. */
    private void run(int ms, int held) {
        // Makes ceil(ms / 50) updates: 1000 ms gives 20, and 100 ms gives 2. In held, 8 walks
        // right and 4 enters an exit.
        for (int t = 0; t < ms; t += 50)
            hero.update(50, held, 0, 0);
    }

    @Test
    public void pickupsAndTheirCaps() {
        // Tile 11 adds 2 energy, from 5 to 7, and scores. Tile 13 fills energy to the maximum,
        // even from 11.
        Hero.energy = 5;
        take(11);
        assertEquals(7, Hero.energy);
        assertEquals(EnemyConstants.scoreValues[0], GameScreen.score);
        Hero.energy = 11;
        take(13);
        assertEquals(EnemyConstants.energyMax[0], Hero.energy);

        Hero.lives = 1;
        Hero.energy = 3;
        // Tile 28 adds a life and refills energy, but never goes beyond the level's cap on lives.
        take(28);
        assertEquals(2, Hero.lives);
        assertEquals(EnemyConstants.energyMax[0], Hero.energy);
        Hero.lives = Hero.levelCaps[0];
        take(28);
        assertEquals("lives capped", Hero.levelCaps[0], Hero.lives);

        // Tiles 14 and 27 each hand over a weapon (1 and 2) with 5 shots.
        take(14);
        assertEquals(1, Hero.weapon);
        assertEquals(5, Hero.ammo[1]);
        take(27);
        assertEquals(2, Hero.weapon);
        assertEquals(5, Hero.ammo[2]);

        // Tiles 29 and 30 form a left and right pair. Taking either half also removes the other,
        // and the pair adds 20 shots to weapon 1: 5 becomes 25. From 90, the total is held at 99.
        TileMap.setTile(col() + 1, row(), 1, (byte) 30);
        take(29);
        assertEquals(25, Hero.ammo[1]);
        assertEquals("the pair's right half goes too", -1, TileMap.tileAt(col() + 1, row(), 1));
        Hero.ammo[1] = 90;
        TileMap.setTile(col() - 1, row(), 1, (byte) 29);
        take(30);
        assertEquals("ammo capped", 99, Hero.ammo[1]);
        assertEquals(-1, TileMap.tileAt(col() - 1, row(), 1));

        // Tiles 15 and 31 form a pair stacked vertically, 15 above 31. The pair gives weapon 3 two
        // shots, and both halves go whichever one is taken.
        TileMap.setTile(col(), row() + 1, 1, (byte) 31);
        take(15);
        assertEquals(3, Hero.weapon);
        assertEquals(2, Hero.ammo[3]);
        assertEquals(-1, TileMap.tileAt(col(), row() + 1, 1));
        TileMap.setTile(col(), row() - 1, 1, (byte) 15);
        take(31);
        assertEquals(4, Hero.ammo[3]);
        assertEquals(-1, TileMap.tileAt(col(), row() - 1, 1));
    }

    @Test
    public void heroDamageDeathLivesAndRespawn() {
        // A second blow while the first is still playing returns false and changes nothing. The
        // hero starts at 12 energy.
        assertTrue(hero.triggerAction(true, 4));
        assertFalse("hits do not stack", hero.triggerAction(true, 4));
        run(1000, 0);
        assertEquals(0, hero.phase);
        assertEquals(12 - EnemyConstants.damageTable[4], Hero.energy);

        // Blow kind 5 plays out but leaves energy as it was.
        hero.triggerAction(false, 5);
        run(1000, 0);
        assertEquals("kind 5 costs no energy", 12 - EnemyConstants.damageTable[4], Hero.energy);

        // Kind 9 puts the hero in phase 5 and costs damageTable[9].
        hero.triggerAction(false, 9);
        assertEquals("9 is the fall", 5, hero.phase);
        run(1000, 0);
        assertEquals(12 - EnemyConstants.damageTable[4] - EnemyConstants.damageTable[9], Hero.energy);

        int lives = Hero.lives;
        // Moving the hero 100 pixels off his spawn lets the respawn be seen as a jump back to
        // spawnX.
        hero.posX += 100 << 16;
        Hero.energy = 1;
        hero.triggerAction(true, 1);
        run(3000, 0);
        assertEquals("a death costs a life", lives - 1, Hero.lives);
        assertEquals(Hero.spawnX, hero.posX);
        assertEquals(EnemyConstants.energyMax[0], Hero.energy);
        // State 4 is the wipe played after a death.
        assertEquals("the wipe", 4, GameScreen.state);

        Hero.lives = 0;
        Hero.energy = 1;
        hero.triggerAction(true, 1);
        run(3000, 0);
        // With no lives left, the same deadly blow makes isDead true and brings no respawn.
        assertTrue("no lives left", hero.isDead());
    }

    @Test
    public void hitsOnEnemiesByWeaponAndDifficulty() {
        // Level 0's first enemy is kind 1. aiState 4 is its hit reaction, 5 a recovery, 6 dead.
        Enemy enemy = GameScreen.tileMap.loadEnemies(0)[0];
        assertEquals(1, enemy.kind);
        enemy.hit(0);
        while (enemy.aiState == 4)
            enemy.tick(50);
        // On stage 1, weapon 0 kills it, its score is added, and killsLeft goes from 5 to 4.
        assertEquals("weapon 0 kills kind 1 on the easy level", 6, enemy.aiState);
        assertEquals(EnemyConstants.enemyScore[1], GameScreen.score);
        assertEquals("a kill counts", 4, GameScreen.killsLeft);

        // Stage 3 takes damage from column 2 of the damage table. The enemy is placed 30 pixels
        // left of the hero and facing left, away from him.
        GameScreen.stageIndex = 3;
        enemy = GameScreen.tileMap.loadEnemies(0)[0];
        enemy.posX = hero.posX - (30 << 16);
        enemy.flipped = true;
        enemy.hit(0);
        while (enemy.aiState == 4)
            enemy.tick(50);
        assertEquals("survives on the hard level", 0, enemy.aiState);
        // It survives with health reduced by damage[0][2], and the hit turns it round to face the
        // hero.
        assertEquals(EnemyConstants.enemyHealth[1] - EnemyConstants.damage[0][2], enemy.health);
        assertFalse("turns to the hero", enemy.flipped);
        enemy.hit(3);
        while (enemy.aiState == 4)
            enemy.tick(50);
        assertEquals(6, enemy.aiState);
        // The first kill scored once on stage 1 and this one three times on stage 3: 1 + 3 gives 4
        // times enemyScore[1].
        assertEquals("scores by difficulty", EnemyConstants.enemyScore[1] * 4, GameScreen.score);

        GameScreen.stageIndex = 1;
        enemy = GameScreen.tileMap.loadEnemies(0)[0];
        enemy.hit(2);
        while (enemy.aiState == 4)
            enemy.tick(50);
        // Hit type 2 goes through recovery state 5 before state 6, and the kill is counted only
        // when state 6 is reached.
        assertEquals("hit type 2 recovers first", 5, enemy.aiState);
        int kills = GameScreen.killsLeft;
        while (enemy.aiState == 5)
            enemy.tick(50);
        assertEquals(6, enemy.aiState);
        assertEquals(kills - 1, GameScreen.killsLeft);
        enemy.hit(0);
        // A dead enemy ignores any later hit.
        assertEquals("the dead take no hits", 6, enemy.aiState);
    }

    @Test
    public void shotTilesSitAtTheSpritesHeightAndAFullPoolKeepsItsStrip() {
        // The shot pool is emptied and the second image strip is cleared, so the first spawn takes
        // slot 0.
        java.util.Arrays.fill(Tile.pool, null);
        Tile.imageSetTwo = null;
        hero.spawnTile(10);
        // Since - binds tighter than <<, the offset (10 - offsetY) is counted in pixels and then
        // shifted into fixed point.
        assertEquals("the offset is in pixels", hero.posY - (10 - hero.offsetY << 16), Tile.pool[0].y);
        for (int i = 1; i < Tile.pool.length; i++)
            hero.spawnTile(10);
        // The pool is already full, so this spawn is dropped and imageSet stays 1. drawAll must
        // then draw the full pool without failing.
        Tile.spawn(hero.posX, hero.posY, 2);
        assertEquals("a dropped spawn changes no strip", 1, Tile.imageSet);
        Tile.drawAll(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void wallsFloorsPlatformsAndTheExit() {
        // Outside the map on layer 2: the left side reads as wall (0), below reads as floor (0),
        // and above reads as open (-1).
        assertEquals("left of the map is wall", 0, TileMap.tileAt(-1, 3, 2));
        assertEquals("below the map is floor", 0, TileMap.tileAt(3, TileMap.rows, 2));
        assertEquals("above the map is open", -1, TileMap.tileAt(3, -1, 2));

        int wall = 9;
        assertTrue(TileMap.isSolid(TileMap.tileAt(wall, row(), 2)));
        // Starting two columns before the wall at column 9 and walking right for 1.5 s, the hero
        // stops with x + 6 still short of the wall's first pixel.
        hero.posX = TileMap.columnStart(wall - 2) << 16;
        run(1500, 8);
        assertTrue("stops at the wall", (hero.posX >> 16) + 6 < TileMap.columnStart(wall));

        // Because + binds tighter than <<, 12 pixels into column 5 is shifted as a whole. After
        // 100 ms to settle, a single update with the jump input raises him through the platform
        // above, and he lands on top of row 7.
        hero.posX = TileMap.columnStart(5) + 12 << 16;
        run(100, 0);
        hero.update(50, 1, 1, 0);
        run(2000, 0);
        assertEquals("jumps up through the platform and lands on it", TileMap.rowStart(7) - 1, hero.posY >> 16);

        // Column 61 on the floor of row 9 is the exit tile, 4 on layer 2. While kills remain,
        // walking onto it leaves the game in state 1.
        hero.posX = TileMap.columnStart(61) + 12 << 16;
        hero.posY = TileMap.rowStart(9) - 1 << 16;
        run(300, 8);
        assertEquals(4, TileMap.tileAt(col(), row(), 2));
        assertEquals("the closed exit leads nowhere", 1, GameScreen.state);
        // At 0 kills, one update opens the exit by setting TileMap.disabled. Holding 4 on it then
        // leads to state 2.
        GameScreen.killsLeft = 0;
        run(50, 0);
        assertTrue("the exit opens", TileMap.disabled);
        run(100, 4);
        assertEquals("the result screen", 2, GameScreen.state);
    }

    @Test
    public void everyLevelCanBeWonAtEveryDifficulty() {
        boolean[] pickups = new boolean[32], kinds = new boolean[10];
        for (int level = 0; level < 10; level++) {
            // tileAt and columns are static, so after the constructor they read the map just
            // built.
            TileMap map = new TileMap(level);
            assertNotNull(map.createHero());
            int exits = 0, traps = 0;
            for (int c = 0; c < TileMap.columns; c++)
                for (int r = 0; r < TileMap.rows; r++) {
                    // Each map needs exactly one exit on layer 2 and at least one tile 30 on layer
                    // 0. The pickup kinds on layer 1 are gathered across all levels.
                    exits += TileMap.tileAt(c, r, 2) == 4 ? 1 : 0;
                    traps += TileMap.tileAt(c, r, 0) == 30 ? 1 : 0;
                    if (TileMap.tileAt(c, r, 1) >= 0)
                        pickups[TileMap.tileAt(c, r, 1)] = true;
                }
            assertEquals(1, exits);
            assertTrue(traps > 0);
            for (int stage = 1; stage <= 3; stage++) {
                int kills = GameScreen.killsTable[level][stage - 1];
                int target = GameScreen.targetTable[level][0];
                // For each stage, there must be enough enemies for the kills needed plus any owed
                // target kill. When a target is owed, at least one enemy must be of the target
                // kind.
                Enemy[] enemies = map.loadEnemies(kills - 1);
                int targets = 0;
                for (Enemy e : enemies) {
                    kinds[e.kind] = true;
                    targets += e.kind == target ? 1 : 0;
                }
                int owed = GameScreen.targetTable[level][1];
                assertTrue("level " + level + " has enough enemies", enemies.length >= kills + owed);
                assertTrue("level " + level + " has its target", owed == 0 || targets > 0);
            }
        }
        // Across the ten levels, each of the ten pickup tiles and each enemy kind from 1 to 9 must
        // appear at least once.
        for (int tile : new int[] {11, 12, 13, 14, 15, 27, 28, 29, 30, 31})
            assertTrue("pickup " + tile, pickups[tile]);
        for (int kind = 1; kind <= 9; kind++)
            assertTrue("enemy kind " + kind, kinds[kind]);
    }
}
