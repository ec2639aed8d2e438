import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeOutRuleTest extends FightRules {
    /** When the clock runs out with both fighters standing, the one with more health wins. */
    @Test
    public void timeOutGivesTheRoundToTheHealthier() throws Exception {
        phone.set("playerFighter.opponent.health", 100);
        // With no time left the round ends on its next check. Up to 600 frames are allowed.
        phone.set("roundTimeLeft", 0);
        for (int i = 0; i < 600 && phone.getInt("playerRoundsWon") == 0; i++) {
            phone.waitFrames(1);
        }
        assertEquals(1, phone.getInt("playerRoundsWon"));
        assertEquals(3840, phone.getInt("playerFighter.opponent.action"));
    }
}
