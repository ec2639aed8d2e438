import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryJobsTest extends FightJobs {
    /** A paid story: each stage won brings the next opponent, and the seventh unlocks a fighter for good. */
    @Test
    public void storyRunsToTheUnlockWhichIsKeptAfterARestart() throws Exception {
        toStory(true);
        // Not yet activated; finishing the seventh stage sets it.
        assertFalse(((Boolean) phone.get("activated")).booleanValue());
        // The opponent of each stage, in order.
        byte[] order = (byte[]) phone.get("storyOpponents");
        for (int stage = 0; stage < 7; stage++) {
            waitForText();
            assertEquals(order[stage], phone.getInt("enemyId"));
            winStoryStage();
        }
        // Up to 2000 frames for the ending to reach the main menu.
        assertTrue(phone.reaches(2, 2000));
        assertTrue(((Boolean) phone.get("activated")).booleanValue());
        phone.stop();
        phone = Phone.start(false);
        assertTrue(phone.reaches(2, 400));
        assertTrue(((Boolean) phone.get("activated")).booleanValue());
    }

    /** A story saved on the way to the main menu is listed after a restart, loads into its stage, outlives a failed save and is deleted. */
    @Test
    public void savedStoryLoadsIntoItsStageAndIsDeleted() throws Exception {
        toStory(true);
        winStoryStage();
        storyRoundStarts();
        // Stage 1's opponent, compared after the load.
        int opponent = phone.getInt("enemyId");
        leaveFight();
        // Leaving a story asks to save (state 60), and the left soft key saves.
        assertTrue(phone.reaches(60, 50));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(2, 100));
        phone.stop();
        phone = Phone.start(false);
        storyMenu();
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        // The load restores what was saved: stage 1 after one win, with the same opponent.
        assertEquals(4, phone.getInt("gameMode"));
        assertEquals(1, phone.getInt("storyStage"));
        assertEquals(opponent, phone.getInt("enemyId"));
        assertEquals(1, phone.getInt("storyChapter"));
        assertTrue(((Boolean) phone.get("deathMode")).booleanValue());
        storyRoundStarts();
        // A save that fails as it is written keeps the one before it.
        leaveFight();
        // Clearing storyTextFile makes the write fail.
        phone.set("storyTextFile", null);
        phone.press(Phone.LEFT_SOFT);
        storyMenu();
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        storyRoundStarts();
        leaveFight();
        // The right soft key leaves without saving, so the earlier save remains.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(2, 100));
        storyMenu();
        // Down to delete, then fire twice to confirm. Afterwards the sf_savestory record store is
        // gone.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(phone.reaches(22, 100));
        assertFalse((Boolean) phone.call("hasRecordStore", "sf_savestory"));
    }

    /** Pause menu, main menu, confirmed. */
    private void leaveFight() throws Exception {
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(58, 50));
        phone.press(Phone.LEFT_SOFT);
    }

    /** From the main menu, story mode with a save: its menu 61. */
    private void storyMenu() throws Exception {
        // Needs a saved story: with one, story opens its menu 61 instead of the notice.
        assertTrue(phone.reaches(2, 400));
        modeMenu();
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(61, 50));
    }
}
