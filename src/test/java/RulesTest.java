/*
 * Checks rules that sit below the menus by calling them directly, with no key presses: how
 * SuslikCanvas.wrapText splits lines, the layout of the settings record written by saveParams and
 * read back by loadParams, the buffer contract of readResource, and how GameScreen.countKill
 * updates killsLeft, goalReached and the kills label. The private loadParams is reached through
 * Phone.call. Each test sets the statics it depends on before it acts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** The rules under the menus: text wrapping, the settings record and the kill counter. */
@RunWith(InPhone.class)
public class RulesTest {

    /**
     * Adds up the size-1 width of each character, so widths can be built exactly from the same
     * measure wrapText uses.
     */
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
            w += TextLabel.charWidth(s.charAt(i), 1);
        return w;
    }

    @Test
    public void wrapTextBreaksAtSpacesWordsPunctuationAndNewlines() {
        int m = width("м");
        // A limit one pixel short of "мм мм " plus one more м fits the first two words and their
        // space, but not a third м. The line therefore breaks at the second space, and that space
        // is dropped.
        assertArrayEquals("at the last space, which is dropped", new String[] {"мм мм", "мм"},
                SuslikCanvas.wrapText("мм мм мм", width("мм мм ") + m - 1, 1));
        // At 4 * m + 1, four м fit and a fifth does not, so ten м split as 4, 4 and 2.
        assertArrayEquals("inside a word with no space", new String[] {"мммм", "мммм", "мм"},
                SuslikCanvas.wrapText("мммммммммм", 4 * m + 1, 1));
        // A full stop stays at the end of its line even when it goes past the limit, except when
        // it is the text's last character.
        assertArrayEquals("punctuation stays on its line", new String[] {"мммм.", "м"},
                SuslikCanvas.wrapText("мммм.м", 4 * m + 1, 1));
        assertArrayEquals("but not as the last character", new String[] {"мммм", "."},
                SuslikCanvas.wrapText("мммм.", 4 * m + 1, 1));
        // Two newlines in a row produce an empty line between them, and a null text returns null.
        assertArrayEquals(new String[] {"мм", "", "мм"}, SuslikCanvas.wrapText("мм\n\nмм", 100, 1));
        assertNull(SuslikCanvas.wrapText(null, 100, 1));
    }

    @Test
    public void settingsAreWrittenAndReadBackInFieldOrder() throws Exception {
        // Each field is given a value unlike its default so that the read-back proves it was
        // stored.
        GameScreen.stageIndex = 2;
        SuslikCanvas.musicEnabled = false;
        SuslikCanvas.maxUnlockedLevel = 5;
        SuslikCanvas.extraOptionEnabled = true;
        for (int i = 0; i < 10; i++)
            SuslikCanvas.levelScores[i] = 10 * i + 1;
        SuslikCanvas.saveParams();

        RecordStore store = RecordStore.openRecordStore("suslik", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 is laid out as: stage int, music boolean, highest unlocked level int,
        // extra-option boolean, then ten score ints. The read() of -1 proves nothing follows.
        assertEquals(2, record.readInt());
        assertFalse(record.readBoolean());
        assertEquals(5, record.readInt());
        assertTrue(record.readBoolean());
        for (int i = 0; i < 10; i++)
            assertEquals(10 * i + 1, record.readInt());
        assertEquals(-1, record.read());

        // The fields are overwritten before loading, so only the record can bring back the saved
        // values, such as 91 in slot 9.
        GameScreen.stageIndex = 1;
        SuslikCanvas.musicEnabled = true;
        SuslikCanvas.maxUnlockedLevel = 0;
        SuslikCanvas.extraOptionEnabled = false;
        SuslikCanvas.levelScores[9] = 0;
        Phone.call(SuslikCanvas.class, "loadParams");
        assertEquals(2, GameScreen.stageIndex);
        assertFalse(SuslikCanvas.musicEnabled);
        assertEquals(5, SuslikCanvas.maxUnlockedLevel);
        assertTrue(SuslikCanvas.extraOptionEnabled);
        assertEquals(91, SuslikCanvas.levelScores[9]);
    }

    /**
     * The timeout turns a read that never returns into a failure.
     */
    @Test(timeout = 10000)
    public void readResourceFillsABufferOfTheResourcesSize() {
        byte[] data = new byte[1 << 16];
        // A 64 KiB buffer gets the size. Reading again into a buffer of exactly that size must
        // return the same count and bytes.
        int size = SuslikCanvas.readResource(data, "m0", 0);
        byte[] exact = new byte[size];
        assertEquals(size, SuslikCanvas.readResource(exact, "m0", 0));
        assertArrayEquals(java.util.Arrays.copyOf(data, size), exact);
    }

    @Test
    public void countKillOwesTheFirstTargetKill() {
        GameScreen.levelIndex = 1;
        GameScreen.goalReached = false;
        // Level 1 has a target kind; its kill is owed on top of the plain kills.
        int target = GameScreen.targetTable[1][0];
        GameScreen.killsLeft = 3;
        GameScreen.countKill(-1);
        // The label reads plain kills left, then "+" and the target kills still owed. A kind of -1
        // is not the target and uses up one plain kill: 3 becomes 2, with the target still owed
        // (1).
        assertEquals("the level's start spends the extra kill", "2+1", Phone.text(GameScreen.killsLabel));
        // The first target kill settles the debt, clearing the owed 1 and leaving killsLeft at 2.
        GameScreen.countKill(target);
        assertTrue(GameScreen.goalReached);
        assertEquals("the target kill spends no kill", "2+0", Phone.text(GameScreen.killsLabel));
        GameScreen.countKill(target);
        assertEquals("a second target kill is a plain one", "1+0", Phone.text(GameScreen.killsLabel));
        // With the goal met, the last plain kill brings killsLeft to 0 and the label to "ОК!".
        GameScreen.countKill(2);
        assertEquals(0, GameScreen.killsLeft);
        assertEquals("ОК!", Phone.text(GameScreen.killsLabel));
    }

    @Test
    public void countKillOnALevelWithItsGoalMet() {
        GameScreen.levelIndex = 0;
        GameScreen.goalReached = true;
        GameScreen.killsLeft = 2;
        GameScreen.countKill(GameScreen.targetTable[0][0]);
        // With the goal already met, the label shows the number alone, and a target kill counts as
        // a plain one.
        assertEquals("1", Phone.text(GameScreen.killsLabel));
        GameScreen.countKill(1);
        assertEquals("ОК!", Phone.text(GameScreen.killsLabel));
        GameScreen.countKill(1);
        // Extra kills after 0 leave the counter at 0.
        assertEquals("never below 0", 0, GameScreen.killsLeft);
        assertEquals("ОК!", Phone.text(GameScreen.killsLabel));

        GameScreen.goalReached = false;
        GameScreen.levelIndex = 1;
        GameScreen.killsLeft = 0;
        // At 0 plain kills with the target not yet killed, a non-target kill keeps the owed 1 in
        // the label.
        GameScreen.countKill(3);
        assertEquals("no kills left, the target still owed", "0+1", Phone.text(GameScreen.killsLabel));
    }
}
