/*
 * Checks one ordinary hit through applyHit in a held fight. There is no knock-out, and the
 * defender loses exactly the attacker's move damage. The attacker's gauge gains a quarter of that
 * damage and the defender's an eighth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DamageRuleTest extends FightRules {
    /** A hit with the attacker's current move takes that move's damage, and both gauges fill. */
    @Test
    public void hitTakesTheMovesDamageAndChargesTheGauges() throws Exception {
        Object player = phone.get("playerFighter");
        Object opponent = phone.get("playerFighter.opponent");
        // Gauges and stocks start at zero, so the powers read after the hit are the charges alone;
        // with a damage of 40 they would be 10 and 5.
        phone.set("playerFighter.power", 0);
        phone.set("playerFighter.opponent.power", 0);
        phone.set("playerFighter.powerStock", 0);
        phone.set("playerFighter.opponent.powerStock", 0);
        int[] moves = (int[]) phone.get("playerFighter.moveIds");
        int[] damages = (int[]) phone.get("playerFighter.moveDamages");
        ((int[]) phone.get("playerFighter.animState"))[1] = moves[2];
        phone.set("playerFighter.powerTimer", 0);
        int health = phone.getInt("playerFighter.opponent.health");
        assertFalse((Boolean) phone.call("applyHit", opponent, player));
        assertEquals(health - damages[2], phone.getInt("playerFighter.opponent.health"));
        assertEquals(damages[2] / 4, phone.getInt("playerFighter.power"));
        assertEquals(damages[2] / 8, phone.getInt("playerFighter.opponent.power"));
    }
}
