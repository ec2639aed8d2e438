import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AiLevelPurchaseJobTest extends FightJobs {
    @Test
    public void easyIsBoughtThenPlayedAtAiLevel0AndUnpaidGoesBackToTheModeMenu() throws Exception {
        activated();
        toAiLevels();
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(22, 100));
        assertFalse(phone.paid("storyModeOffer"));
        phone.billingAnswers(true);
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(34, 100));
        assertTrue(phone.paid("storyModeOffer"));
        phone.press(Phone.LEFT, Phone.FIRE);
        pickFirstFightersAndFight(false);
        assertEquals(0, phone.getInt("storyChapter"));
    }
}
