/*
 * Starts each test at the mode menu, state 22, reached from the main menu by FIRE then the right
 * soft key. It checks which choices open while the game is unpaid. screenMode is read as the
 * highlighted item, so each move can be traced from its value. A closed choice keeps the state at
 * 22 and sets modeNotice to MODE_CLOSED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mode, AI level, fighter and opponent choice, and the modes that stay closed while unpaid. */
public class SelectJobsTest {
    private static final String MODE_CLOSED = "\u6a21\u5f0f\u672a\u5f00\u542f";
    private Phone phone;

    @Before
    public void modeMenu() throws Exception {
        phone = Phone.start(true);
        assertTrue(phone.reaches(2, 400));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(22, 50));
        // The mode menu opens on item 1, so one step left reaches item 0, and two steps right from
        // there reach item 2.
        assertEquals(1, phone.getInt("screenMode"));
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void storyAndChallengeStayClosedWhileUnpaid() throws Exception {
        phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(22, phone.state());
        assertEquals(MODE_CLOSED, phone.get("modeNotice"));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, phone.getInt("screenMode"));
        assertEquals(22, phone.state());
        assertEquals(MODE_CLOSED, phone.get("modeNotice"));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(2, 50));
    }

    @Test
    public void easyAndHardStayClosedWhileUnpaidAndNormalGoesOn() throws Exception {
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
        // From the level menu's start, left reaches easy; two steps right then reach hard; one
        // step left comes back to normal, which opens fighter select.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(34, phone.state());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(34, phone.state());
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(23, 50));
        assertEquals(1, phone.getInt("storyChapter"));
    }

    @Test
    public void fighterAndOpponentAreTheOnesPicked() throws Exception {
        phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(phone.reaches(23, 100));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(24, 50));
        String fighter = (String) phone.get("playerName");
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(44, 50));
        assertEquals(fighter, phone.get("playerName"));
        assertNotEquals(fighter, phone.get("enemyName"));
        String[] keys = (String[]) phone.get("characterKeys");
        // enemyName must be the characterKeys entry at enemyId, so the name and the index agree.
        assertEquals(phone.get("enemyName"), keys[phone.getInt("enemyId")]);
    }
}
