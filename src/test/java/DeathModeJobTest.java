/*
 * Drives an activated game into a versus fight with death mode picked. It checks the longer clock
 * and that one won round ends the fight at state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathModeJobTest extends FightJobs {
    @Test
    public void versusFightInDeathModeIsOneRoundOf200() throws Exception {
        activated();
        toFight(true);
        assertEquals(1, phone.getInt("gameMode"));
        assertTrue(((Boolean) phone.get("deathMode")).booleanValue());
        assertTrue(phone.getInt("roundTimeLeft") > 99);
        win(1);
        assertTrue(phone.reaches(2, 2000));
    }
}
