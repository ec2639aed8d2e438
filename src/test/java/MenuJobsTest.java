/*
 * Drives the main menu through Phone's emulated keys and checks each job by the game state and
 * canvas fields read back by reflection. Every test starts from a phone with no saved data and
 * waits out the logo to state 2. LEFT and RIGHT move the highlighted item, which screenMode holds,
 * and FIRE opens it. The @After hook ends each game and waits for it before the next test starts
 * another; the key test also restarts without wiping data to see what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs a player reaches from the main menu without a fight. */
public class MenuJobsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Allows up to 400 frames, at the 5 ms frame delay Phone sets, for the logo to give way to the
     * main menu in state 2.
     */
    private void mainMenu() throws Exception {
        phone = Phone.start(true);
        assertTrue(phone.reaches(2, 400));
    }

    @Test
    public void startShowsTheLogoThenTheMainMenu() throws Exception {
        phone = Phone.start(true);
        // Read straight after start, without waiting, so it still sees the opening state 0 before
        // the logo passes.
        assertEquals(0, phone.state());
        assertTrue(phone.reaches(2, 400));
        assertEquals(0, phone.getInt("screenMode"));
    }

    @Test
    public void helpOpensAndGoesBack() throws Exception {
        mainMenu();
        // Item 3 (sound) is always skipped: the third step lands on help.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, phone.getInt("screenMode"));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(7, 50));
        assertTrue(((String[]) phone.get("helpLines")).length > 1);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(2, 50));
    }

    @Test
    public void aboutShowsTheSettingsText() throws Exception {
        mainMenu();
        // Four steps right, with sound skipped, land on the item after help.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(8, 50));
        assertTrue(((String[]) phone.get("aboutLines")).length > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(2, 50));
    }

    @Test
    public void keySettingsAreSavedAndStillThereAfterARestart() throws Exception {
        mainMenu();
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(31, 50));
        // Special 1, then key 9 for it: special 3 takes its old key 7.
        phone.press(Phone.RIGHT, Phone.FIRE, '9', Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(2, 50));
        // Read before the restart and again after start(false), which keeps the record store
        // files, so the second read shows the saved bindings.
        assertArrayEquals(new byte[] {0, 9, 8, 7}, (byte[]) phone.get("keyBindings"));
        phone.stop();
        phone = Phone.start(false);
        assertArrayEquals(new byte[] {0, 9, 8, 7}, (byte[]) phone.get("keyBindings"));
    }

    @Test
    public void exitAsksThenShowsTheMoreGamesPageThenEnds() throws Exception {
        mainMenu();
        // One step left from item 0 wraps round to item 6, the exit.
        phone.press(Phone.LEFT);
        assertEquals(6, phone.getInt("screenMode"));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(55, 50));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(57, 50));
        phone.press(Phone.RIGHT_SOFT);
        // ended turns true only once the game has cleared its MIDlet instance, which can take a
        // few frames after the key.
        phone.waitFrames(5);
        assertTrue(phone.ended());
    }

    @Test
    public void moreGamesAsksBeforeOpeningTheLinkAndEnding() throws Exception {
        mainMenu();
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(56, 50));
        // The left soft key answers no.
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(2, 50));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(57, 50));
        phone.press(Phone.FIRE);
        phone.waitFrames(5);
        assertTrue(phone.ended());
    }
}
