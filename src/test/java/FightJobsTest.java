import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs in and around a fight. */
public class FightJobsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** From the main menu, skipping the tutorial: versus, normal AI, the first fighters. */
    private void toFight(boolean deathMode) throws Exception {
        assertTrue(phone.reaches(2, 400));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(22, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(23, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(24, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(44, 50));
        if (deathMode) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        // The round starts once the round banner has played.
        for (int i = 0; i < 300 && ((Boolean) phone.get("keyLocked")).booleanValue(); i++) {
            phone.waitFrames(1);
        }
        assertFalse(((Boolean) phone.get("keyLocked")).booleanValue());
    }

    /** The player walks up to the opponent and attacks, until the opponent has lost health. */
    private void hitOpponent() throws Exception {
        int health = phone.getInt("playerFighter.opponent.health");
        for (int i = 0; i < 300 && phone.state() == 3 && phone.get("playerFighter") != null
                && phone.getInt("playerFighter.opponent.health") == health; i++) {
            int gap = phone.getInt("playerFighter.opponent.posX") - phone.getInt("playerFighter.posX");
            phone.press(Math.abs(gap) > 40 ? (gap > 0 ? Phone.RIGHT : Phone.LEFT) : Phone.FIRE);
        }
    }

    /** Knocks the opponent out in every round, through the game's own hit, until the fight ends. */
    private void winUntilLeaving() throws Exception {
        for (int i = 0; i < 3000 && phone.state() == 3; i++) {
            Object opponent = phone.get("playerFighter") == null ? null : phone.get("playerFighter.opponent");
            if (opponent != null && phone.getInt("playerFighter.opponent.health") > 0
                    && !((Boolean) phone.get("keyLocked")).booleanValue()) {
                phone.set("playerFighter.opponent.health", -1);
                phone.call("applyHit", opponent, phone.get("playerFighter"));
            }
            phone.waitFrames(1);
        }
    }

    /** A phone whose game is activated: the trial fight, and the test has billing answer paid. */
    private void activated() throws Exception {
        phone = Phone.start(true);
        phone.billingAnswers(true);
        toFight(false);
        winUntilLeaving();
        assertTrue(phone.reaches(2, 2000));
        assertTrue(phone.paid("activationItem"));
        phone.billingAnswers(false);
    }

    private void pressWhenIdle(int key) throws Exception {
        for (int i = 0; i < 500 && (phone.getInt("playerFighter.action") != 0 || phone.getInt("playerFighter.opponent.action") != 0); i++) {
            phone.waitFrames(1);
        }
        phone.press(key);
    }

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
            assertEquals(step + 1, phone.getInt("cgOffsetY"));
        }
        pressWhenIdle(Phone.FIRE);
        assertTrue(phone.reaches(22, 100));
    }

    @Test
    public void trialFightEndsInTheActivationPromptWhichComesBackUnpaid() throws Exception {
        phone = Phone.start(true);
        toFight(false);
        assertEquals(3, phone.getInt("gameMode"));
        winUntilLeaving();
        assertTrue(phone.reaches(2, 2000));
        assertEquals(2, phone.getInt("soundMode"));
        assertFalse(phone.paid("activationItem"));
        phone.stop();
        phone = Phone.start(false);
        assertFalse(phone.paid("activationItem"));
    }

    /** Hits take health, the rounds end by knock-out, and two won rounds end the match. */
    @Test
    public void versusFightInSurvivalModeIsBestOfThree() throws Exception {
        activated();
        toFight(false);
        assertEquals(1, phone.getInt("gameMode"));
        assertTrue(phone.getInt("selectionCount") <= 99);
        int health = phone.getInt("playerFighter.opponent.health");
        hitOpponent();
        assertTrue(phone.getInt("playerFighter.opponent.health") < health);
        winUntilLeaving();
        assertEquals(2, phone.getInt("helpPageCount"));
        assertTrue(phone.reaches(2, 200));
    }

    @Test
    public void versusFightInDeathModeIsOneRoundOf200() throws Exception {
        activated();
        toFight(true);
        assertEquals(1, phone.getInt("gameMode"));
        assertTrue(((Boolean) phone.get("storyCleared")).booleanValue());
        assertTrue(phone.getInt("selectionCount") > 99);
        winUntilLeaving();
        assertEquals(1, phone.getInt("helpPageCount"));
        assertTrue(phone.reaches(2, 200));
    }

    @Test
    public void pauseMenuContinuesHelpsAndLeaves() throws Exception {
        phone = Phone.start(true);
        toFight(false);
        Object fighter = phone.get("playerFighter");
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(10, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 50));
        assertEquals(fighter, phone.get("playerFighter"));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(7, 50));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(10, 50));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(58, 50));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.reaches(2, 100));
    }

    @Test
    public void shopAnswersUnpaidAndTheFightGoesOn() throws Exception {
        activated();
        toFight(false);
        Object fighter = phone.get("playerFighter");
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(9, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertEquals(0, phone.getInt("overlayState"));
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.reaches(3, 100));
        assertFalse(phone.paid("angerItem"));
        assertEquals(fighter, phone.get("playerFighter"));
    }
}
