/*
 * Opens the tutorial through states 28 and 27, then presses one key per step: UP, FIRE, then 0, 7,
 * 8, 1 and 9. tutorialStep must count from 1 to 7 before a last FIRE reaches the mode menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialJobTest extends FightJobs {
    @Test
    public void tutorialRunsToItsEnd() throws Exception {
        phone = Phone.start(true);
        assertTrue(phone.reaches(2, 400));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(28, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(27, 100));
        int[] keys = {Phone.UP, Phone.FIRE, '0', '7', '8', '1', '9'};
        for (int step = 0; step < keys.length; step++) {
            pressWhenIdle(keys[step]);
            assertEquals(step + 1, phone.getInt("tutorialStep"));
        }
        pressWhenIdle(Phone.FIRE);
        assertTrue(phone.reaches(22, 100));
    }
}
