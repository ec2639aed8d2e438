/*
 * Checks that a guarding defender takes a twentieth of the attacker's first move damage only while
 * facing the attacker.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GuardRuleTest extends FightRules {
    /** Guarding while facing the attacker cuts a hit to a twentieth; from behind, it does not. */
    @Test
    public void guardHoldsOnlyAgainstAnAttackerInFront() throws Exception {
        Object player = phone.get("playerFighter");
        Object opponent = phone.get("playerFighter.opponent");
        int damage = ((int[]) phone.get("playerFighter.moveDamages"))[0];
        // Facing 1 looks left, so an opponent right of the player faces him with 1, otherwise with
        // 2.
        int front = phone.getInt("playerFighter.posX") < phone.getInt("playerFighter.opponent.posX") ? 1 : 2;
        phone.set("playerFighter.opponent.facing", front);
        phone.set("playerFighter.opponent.action", (short) 3584);
        int health = phone.getInt("playerFighter.opponent.health");
        phone.call("applyHit", opponent, player);
        // Integer division: a damage of 45 costs 2 health.
        assertEquals(health - damage / 20, phone.getInt("playerFighter.opponent.health"));
        // 3 - front swaps 1 and 2, turning the opponent's back.
        phone.set("playerFighter.opponent.facing", 3 - front);
        phone.set("playerFighter.opponent.action", (short) 3584);
        health = phone.getInt("playerFighter.opponent.health");
        phone.call("applyHit", opponent, player);
        assertEquals(health - damage, phone.getInt("playerFighter.opponent.health"));
    }
}
