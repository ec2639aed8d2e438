import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopJobTest extends FightJobs {
    @Test
    public void shopAnswersUnpaidAndTheFightGoesOn() throws Exception {
        activated();
        toFight(false);
        Object fighter = phone.get("playerFighter");
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(9, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertEquals(0, phone.getInt("overlayState"));
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertFalse(phone.paid("angerItem"));
        assertEquals(fighter, phone.get("playerFighter"));
    }
}
