import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

/** The fight rules the jobs rest on, run by the game's own code in a running fight. */
abstract class FightRules {
    Phone phone;

    @Before
    public void fight() throws Exception {
        phone = Phone.start(true);
        assertTrue(phone.reaches(2, 400));
        // By keys alone: main menu, mode menu, AI level, fighter, opponent, then survival mode
        // into the fight.
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(phone.reaches(3, 200));
        // Waits for the round banner to end.
        for (int i = 0; i < 300 && ((Boolean) phone.get("keyLocked")).booleanValue(); i++) {
            phone.waitFrames(1);
        }
        // Held still, so that only the rules under test move the fighters.
        phone.set("keyLocked", true);
        phone.call("disableAi", -2);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }
}
