/*
 * Checks, in the fight FightRules sets up, that the special on key 9 throws a slash which hits an
 * opponent placed 75 units to the player's right, twice in a row.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectileRuleTest extends FightRules {
    /** Each slash that a special throws flies on and hits an opponent out of the move's own reach. */
    @Test
    public void everySlashHitsAnOpponentOutOfReach() throws Exception {
        Object opponent = phone.get("playerFighter.opponent");
        phone.call("enableAi", 0);
        phone.set("keyLocked", false);
        for (int slash = 0; slash < 2; slash++) {
            // Each pass refills powerStock to 3 and resets the opponent to action 0, so the second
            // slash starts like the first.
            phone.set("playerFighter.powerStock", 3);
            phone.call("setAction", opponent, (short) 0);
            phone.set("playerFighter.opponent.posX", phone.getInt("playerFighter.posX") + 75);
            int health = phone.getInt("playerFighter.opponent.health");
            phone.press('9');
            for (int i = 0; i < 40 && phone.getInt("playerFighter.opponent.health") == health; i++) {
                phone.waitFrames(1);
            }
            assertTrue(phone.getInt("playerFighter.opponent.health") < health);
            // Waits until the first slash is removed, so the second pass fires a new projectile.
            for (int i = 0; i < 60 && !((Boolean) phone.get("playerFighter.projectile.removed")).booleanValue(); i++) {
                phone.waitFrames(1);
            }
        }
    }
}
