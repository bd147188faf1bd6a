/*
 * Drives the main menu inside the phone and checks the screens it opens: cursor moves and their
 * stops, the records list and its reset as saved in RMS, the sound, music and difficulty options
 * and their effect on a new game, help paging, the about screen's code and the site item. Tests
 * reach the main menu, screen 2, through Phone.mainMenu, which gets there from the splash, a menu
 * or play, and most tests end back on it.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Jobs 3 and 10 to 14, and 17: the main menu and the screens it opens. */
@RunWith(InPhone.class)
public class MenuTest {

    @Test
    public void mainMenuMovesAndOpens() {
        Phone.mainMenu();
        String[] items = Phone.texts(SuslikCanvas.menuItems);
        assertEquals(7, items.length);
        assertEquals("the site item, since the JAD has SiteURL", Messages.texts[40], items[5]);
        assertEquals(0, SuslikCanvas.menuCursor);
        Phone.key(Phone.UP);
        assertEquals("stops at the top", 0, SuslikCanvas.menuCursor);
        // Key '8' moves the cursor down one, like DOWN, and '2' moves it up one.
        Phone.key('8');
        assertEquals(1, SuslikCanvas.menuCursor);
        // Seven presses from item 1 would reach 8, so the cursor has to stop at 6, the last of the
        // 7 items.
        for (int i = 0; i < 7; i++)
            Phone.key(Phone.DOWN);
        assertEquals("stops at the bottom", 6, SuslikCanvas.menuCursor);
        // From 6, '2' gives 5, and four UPs give 1.
        Phone.key('2', Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(1, SuslikCanvas.menuCursor);
        Phone.key(Phone.SELECT);
        Phone.untilScreen(9);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void recordsShowScoresAndReset() throws Exception {
        Phone.mainMenu();
        // Scores and the unlock are set directly, so the records screen built next shows them.
        SuslikCanvas.levelScores[0] = 100;
        SuslikCanvas.levelScores[1] = 250;
        SuslikCanvas.maxUnlockedLevel = 1;
        Phone.open(1, 9);
        assertEquals("1." + Messages.texts[2], Phone.text(SuslikCanvas.levelMenuItems[1]));
        assertEquals("2.???", Phone.text(SuslikCanvas.levelMenuItems[2]));
        assertEquals("250", Phone.text(SuslikCanvas.scoreMenuItems[1]));
        // Item 10 holds the sum of the level scores with a "++" prefix: 100 + 250 = 350.
        assertEquals("++350", Phone.text(SuslikCanvas.scoreMenuItems[10]));

        // SOFT_LEFT asks for the reset; once the step reaches 2, SELECT confirms it and the
        // records screen comes back.
        Phone.key(Phone.SOFT_LEFT);
        Phone.untilStep(2);
        Phone.key(Phone.SELECT);
        Phone.untilScreen(9);
        assertEquals(0, SuslikCanvas.levelScores[1]);
        assertEquals(0, SuslikCanvas.maxUnlockedLevel);
        // Record 1 is read straight from RMS, so the check covers what was written, not only the
        // fields in memory.
        RecordStore store = RecordStore.openRecordStore("suslik", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // The offset, written as a sum, is 17.
        assertEquals("the reset is saved", 0, saved[4 + 1 + 4 + 1 + 4 + 3]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void optionsTurnSoundMusicAndDifficulty() {
        Phone.open(2, 10);
        String[] items = Phone.texts(SuslikCanvas.menuItems);
        assertEquals(Messages.texts[28] + Messages.texts[31], items[0]);
        assertEquals(Messages.texts[29] + Messages.texts[30], items[1]);
        assertEquals(Messages.texts[23], items[2]);

        // Each SELECT on the first option flips sound, and SoundPlayer follows it on and off.
        Phone.key(Phone.SELECT);
        assertTrue(SuslikCanvas.soundEnabled);
        assertTrue(SoundPlayer.isActive());
        Phone.key(Phone.SELECT);
        assertFalse(SoundPlayer.isActive());
        // Turning music off changes the label's suffix from texts[30] to texts[31].
        Phone.key(Phone.DOWN, Phone.SELECT);
        assertFalse(SuslikCanvas.musicEnabled);
        assertEquals(Messages.texts[29] + Messages.texts[31], Phone.text(SuslikCanvas.menuItems[1]));
        Phone.key(Phone.DOWN, Phone.SELECT);
        assertEquals(2, GameScreen.stageIndex);
        assertEquals(Messages.texts[24], Phone.text(SuslikCanvas.menuItems[2]));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);

        // A new game on level 0 shows the chosen difficulty in the hero's lives and the kills
        // needed.
        Phone.play(0);
        assertEquals("lives by difficulty", Hero.levelCaps[1], Hero.lives);
        assertEquals("kills needed by difficulty", GameScreen.killsTable[0][1], GameScreen.killsLeft);
    }

    @Test
    public void soundFollowsTheOptions() {
        Phone.open(2, 10);
        Phone.key(Phone.SELECT);
        assertTrue(SoundPlayer.isActive());
        // Sound is switched off behind the options' back, so neither a game sound nor the music
        // may start any of the ten clips.
        SoundPlayer.disableSound();
        SoundPlayer.play(1);
        SoundPlayer.startMusic();
        for (int i = 0; i < 10; i++)
            assertFalse("nothing plays while sound is off", SoundPlayer.isPlaying(i));
        // The option flag was still on, so this SELECT turns it off.
        Phone.key(Phone.SELECT);
        assertFalse(SuslikCanvas.soundEnabled);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void helpScrolls() {
        Phone.open(3, 12);
        assertEquals(Messages.texts[17], Phone.text(SuslikCanvas.titleLabel));
        Phone.sleep(3 * Phone.TICK);
        // listVisibleCount is the page size; one DOWN moves the offset by a whole page.
        int page = SuslikCanvas.listVisibleCount;
        assertTrue("longer than a page", SuslikCanvas.listItems.length > page);
        Phone.key(Phone.DOWN);
        assertEquals("by whole pages", page, SuslikCanvas.listOffset);
        // As many presses as there are items are more than enough to reach either end.
        for (int i = 0; i < SuslikCanvas.listItems.length; i++)
            Phone.key(Phone.DOWN);
        int last = SuslikCanvas.listOffset;
        assertTrue("stops on the last page", last < SuslikCanvas.listItems.length && last + page >= SuslikCanvas.listItems.length);
        for (int i = 0; i < SuslikCanvas.listItems.length; i++)
            Phone.key(Phone.UP);
        assertEquals("and at the top", 0, SuslikCanvas.listOffset);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void aboutShowsTheVersionAndTakesTheCode() {
        Phone.open(4, 22);
        String about = String.join("\n", Phone.texts(SuslikCanvas.listItems));
        assertTrue(about, about.contains(Messages.texts[82] + "1.0.0"));
        // Typing the digits of texts[107] on the about screen unlocks the cheat.
        for (char digit : Messages.texts[107].toCharArray())
            Phone.key(digit);
        assertTrue(SuslikCanvas.cheatUnlocked);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void siteGoesToTheHostAndBackToTheMenu() {
        Phone.mainMenu();
        while (SuslikCanvas.menuCursor < 5)
            Phone.key(Phone.DOWN);
        // Choosing the site item leads back to the main menu with no list shown.
        Phone.key(Phone.SELECT);
        Phone.untilScreen(2);
        assertFalse("the host took the request, so no address text follows", SuslikCanvas.gameLoaded);
        assertNull(SuslikCanvas.listItems);
    }
}
