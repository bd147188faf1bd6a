/*
 * Drives the running game through the Phone helper under the InPhone runner: each test presses or
 * holds keys, waits on a condition, and then checks the static state of SuslikCanvas, GameScreen
 * and Hero. Most tests start at level 0 through Phone.play(0). Changes to the hero or enemies
 * during play are made inside Phone.held rather than by plain assignment. Screens are identified
 * by number, and game states by the number Phone.untilGame waits for.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Jobs 4 to 7 and 9: level choice, play, finishing a level, lives and death, pause. */
@RunWith(InPhone.class)
public class PlayTest {

    @Test
    public void levelChoiceStartsOnlyUnlockedLevels() {
        // Screen 6 is the level list. With only level 0 unlocked, the first item is the level's
        // name and every later one is masked as ???.
        Phone.open(0, 6);
        String[] items = Phone.texts(SuslikCanvas.menuItems);
        assertEquals(Messages.texts[1], items[0]);
        assertEquals("???", items[1]);
        // Selecting the masked second item must leave screen 6 showing.
        Phone.key(Phone.DOWN, Phone.SELECT);
        assertEquals("a locked level does not start", 6, Phone.screen());
        Phone.key(Phone.UP, Phone.SELECT);
        // State 1 is the one WorldTest sets up for normal play, so the level has begun.
        Phone.untilGame(1);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(Messages.texts[85], String.join(" ", Phone.texts(GameScreen.messageText)));
    }

    @Test
    public void playLevel() {
        Phone.play(0);
        final Hero hero = GameScreen.hero;
        int x = hero.posX;
        // Holding the right key for 600 ms moves the fixed-point posX forward.
        Phone.hold(Phone.RIGHT, 600);
        assertTrue("walks right", hero.posX > x);
        Phone.key(Phone.UP);
        // Phase 2 is the jump; phase 0 is back on the ground.
        assertEquals("jumps", 2, hero.phase);
        Phone.until("lands", new Phone.Check() {
            public boolean holds() {
                return hero.phase == 0;
            }
        });
        Phone.key(Phone.POUND);
        assertEquals("# cycles the weapon", 1, Hero.weapon);
        // One press moved the weapon from 0 to 1. After four presses in all, it has cycled back to
        // 0.
        Phone.key(Phone.POUND, Phone.POUND, Phone.POUND);
        assertEquals(0, Hero.weapon);

        Enemy enemy = GameScreen.actors[0];
        Phone.kill(enemy);
        // One kill adds the score for that enemy's kind, and the kills label shows 1.
        assertEquals(EnemyConstants.enemyScore[enemy.kind], GameScreen.score);
        assertEquals("1", Phone.text(GameScreen.killsLabel));

        Phone.held(new Runnable() {
            public void run() {
                // 40 * 24 is 960 pixels. Because * binds tighter than <<, this is 960 << 16 in
                // posX's 16.16 fixed-point form.
                hero.posX = 40 * 24 << 16;
            }
        });
        // Three ticks give the camera time to catch up with the jump in position.
        Phone.sleep(3 * Phone.TICK);
        assertTrue("the camera follows", TileMap.cameraX > 30 * 24);
    }

    @Test
    public void finishLevel() throws Exception {
        Phone.play(0);
        Phone.winLevel();
        assertEquals(Messages.texts[41], String.join(" ", Phone.texts(GameScreen.descriptionText)));
        // Winning level 0 unlocks level 1 and stores the level's score.
        assertEquals(1, SuslikCanvas.maxUnlockedLevel);
        assertEquals(GameScreen.score, SuslikCanvas.levelScores[0]);
        RecordStore store = RecordStore.openRecordStore("suslik", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 begins with the stage index as an int and the music flag as a boolean, followed
        // by the highest unlocked level. This is the field order RulesTest checks.
        saved.readInt();
        saved.readBoolean();
        assertEquals("the unlock is saved", 1, saved.readInt());

        // Selecting on the result screen starts the following level.
        Phone.key(Phone.SELECT);
        Phone.untilGame(1);
        assertEquals("on to the next level", 1, GameScreen.levelIndex);
    }

    @Test
    public void deathCostsALifeThenTheGameIsOver() {
        Phone.play(0);
        final Hero hero = GameScreen.hero;
        final Enemy enemy = GameScreen.actors[0];
        Phone.held(new Runnable() {
            public void run() {
                // The hero is placed 288 pixels in, with one point of energy, so a single blow
                // ends this life.
                hero.posX = 12 * 24 << 16;
                Hero.energy = 1;
            }
        });
        final int lives = Hero.lives;
        Phone.until("an enemy's blow kills", new Phone.Check() {
            public boolean holds() {
                // While the enemy is idle and more than 30 pixels off, it is moved to 40 pixels
                // right of the hero at his height. Setting flipped to true makes it face left,
                // toward him, so it attacks again and again until a life is lost.
                if (enemy.aiState == 0 && Math.abs(enemy.posX - hero.posX) > 30 << 16) {
                    enemy.posX = hero.posX + (40 << 16);
                    enemy.posY = hero.posY;
                    enemy.flipped = true;
                }
                return Hero.lives < lives;
            }
        });
        Phone.untilGame(1);
        // After the death, play resumes with the hero back at his spawn point and his energy full.
        assertEquals("respawned", Hero.spawnX, hero.posX);
        assertEquals(EnemyConstants.energyMax[0], Hero.energy);

        Phone.held(new Runnable() {
            public void run() {
                // With no lives left, the next deadly blow leads to state 3 rather than a respawn.
                Hero.lives = 0;
                Hero.energy = 1;
            }
        });
        hero.triggerAction(true, 1);
        Phone.untilGame(3);
        Phone.until("the game-over scene", new Phone.Check() {
            public boolean holds() {
                // Substate 4 of that state is the game-over scene.
                return GameScreen.substate == 4;
            }
        });
        Phone.key(Phone.SELECT);
        Phone.untilGame(1);
        // Retrying restores the level's starting number of lives.
        assertEquals("retry: the level starts anew", Hero.levelCaps[0], Hero.lives);
    }

    @Test
    public void pauseMenuAndHiddenCanvas() {
        Phone.play(0);
        // The right soft key opens screen 23, a menu with four items.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(23);
        assertEquals(4, SuslikCanvas.menuItems.length);
        Phone.key(Phone.DOWN, Phone.SELECT);
        Phone.untilScreen(10);
        // Screen 10, opened from the pause menu, shows two items instead of its usual list.
        assertEquals("no difficulty while paused", 2, SuslikCanvas.menuItems.length);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(23);
        // The first item of the pause menu resumes play.
        Phone.key(Phone.UP, Phone.SELECT);
        Phone.untilGame(1);

        // Hiding and then showing the canvas raises the hidden flag, which draws the pause box.
        // Any key clears it and brings up the pause menu.
        GMidlet.screen.hideNotify();
        GMidlet.screen.showNotify();
        assertTrue("the pause box", SuslikCanvas.hidden);
        Phone.key(Phone.SELECT);
        assertFalse("any key resumes", SuslikCanvas.hidden);
        Phone.untilScreen(23);

        // The fourth item goes to screen 24. Confirming there returns to screen 2 and drops the
        // canvas's gameScreen reference.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.untilScreen(24);
        Phone.key(Phone.SELECT);
        Phone.untilScreen(2);
        assertNull(Phone.get(SuslikCanvas.class, "gameScreen"));
    }
}
