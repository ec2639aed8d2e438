import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;

/** Playing a fight: the helpers that the fight job tests share. */
abstract class FightJobs {
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** From the main menu, skipping the tutorial: versus, normal AI, the first fighters. */
    void toFight(boolean deathMode) throws Exception {
        toAiLevels();
        phone.press(Phone.FIRE);
        pickFirstFightersAndFight(deathMode);
    }

    /** From the main menu, skipping the tutorial, to the AI-level screen of a versus fight. */
    void toAiLevels() throws Exception {
        assertTrue(phone.reaches(2, 400));
        modeMenu();
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
    }

    /** From the fighter pick screen: the first fighter and opponent, then the fight. */
    void pickFirstFightersAndFight(boolean deathMode) throws Exception {
        assertTrue(phone.reaches(23, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(24, 50));
        phone.press(Phone.FIRE);
        pickMode(deathMode);
        roundStarts();
    }

    /** On the survival or death mode screen (44): the one asked for, then into the fight. */
    void pickMode(boolean deathMode) throws Exception {
        assertTrue(phone.reaches(44, 50));
        if (deathMode) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Enters the fight, which starts once the round banner has played. */
    void roundStarts() throws Exception {
        assertTrue(phone.reaches(3, 100));
        await("keyLocked", false);
    }

    /** Waits, up to 600 frames, until the game's flag of that name has that value. */
    void await(String flag, boolean value) throws Exception {
        // One frame a pass, so 600 passes bound the wait. The assert then fails if the flag never
        // took the value.
        for (int i = 0; i < 600 && ((Boolean) phone.get(flag)).booleanValue() != value; i++) {
            phone.waitFrames(1);
        }
        assertEquals(value, phone.get(flag));
    }

    /** From the main menu, skipping the tutorial, to the mode menu. */
    void modeMenu() throws Exception {
        // Fire, then the right soft key, skips the tutorial to the mode menu (22).
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(phone.reaches(22, 50));
    }

    /** The player walks up to the opponent and attacks, until a hit has taken health either way. */
    boolean hitTakesHealth() throws Exception {
        int health = phone.getInt("playerFighter.health") + phone.getInt("playerFighter.opponent.health");
        // Gives up once the fight leaves state 3.
        for (int i = 0; i < 300 && phone.state() == 3; i++) {
            if (phone.getInt("playerFighter.health") + phone.getInt("playerFighter.opponent.health") < health) {
                return true;
            }
            int gap = phone.getInt("playerFighter.opponent.posX") - phone.getInt("playerFighter.posX");
            // More than 40 apart, it walks toward the opponent; closer than that, it attacks.
            phone.press(Math.abs(gap) > 40 ? (gap > 0 ? Phone.RIGHT : Phone.LEFT) : Phone.FIRE);
        }
        return false;
    }

    /** Knocks the opponent out, through the game's own hit, in each of that many rounds. */
    void win(int rounds) throws Exception {
        for (int round = 0; round < rounds; round++) {
            // Waits until the round runs: state 3, keys unlocked and the rounds won still at this
            // round's count. That way the knock-out is not spent while the last round is ending.
            for (int i = 0; i < 1500 && (phone.state() != 3 || ((Boolean) phone.get("keyLocked")).booleanValue()
                    || phone.getInt("playerRoundsWon") != round); i++) {
                phone.waitFrames(1);
            }
            knockOut("playerFighter.opponent", "playerFighter");
        }
    }

    /** The loser is knocked out through the game's own hit by the winner. */
    void knockOut(String loser, String winner) throws Exception {
        // Health below 0, so the next hit leaves none whatever it takes.
        phone.set(loser + ".health", -1);
        phone.call("applyHit", phone.get(loser), phone.get(winner));
    }

    /** A phone whose game is activated: the trial fight, and the test has billing answer paid. */
    void activated() throws Exception {
        phone = Phone.start(true);
        // Billing answers paid only for the trial's activation.
        phone.billingAnswers(true);
        toFight(false);
        win(1);
        // Winning the trial fight returns to the main menu (2), with the activation bought.
        assertTrue(phone.reaches(2, 2000));
        assertTrue(phone.paid("activationItem"));
        // Refused again, so later purchases are not paid unless a test asks.
        phone.billingAnswers(false);
    }

    /** From the main menu of an activated game: challenge mode at normal AI, to the challenge's screen. */
    void toChallenge() throws Exception {
        modeMenu();
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue(phone.reaches(34, 50));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(30, 50));
    }

    /** An activated game whose test pays the story: story at normal AI, the first fighter, to its first stage. */
    void toStory(boolean deathMode) throws Exception {
        activated();
        // Paid again, this time for the story purchase.
        phone.billingAnswers(true);
        modeMenu();
        // Left then fire picks story mode.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.reaches(34, 100));
        assertTrue(phone.paid("storyModeItem"));
        phone.press(Phone.FIRE);
        assertTrue(phone.reaches(25, 50));
        phone.press(Phone.FIRE);
        pickMode(deathMode);
        assertTrue(phone.reaches(3, 100));
    }

    /** Waits for the story's next text box. */
    void waitForText() throws Exception {
        await("dialogVisible", true);
    }

    /** Reads that many of the story's text boxes, each paged and closed by fire. */
    void readText(int boxes) throws Exception {
        for (int box = 0; box < boxes; box++) {
            waitForText();
            Object lines = phone.get("dialogLines");
            // A box has moved on once dialogLines is another list object; fire is pressed at most
            // ten times.
            for (int page = 0; page < 10 && phone.get("dialogLines") == lines; page++) {
                phone.press(Phone.FIRE);
            }
        }
    }

    /** Reads a story stage's opening text, until its round runs. */
    void storyRoundStarts() throws Exception {
        readText(3);
        await("roundClockRunning", true);
    }

    /** A one-round story stage: its opening text, the opponent knocked out once the round runs, its closing text. */
    void winStoryStage() throws Exception {
        storyRoundStarts();
        knockOut("playerFighter.opponent", "playerFighter");
        readText(3);
    }

    void pressWhenIdle(int key) throws Exception {
        awaitIdle();
        phone.press(key);
    }

    /** Waits, up to 500 frames, until both fighters stand idle. */
    void awaitIdle() throws Exception {
        // Action 0 is standing idle.
        for (int i = 0; i < 500 && (phone.getInt("playerFighter.action") != 0 || phone.getInt("playerFighter.opponent.action") != 0); i++) {
            phone.waitFrames(1);
        }
    }
}
