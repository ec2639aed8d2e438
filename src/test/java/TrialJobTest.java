/*
 * Without activation, toFight gives the trial in game mode 3. One won round ends it at the main
 * menu, and Billing's unpaid answer leaves the activation item unpaid, even after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialJobTest extends FightJobs {
    @Test
    public void trialFightEndsInTheActivationPromptWhichComesBackUnpaid() throws Exception {
        phone = Phone.start(true);
        toFight(false);
        assertEquals(3, phone.getInt("gameMode"));
        win(1);
        assertTrue(phone.reaches(2, 2000));
        assertEquals(2, phone.getInt("soundMode"));
        assertFalse(phone.paid("activationItem"));
        phone.stop();
        phone = Phone.start(false);
        assertFalse(phone.paid("activationItem"));
    }
}
