import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryJobTest extends FightJobs {
    /** A paid story: each stage won brings the next opponent, and the seventh unlocks a fighter for good. */
    @Test
    public void storyRunsToTheUnlockWhichIsKeptAfterARestart() throws Exception {
        toStory(true);
        assertFalse(((Boolean) phone.get("activated")).booleanValue());
        byte[] order = (byte[]) phone.get("storyProgress");
        for (int stage = 0; stage < 7; stage++) {
            waitForText();
            assertEquals(order[stage], phone.getInt("enemyId"));
            winStoryStage();
        }
        assertTrue(phone.reaches(2, 2000));
        assertTrue(((Boolean) phone.get("activated")).booleanValue());
        phone.stop();
        phone = Phone.start(false);
        assertTrue(phone.reaches(2, 400));
        assertTrue(((Boolean) phone.get("activated")).booleanValue());
    }
}
