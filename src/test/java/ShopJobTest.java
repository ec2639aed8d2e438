import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Opens the in-fight shop, state 9, with the right soft key and buys its two items. One test keeps
 * Billing's unpaid answer and the other calls billingAnswers(true) first. FIRE buys the first
 * item; the second is bought after one step down. Each buy returns to the fight, state 3, and in
 * the unpaid test the fighter object is unchanged, so the fight goes on rather than restarting.
 */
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

    @Test
    public void shopSellsInvincibilityForTheFightAndAngerForGood() throws Exception {
        activated();
        phone.billingAnswers(true);
        toFight(false);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(9, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertEquals(1, phone.getInt("overlayState"));
        // overlayState 1 and demoTimer at 50 mark the bought invincibility; unpaid, overlayState
        // stays 0.
        assertEquals(50, phone.getInt("demoTimer"));
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertEquals(3, phone.getInt("playerFighter.powerStock"));
        // The anger item fills powerStock to 3 and power to 127 while invincibility stays on.
        assertEquals(127, phone.getInt("playerFighter.power"));
        assertTrue(((Boolean) phone.get("invincibleActive")).booleanValue());
        assertTrue(phone.paid("angerItem"));
        // Owned, the second item is no longer shown: down stays on the first.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
        assertTrue(phone.reaches(9, 50));
        assertEquals(0, phone.getInt("screenMode"));
        phone.stop();
        phone = Phone.start(false);
        assertTrue(phone.paid("angerItem"));
    }
}
