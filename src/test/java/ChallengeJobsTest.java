import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeJobsTest extends FightJobs {
    /** Activated: challenge 1 won leads to challenge 2, whose clock rule (20 seconds left) fails it. */
    @Test
    public void wonChallengeLeadsToTheNextWhichItsClockRuleFails() throws Exception {
        activated();
        toChallenge();
        // Challenges count from 0.
        assertEquals(0, phone.getInt("challengeIndex"));
        phone.press(Phone.FIRE);
        // Fire starts the challenge's fight.
        assertTrue(phone.reaches(3, 100));
        win(2);
        // State 33 follows the won challenge.
        assertTrue(phone.reaches(33, 2000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(30, 100));
        // Fire moves on to the second challenge, index 1.
        assertEquals(1, phone.getInt("challengeIndex"));
        phone.press(Phone.FIRE);
        roundStarts();
        // The clock is let run from 21, with the opponent held once both fighters stand idle, so
        // that only the clock can end the challenge: at 19 seconds left it is lost.
        awaitIdle();
        phone.call("disableAi", -1);
        phone.set("roundTimeLeft", 21);
        // State 32 follows a failed challenge, and fire there leads back to the main menu (2).
        assertTrue(phone.reaches(32, 200));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(2, 100));
    }

    /** Challenge 1 allows no lost round: the first round lost fails it. */
    @Test
    public void aLostRoundFailsTheFirstChallenge() throws Exception {
        activated();
        toChallenge();
        phone.press(Phone.FIRE);
        roundStarts();
        // Here the player is the loser.
        knockOut("playerFighter", "playerFighter.opponent");
        assertTrue(phone.reaches(32, 2000));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(2, 100));
    }
}
