import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeRuleTest extends FightJobs {
    /** Challenge 1 allows no lost round: the first round lost fails it. */
    @Test
    public void aLostRoundFailsTheFirstChallenge() throws Exception {
        activated();
        toChallenge();
        phone.press(Phone.FIRE);
        roundStarts();
        phone.set("playerFighter.health", -1);
        phone.call("applyHit", phone.get("playerFighter"), phone.get("playerFighter.opponent"));
        assertTrue(phone.reaches(32, 2000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(2, 100));
    }
}
