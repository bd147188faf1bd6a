/*
 * Plays the last level through to its exit, checks the result text and that the highest unlocked
 * level is 9, then follows on to the credits and back to the main menu.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Job 8: beating level 10 leads to the final text and the credits, then the menu. */
@RunWith(InPhone.class)
public class LastLevelTest {

    @Test
    public void lastLevelLeadsToTheCredits() {
        Phone.play(9);
        Phone.winLevel();
        assertEquals(Messages.texts[42], String.join(" ", Phone.texts(GameScreen.descriptionText)));
        assertEquals(9, SuslikCanvas.maxUnlockedLevel);
        Phone.key(Phone.SELECT);
        Phone.untilGame(5);
        Phone.until("the credits", new Phone.Check() {
            public boolean holds() {
                return GameScreen.substate == 2;
            }
        });
        // Line breaks in the stored text become spaces to match the labels joined with spaces, and
        // trim drops blanks at either end.
        assertEquals(Messages.texts[44].replace('\n', ' '), String.join(" ", Phone.texts(GameScreen.descriptionText)).trim());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }
}
