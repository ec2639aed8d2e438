import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FighterPurchaseJobTest extends FightJobs {
    @Test
    public void lockedFighterIsBoughtAndStaysUnlockedAfterARestart() throws Exception {
        activated();
        toAiLevels();
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(23, 50));
        // The third fighter shown is leona, locked until angerUnlocked.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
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
