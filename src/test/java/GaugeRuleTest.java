/*
 * Checks addCharge's rollover of the power gauge into stocks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaugeRuleTest extends FightRules {
    /** A full gauge of 128 turns into one stock, up to three. */
    @Test
    public void fullGaugeTurnsIntoAStockUpToThree() throws Exception {
        Object player = phone.get("playerFighter");
        phone.set("playerFighter.power", 100);
        phone.set("playerFighter.powerStock", 0);
        // 100 + 40 = 140 passes 128, leaving 12 and one stock.
        phone.call("addCharge", player, 40);
        assertEquals(1, phone.getInt("playerFighter.powerStock"));
        assertEquals(12, phone.getInt("playerFighter.power"));
        phone.set("playerFighter.powerStock", 2);
        // 12 + 200 passes 128 at stock 2; the stock stops at 3 and the gauge ends at 0, not 84.
        phone.call("addCharge", player, 200);
        assertEquals(3, phone.getInt("playerFighter.powerStock"));
        assertEquals(0, phone.getInt("playerFighter.power"));
    }
}
