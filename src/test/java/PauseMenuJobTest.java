/*
 * Opens the pause menu, state 10, from a fight and checks three of its jobs. Continuing keeps the
 * same fighter object, help returns to the pause menu rather than the main menu, and leaving asks
 * in state 58 before reaching the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuJobTest extends FightJobs {
    @Test
    public void pauseMenuContinuesHelpsAndLeaves() throws Exception {
        phone = Phone.start(true);
        toFight(false);
        Object fighter = phone.get("playerFighter");
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(10, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 50));
        assertEquals(fighter, phone.get("playerFighter"));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(7, 50));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(10, 50));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(58, 50));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(2, 100));
    }
}
