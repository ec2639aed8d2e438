/*
 * Buys AI levels and locked fighters through Billing once the game is activated. Each test first
 * presses with Billing answering unpaid and checks that nothing opens. It then calls
 * billingAnswers(true) and repeats the same keys, so the charge's answer is the only change
 * between the two tries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Once activated, the AI levels and fighters that are bought: unpaid they stay closed, paid they open. */
public class PaidSelectJobsTest extends FightJobs {
    @Test
    public void easyIsBoughtThenPlayedAtAiLevel0AndUnpaidGoesBackToTheModeMenu() throws Exception {
        activated();
        toAiLevels();
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(22, 100));
        // Billing answers unpaid until billingAnswers(true), so easy sends the player back to the
        // mode menu, state 22.
        assertFalse(phone.paid("storyModeOffer"));
        phone.billingAnswers(true);
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(34, 100));
        assertTrue(phone.paid("storyModeOffer"));
        phone.press(Phone.LEFT, Phone.FIRE);
        pickFirstFightersAndFight(false);
        // storyChapter holds the chosen AI level: easy, one step left, gives 0, where
        // SelectJobsTest's normal gives 1.
        assertEquals(0, phone.getInt("storyChapter"));
    }

    @Test
    public void lockedFighterIsBoughtAndStaysUnlockedAfterARestart() throws Exception {
        activated();
        toAiLevels();
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(23, 50));
        // The third fighter shown is leona, locked until angerUnlocked.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // The state never leaves 23 here, so reaches returns at once; the fields read next rely on
        // press's own frame waits.
        assertTrue(phone.reaches(23, 100));
        assertEquals(4, phone.getInt("promptIndex"));
        assertFalse(unlocked());
        phone.billingAnswers(true);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(23, 100));
        assertTrue(unlocked());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(24, 50));
        assertEquals("leona", phone.get("playerName"));
        phone.stop();
        phone = Phone.start(false);
        assertTrue(unlocked());
    }

    private boolean unlocked() throws Exception {
        return ((Boolean) phone.get("angerUnlocked")).booleanValue();
    }
}
