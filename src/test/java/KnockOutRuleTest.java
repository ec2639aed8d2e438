/*
 * Checks that applyHit reports a knock-out, and that the running fight then tallies the round and
 * stops its clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KnockOutRuleTest extends FightRules {
    /** A knock-out ends the round: the loser falls, the clock stops and the round is tallied. */
    @Test
    public void knockOutDecidesTheRound() throws Exception {
        Object player = phone.get("playerFighter");
        Object opponent = phone.get("playerFighter.opponent");
        // With 10 health left and sequence 0 as the attacker's move, the hit is expected to knock
        // out; health is then held at 0, not below.
        phone.set("playerFighter.opponent.health", 10);
        ((int[]) phone.get("playerFighter.animState"))[1] = 0;
        assertTrue((Boolean) phone.call("applyHit", opponent, player));
        assertEquals(0, phone.getInt("playerFighter.opponent.health"));
        assertEquals(770, phone.getInt("playerFighter.opponent.action"));
        // Passes enableAi the fixture's disableAi argument, then waits up to 600 frames for the
        // tally.
        phone.call("enableAi", -2);
        for (int i = 0; i < 600 && phone.getInt("playerRoundsWon") == 0; i++) {
            phone.waitFrames(1);
        }
        assertEquals(1, phone.getInt("playerRoundsWon"));
        assertFalse(((Boolean) phone.get("roundClockRunning")).booleanValue());
    }
}
