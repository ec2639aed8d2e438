import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays an activated versus fight in game mode 1, with a round clock of at most 99, and wins two
 * rounds to reach the main menu.
 */
public class SurvivalJobTest extends FightJobs {
    @Test
    public void versusFightInSurvivalModeIsBestOfThree() throws Exception {
        activated();
        toFight(false);
        assertEquals(1, phone.getInt("gameMode"));
        assertTrue(phone.getInt("roundTimeLeft") <= 99);
        assertTrue(hitTakesHealth());
        win(2);
        assertTrue(phone.reaches(2, 2000));
    }
}
