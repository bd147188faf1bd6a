import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 1, 2, 15 and 16, in the order a player meets them: start, loading, exit, restart. */
@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void job01_startAsksForSound() throws Exception {
        // Screen 0, the sound prompt, is the display's current canvas. The "suslik" record store
        // already exists at this point.
        Phone.untilScreen(0);
        assertSame(GMidlet.screen, Display.getDisplay(GMidlet.instance).getCurrent());
        assertEquals(Messages.texts[63], Phone.text(SuslikCanvas.titleLabel));
        assertEquals(Messages.texts[50], Phone.text(SuslikCanvas.leftLabel));
        assertTrue("the settings store", java.util.Arrays.asList(RecordStore.listRecordStores()).contains("suslik"));
        // Selecting on the prompt turns sound on and moves to loading.
        Phone.key(Phone.SELECT);
        assertTrue(SuslikCanvas.soundEnabled);
        Phone.untilScreen(1);
    }

    @Test
    public void job02_loadingThenPressAnyKey() {
        Phone.untilScreen(1);
        // Screen 1 has loaded the gopher image and shows one title. When loading is done, the
        // title changes to a second text.
        assertNotNull("the gopher picture", Phone.get(SuslikCanvas.class, "suslikImage"));
        assertEquals(Messages.texts[73], Phone.text(SuslikCanvas.titleLabel));
        Phone.until("press any key", new Phone.Check() {
            public boolean holds() {
                return Messages.texts[0].equals(Phone.text(SuslikCanvas.titleLabel));
            }
        });
        assertTrue(SoundPlayer.isActive());
        // Any key, a digit included, moves from loading to screen 2.
        Phone.key('7');
        Phone.untilScreen(2);
    }

    @Test
    public void job15_exitAfterConfirmation() throws Exception {
        Phone.mainMenu();
        // These values are the ones job16 checks after the restart. Confirming the exit must
        // therefore have saved them.
        GameScreen.stageIndex = 3;
        SuslikCanvas.musicEnabled = false;
        SuslikCanvas.maxUnlockedLevel = 4;
        SuslikCanvas.levelScores[3] = 1234;
        Phone.open(6, 25);
        // Screen 25 asks before exiting. The right soft key cancels back to screen 2.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
        Phone.open(6, 25);
        // Selecting on it confirms, and the MIDlet instance is cleared once it is destroyed.
        Phone.key(Phone.SELECT);
        Phone.until("the MIDlet is destroyed", new Phone.Check() {
            public boolean holds() {
                return GMidlet.instance == null;
            }
        });
    }

    @Test
    public void job16_savedStateSurvivesARestart() throws Exception {
        // InPhone.boot returns a new loader in which the game starts again. Its classes are
        // separate types from the test's own, so fields are read by name.
        ClassLoader phone = (ClassLoader) ClassLoader.getSystemClassLoader().loadClass("InPhone")
                .getDeclaredMethod("boot").invoke(null);
        final Class<?> canvas = phone.loadClass("SuslikCanvas");
        final Field stage = phone.loadClass("GameScreen").getField("stageIndex");
        // The stage index turning 3 shows the saved settings have loaded.
        Phone.until("the settings load", new Phone.Check() {
            public boolean holds() throws Exception {
                return stage.getInt(null) == 3;
            }
        });
        assertFalse(canvas.getField("musicEnabled").getBoolean(null));
        assertEquals(4, canvas.getField("maxUnlockedLevel").getInt(null));
        // levelScores is not public, so it is made accessible before being read.
        Field scores = canvas.getDeclaredField("levelScores");
        scores.setAccessible(true);
        assertEquals(1234, ((int[]) scores.get(null))[3]);
    }
}
