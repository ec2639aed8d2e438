import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean paused;
    private boolean altHud;
    private static int baseOffset = 117;
    private static int cellPad = 24;
    private static int cellLimit = 100;
    private RecordStore recordStore;
    private int recordId = 0;
    private MenuScreen leftMenu;
    private MenuScreen rightMenu;
    private MenuScreen bonusState;
    private MenuScreen menuState;
    private String[] menuLabels;
    private int frameCounter;
    private boolean battleOver;
    private String currentCharacter;
    private String statusText;
    private int animTick;
    private int cursorIndex;
    private Image logoImage;
    private Image backImage;
    private byte difficulty;
    private int animFrame;
    private Image[] digitImages;
    private Image[] bgImages;
    private int[] bonusTable;
    private int[] sceneY;
    public static int sceneTimer = 0;
    private Image[][] tileImages;
    private RecordStore resourceStore;
    private static byte dialogKind;
    private int roundTime;
    private static int gameState;
    public String currentKey;
    private Fighter player;
    private Dialog dialogBox;
    private short[][] tileMap;
    private TextLines spriteList;
    private static byte[] stageOrder;
    private short bonusPoints;
    public static int gameMode;
    // index of the current line in mainScript
    private static int saveSlot;
    private static TextLines mainScript;
    private static Hashtable imageCache;
    // script variables, each entry is {name, value}
    private static TextLines triggerList;
    private int delayCounter;
    private boolean cutsceneActive;
    private int challengeIndex;
    /**
     * Each entry is a String[]: [0] name, [1] kind, [3] '|'-separated args or a script key, [4]
     * numeric id.
     */
    private TextLines triggers;
    private int triggerCount;
    private static long[] frameTimes;
    private static Random random;
    private boolean levelCleared;
    private int leftEnemies;
    private int rightEnemies;
    private int leftBarX;
    private int barY;
    private int rightBarX;
    private int leftMarkerX;
    private int markerY;
    private int rightMarkerX;
    private int creditsScroll;
    private String[] challengeTexts;
    private String[] deadHelpLines;
    private static Object[] objectCache;
    private boolean flashActive;

    private void runScriptLine(String text) {
        if (evalComparison(text)) {
            String name = null;
            int value = 0;
            int index = 0;
            while (index < 6) {
                int found;
                // Operators are tried in the order of "=!<>[]", not by where they stand in the
                // text. The right-hand side may name a variable or be a literal.
                if ((found = text.indexOf("=!<>[]".charAt(index))) == -1) {
                    index++;
                    continue;
                }
                name = text.substring(0, found);
                String rhs;
                if (indexOfVariable(rhs = text.substring(found + 1, text.length())) != -1) {
                    value = getVariableValue(rhs);
                } else {
                    value = parseIntSafe(rhs);
                }
                break;
            }
            // run the following lines until the variable reaches the target value
            int i = saveSlot + 1;
            // The lines after the current one run again and again until name reaches value. Opcode
            // 13 restarts the body from saveSlot. The loop ends only when the lines it runs raise
            // the variable. For example, "n<3" with n=0 repeats the body until n is 3.
            while (getVariableValue(name) < value) {
                TextLines line;
                int opCode = (line = (TextLines) mainScript.get(i)).getInt(0);
                executeCommand(line);
                if (opCode == 13) {
                    i = saveSlot;
                    continue;
                }
                i++;
            }
            saveSlot = i - 1;
            return;
        }
    }

    private void tickTimer() {
        // delayCounter is tested before it is decremented, so a value of 3 ends the wait on the
        // fourth tick.
        if (cutsceneActive && delayCounter-- <= 0) {
            removeWaitEvents();
            cutsceneActive = false;
        }
    }

    /**
     * The range is 0 to limit inclusive. Overshoot jumps to the other end rather than wrapping by
     * modulo: 0 with step -1 and limit 5 gives 5, and 4 with step 2 gives 0.
     */
    private static int wrapIndex(int value, int limit, int step) {
        int next = value + step;
        if (step < 0) {
            if (next < 0) {
                next = limit;
            }
        } else if (next > limit) {
            next = 0;
        }
        return next;
    }

    private boolean checkTriggers() {
        boolean fired = false;
        if (gameMode == 5) {
            // The loop runs only while the level is unfinished or a fighter is down or time is
            // nearly out. A kind 3 or kind 4 trigger that fires returns at once, so no further
            // trigger runs after endRound.
            for (int index = 0; index < triggers.size()
                    && (!levelCleared || player.health <= 0 || player.opponent.health <= 0 || roundTime <= 1); index++) {
                String[] fields;
                String name = (fields = (String[]) triggers.get(index))[0];
                int kind = Integer.parseInt(fields[1]);
                TextLines args = splitTokens(fields[3], "|");
                switch (kind) {
                    // Kind 0 fires on every check and does not stop the loop.
                    case 0:
                        currentKey = name;
                        saveSlot = 0;
                        setFlowState(4);
                        runScriptSection(currentKey);
                        removeWaitEvents();
                        fired = true;
                        break;
                    case 3:
                        short status;
                        // This is the time-out case. It fires once roundTime reaches 0 while both
                        // fighters' state has a high byte of 0. Equal health counts as a loss for
                        // the player. The script key is name when the player wins and fields[3]
                        // when the player loses.
                        if (roundTime <= 0 && (byte) ((status = player.state) >> 8) == 0
                                && (byte) ((status = player.opponent.state) >> 8) == 0 && currentKey != name) {
                            if (player.health > player.opponent.health) {
                                currentKey = name;
                                changeUnitState(player.opponent, null, (short) 3840);
                            } else {
                                currentKey = fields[3];
                                changeUnitState(player, null, (short) 3840);
                            }
                            saveSlot = 0;
                            runScriptSection(currentKey);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        // Challenge failure, only when dialogKind is 2. Index 1 means time down to
                        // 19, 2 means below half health, 3 means time down to 39, and 4 means any
                        // damage taken. The player is always the one passed to changeUnitState,
                        // and fields[3] names the script.
                        if (dialogKind == 2
                                && (challengeIndex == 1 && roundTime <= 19 || challengeIndex == 2 && player.health < player.maxHealth / 2 || challengeIndex == 3 && roundTime <= 39
                                || challengeIndex == 4 && player.health < player.maxHealth) && (byte) ((status = player.state) >> 8) == 0
                                && (byte) ((status = player.opponent.state) >> 8) == 0 && currentKey != name) {
                            currentKey = fields[3];
                            changeUnitState(player, null, (short) 3840);
                            saveSlot = 0;
                            runScriptSection(currentKey);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        break;
                    case 4:
                        boolean defer = false;
                        Fighter target;
                        // Kind 4 args are "fighter|state". It fires when that fighter's state
                        // equals the value and no flash is active.
                        if ((target = getPlayer(findPlayerIndex(args.getString(0)))) != null && (status = (short) args.getInt(1)) == target.state && !flashActive) {
                            defer = true;
                        }
                        if (defer && currentKey != name) {
                            currentKey = name;
                            saveSlot = 0;
                            runScriptSection(currentKey);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return fired;
    }

    private void removeTriggerById(int id) {
        // -1 and -2 both mean all: the list is emptied and triggerCount is reset. Any other id
        // removes only the most recently added match.
        if (id != -1 && id != -2) {
            GameCanvas self = this;
            for (int index = triggers.size() - 1; index >= 0; index--) {
                String[] fields;
                if (parseIntSafe((fields = (String[]) triggers.get(index))[4]) == id) {
                    triggers.remove(index);
                    new StringBuffer().append("delTrig=").append(index).toString();
                    return;
                }
            }
            return;
        }
        triggers.clear();
        triggerCount = 0;
    }

    private void removeTrigger(String name, int id) {
        // name is compared with "" by reference, so only null or that literal falls back to the
        // id. Trigger names are matched case-sensitively, unlike variables.
        if (name != null && name != "") {
            for (int index = triggers.size() - 1; index >= 0; index--) {
                String[] fields;
                if ((fields = (String[]) triggers.get(index))[0].equals(name)) {
                    triggers.remove(index);
                    new StringBuffer().append("delTrig=").append(name).toString();
                    return;
                }
            }
            return;
        }
        removeTriggerById(id);
    }

    private boolean addVariable(String name, String value) {
        // An existing entry is left untouched and false is returned.
        if (indexOfVariable(name) == -1) {
            String[] entry;
            (entry = new String[2])[0] = name;
            entry[1] = String.valueOf(value);
            new StringBuffer().append(name).append(" = ").append(value).toString();
            triggerList.add((Object) entry);
            return true;
        }
        return false;
    }

    private void setVariable(String name, String value) {
        // Ensures the entry exists, then sets it to another variable's value if value names one,
        // otherwise to value parsed as a number, where a non-number gives 0.
        addVariable(name, value);
        if (indexOfVariable(value) >= 0) {
            setVariableValue(name, getVariableValue(value));
            return;
        }
        setVariableValue(name, parseIntSafe(value));
    }

    private void setVariableValue(String name, int value) {
        Object[] entry;
        (entry = (Object[]) triggerList.get(indexOfVariable(name)))[1] = String.valueOf(value);
    }

    private static int parseSide(String text) {
        // "l" in either case gives 1; everything else gives 2.
        int side = 2;
        if (text.toLowerCase().compareTo("l") == 0) {
            side = 1;
        }
        return side;
    }

    private boolean runConditionalJump(String condition, String label) {
        boolean flag;
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String left = "";
        String right = "";
        // Only one && or || is supported. && wins if both appear, and an operator at position 0 is
        // ignored.
        if (andIndex > 0 || orIndex > 0) {
            int split = andIndex > 0 ? andIndex : orIndex;
            left = condition.substring(0, split).trim();
            right = condition.substring(split + 2, condition.length()).trim();
        }
        if (andIndex > 0) {
            flag = evalComparison(left) && evalComparison(right);
        } else if (orIndex > 0) {
            flag = evalComparison(left) || evalComparison(right);
        } else {
            flag = evalComparison(condition);
        }
        if (flag) {
            jumpToLabel(label);
        } else {
            // When the condition is false and a label is given, execution just continues. With no
            // label, it skips forward to the next opcode-9 line, leaves saveSlot on that line and
            // returns true. It returns false after a jump, or when no opcode-9 line remains, in
            // which case saveSlot ends at the script size.
            if (label.length() > 0) {
                return true;
            }
            for (int pos = saveSlot; pos < mainScript.size(); pos++) {
                TextLines line;
                int opCode;
                if ((opCode = (line = (TextLines) mainScript.get(pos)).getInt(0)) == 9) {
                    return true;
                }
                saveSlot++;
            }
        }
        return false;
    }

    private boolean evalComparison(String text) {
        // '[' means <= and ']' means >=. The left side is always read as a variable, and an
        // unknown one gives 0. The right side is always parsed as a literal, and a non-number
        // gives 0. So "hp<10" with hp=4 is true, and text with no operator is false.
        for (int op = 0; op < 6; op++) {
            int found;
            if ((found = text.indexOf("=!<>[]".charAt(op))) != -1) {
                int left = getVariableValue(text.substring(0, found));
                int right = parseIntSafe(text.substring(found + 1, text.length()));
                switch (op) {
                    case 0:
                        if (left == right) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (left != right) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (left < right) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (left > right) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (left <= right) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (left >= right) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    private static void jumpToLabel(String label) {
        for (int index = 0; index < mainScript.size(); index++) {
            TextLines line;
            String first;
            String lower = (first = (line = (TextLines) mainScript.get(index)).getString(0)).toLowerCase();
            label = label.toLowerCase();
            // A label is a line whose first token is "name:", compared without regard to case. The
            // first match wins, and an unknown label leaves saveSlot unchanged.
            if (lower.equals(new StringBuffer().append(label).append(":").toString())) {
                new StringBuffer().append("falg=").append(label).append(":").append(index).toString();
                saveSlot = index;
                return;
            }
        }
    }

    private void applyArithmetic(String expr) {
        // expr has the form "target = a op b", and target must already exist. Only the first of +
        // - * / % found, in that order, is applied. If none is found, target is left unchanged.
        String[] target = (String[]) triggerList.get(indexOfVariable(splitTokens(expr, "=").getString(0).trim()));
        for (int op = 0; op < 5; op++) {
            int found;
            if ((found = expr.indexOf("+-*/%".charAt(op))) >= 0) {
                String leftText = expr.substring(expr.indexOf(61) + 1, found).trim();
                String rightText = expr.substring(found + 1, expr.length()).trim();
                int left;
                // A variable whose value is 0 falls back to parsing the text, so literal operands
                // work. For example, "x = y + 2" with y=5 sets x to 7.
                if ((left = getVariableValue(leftText)) == 0) {
                    left = parseIntSafe(leftText);
                }
                int right;
                if ((right = getVariableValue(rightText)) == 0) {
                    right = parseIntSafe(rightText);
                }
                int result = 0;
                switch (op) {
                    case 0:
                        result = left + right;
                        break;
                    case 1:
                        result = left - right;
                        break;
                    case 2:
                        result = left * right;
                        break;
                    case 3:
                        // Division by zero divides by 1 instead.
                        if (right == 0) {
                            right = 1;
                        }
                        result = left / right;
                        break;
                    case 4:
                        result = left % right;
                        break;
                    default:
                        break;
                }
                new StringBuffer().append(target[0]).append("=").append(result).toString();
                setVariableValue(target[0], result);
                return;
            }
        }
    }

    private static int indexOfVariable(String name) {
        // Variable names match without regard to case.
        String lower = name.toLowerCase();
        for (int index = 0; index < triggerList.size(); index++) {
            String entryName;
            if ((entryName = ((String[]) triggerList.get(index))[0].toLowerCase()).equals(lower)) {
                return index;
            }
        }
        return -1;
    }

    private int getVariableValue(String name) {
        String key;
        // A leading '$' is stripped, which indexOfVariable does not do. name must not be empty,
        // and an unknown variable reads as 0.
        if ((key = name.toLowerCase()).charAt(0) == '$') {
            key = key.substring(1);
        }
        for (int index = 0; index < triggerList.size(); index++) {
            String[] entry;
            String entryName;
            if ((entryName = (entry = (String[]) triggerList.get(index))[0].toLowerCase()).compareTo(key) == 0) {
                return parseIntSafe(entry[1]);
            }
        }
        return 0;
    }

    private TextLines splitTokens(String text, String separator) {
        // The separator is appended so the last field is kept: "a|b" gives ["a","b"]. A field
        // starting with a quote runs to the next quote, so separators inside it are kept. "$name"
        // fields become the variable's value. An empty field, as in "a||b", calls charAt(0) on ""
        // and throws.
        String joined = new StringBuffer().append(text).append(separator).toString();
        TextLines tokens = new TextLines();
        int start = 0;
        String quote = "\"";
        // Only empty text with a one-character separator yields a single empty token.
        if (joined.length() < 2) {
            tokens.add("");
        } else {
            int count = 0;
            int end;
            while (count < joined.length() && (end = joined.indexOf(separator, start)) >= 0) {
                String token;
                if ((token = joined.substring(start, end)).charAt(0) == quote.charAt(0)) {
                    end = joined.indexOf(quote, start + 1);
                    token = joined.substring(start + 1, end);
                    end++;
                }
                if (token.charAt(0) == '$') {
                    token = String.valueOf(getVariableValue(token.substring(1)));
                }
                tokens.add(token);
                start = end + 1;
                count++;
            }
        }
        return tokens;
    }

    private static int countOccurrences(String text, String separator) {
        String joined = text;
        // This counts fields, not separators. A trailing separator is ensured and the search
        // starts at index 1, so "a,b" gives 2. text must not be empty.
        if (!text.substring(text.length() - 1).equals(separator)) {
            joined = new StringBuffer().append(joined).append(separator).toString();
        }
        int count = 0;
        int pos = 0;
        while (pos != -1) {
            if ((pos = joined.indexOf(separator, pos + 1)) != -1) {
                count++;
            }
        }
        return count;
    }

    private static int parseIntSafe(String text) {
        // Any failure, including null, gives 0.
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private StringBuffer readStringResource(String name) {
        StringBuffer buffer = new StringBuffer();

        try {
            DataInputStream stream = openResource(name);

            // The resource holds a signed big-endian 16-bit length, then that many 16-bit chars.
            // Any failure returns null.
            int length = (int) stream.readShort();
            short i = 0;
            while (i < length) {
                buffer.append((char) stream.readShort());
                i++;
            }
            stream.close();
            new StringBuffer().append((Object) buffer).append("").toString();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int randomRange(int value, int min, int max) {
        // value is unused. >>>1 keeps the random value non-negative. The result lies in [min,
        // max), so 2 and 5 give 2 to 4. max must exceed min, and a max of 0 or less returns 0.
        return max <= 0 ? 0 : (random.nextInt() >>> 1) % (max - min) + min;
    }

    private static void drawNumber(Graphics graphics, String text, Image image, int x, int y) {
        int height = image.getHeight();
        int digitWidth = image.getWidth() / 10;
        for (int i = 0; i < text.length(); i++) {
            // image is a strip of ten equal glyphs, 0 to 9. Each character is clipped to its own
            // cell and the strip is shifted so its glyph lands there. Digit 3 at position i draws
            // the strip at x+(i-3)*w. Only characters '0' to '9' are valid.
            int digit = text.charAt(i) - 48;
            graphics.setClip(x + i * digitWidth, y, digitWidth, height);
            graphics.drawImage(image, x + (i - digit) * digitWidth, y, 0);
        }
        // The clip is reset to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
    }

    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 228);
    }

    private byte[] readResourceBytes(String name) {
        try {
            DataInputStream stream = openResource(name);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            // Reads one byte at a time until end of stream. Any failure returns null.
            while ((read = stream.read()) != -1) {
                out.write(read);
            }

            stream.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuffer().append("no").append(name).toString();
            e.printStackTrace();
            return null;
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Reads a big-endian 32-bit int from the four bytes at offset.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private DataInputStream openResource(String name) {
        new StringBuffer().append("openStream ").append(name).toString();
        return new DataInputStream(loadResource(name));
    }

    private static void closeQuietly(DataInputStream stream) {
        try {
            stream.close();
            // Errors on close are ignored.
            System.gc();
        } catch (Exception e) {
        }
    }

    private void paintHud(Graphics graphics) {
        // Nothing is drawn in state 27.
        if (gameState == 27) {
            return;
        }
        if (!altHud) {
            graphics.drawImage(getImage(19), 8, 42, 0);
            graphics.drawImage(getImage(20), 168, 42, 24);
            graphics.drawImage(getImage(9), 2, 0, 0);
            drawFlipped(graphics, getImage(9), 174, 0, 24);
            graphics.drawImage(getImage(5), 176 - getImage(5).getWidth() - 6 - 2, 8, 20);
            drawFlipped(graphics, getImage(4), 8, 8, 0);
            if (leftEnemies > 0) {
                graphics.drawImage(getImage(94), 2, 58, 0);
                if (leftEnemies > 1) {
                    graphics.drawImage(getImage(94), 22, 58, 0);
                }
            }
            if (rightEnemies > 0) {
                graphics.drawImage(getImage(94), 202, 58, 0);
                if (rightEnemies > 1) {
                    graphics.drawImage(getImage(94), 222, 58, 0);
                }
            }
            graphics.drawImage(getImage(13), 0, 208, 36);
            drawTransformed(graphics, getImage(13), 176, 208, 1, 40);
            // The health bar has two 8-pixel rows. Once health reaches half, the top row is full
            // and the second row shows the rest. Width is health*65/1024 pixels, so health 512
            // gives 32 pixels.
            if (player.health >= player.maxHealth >> 1) {
                graphics.setClip(leftBarX, barY, 176, 8);
                graphics.drawImage(getImage(12), leftBarX, barY, 0);
                graphics.setClip(leftBarX, barY + 8, (player.health - (player.maxHealth >> 1) >> 1) * 65 >> 9, 208);
            } else {
                graphics.setClip(leftBarX, barY, (player.health >> 1) * 65 >> 9, 8);
            }
            graphics.drawImage(getImage(12), leftBarX, barY, 0);
            // The right bar is placed so both bars sit the same distance from their screen edges.
            rightBarX = 176 - getImage(12).getWidth() - leftBarX;
            if (player.opponent.health >= player.opponent.maxHealth >> 1) {
                graphics.setClip(rightBarX, barY, 176, 8);
                drawFlipped(graphics, getImage(12), rightBarX, barY, 0);
                // The right bar's clip starts after the lost health, so it empties from its left
                // side.
                graphics.setClip(rightBarX + ((player.opponent.maxHealth - player.opponent.health) * 65 >> 10), barY + 8, player.opponent.health * 65 >> 10, 208);
            } else {
                graphics.setClip(rightBarX + (((player.opponent.maxHealth >> 1) - player.opponent.health) * 65 >> 10), barY, player.opponent.health * 65 >> 10, 8);
            }
            drawFlipped(graphics, getImage(12), rightBarX, barY, 0);
            if (roundTime >= 0) {
                // x 78 or 84 centres two digits or one.
                drawNumber(graphics, new StringBuffer().append("").append(roundTime).toString(), getImage(6), roundTime >= 10 ? 78 : 84, 14);
            }
        } else {
            graphics.drawImage(getImage(19), 8, 30, 0);
            graphics.drawImage(getImage(20), 168, 30, 24);
            graphics.drawImage(getImage(13), 0, 208, 36);
            drawFlipped(graphics, getImage(13), 176, 208, 40);
            if (player.health >= player.maxHealth) {
                // In the alternative HUD, width is health*(w/2)/2048 of each image. The draw
                // order, which depends on whether the player is at full health, decides which bar
                // overlaps the other.
                graphics.setClip(88 + ((player.opponent.maxHealth - player.opponent.health) * (getImage(114).getWidth() >> 1) >> 11), 10, player.opponent.health * (getImage(114).getWidth() >> 1) >> 11, 208);
                graphics.drawImage(getImage(114), 88, 10, 17);
                graphics.setClip(88 - (getImage(116).getWidth() >> 1), 10, (player.health * (getImage(116).getWidth() >> 1) >> 11) + 1, 40);
                graphics.drawImage(getImage(116), 88, 10, 17);
            } else {
                graphics.setClip(88 - (getImage(116).getWidth() >> 1), 10, (player.health * (getImage(116).getWidth() >> 1) >> 11) + 1, 40);
                graphics.drawImage(getImage(116), 88, 10, 17);
                graphics.setClip(88 + ((player.opponent.maxHealth - player.opponent.health) * (getImage(114).getWidth() >> 1) >> 11), 10, player.opponent.health * (getImage(114).getWidth() >> 1) >> 11, 208);
                graphics.drawImage(getImage(114), 88, 10, 17);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(getImage(118), 90, 3, 17);
            if (roundTime >= 0) {
                drawNumber(graphics, new StringBuffer().append("").append(roundTime).toString(), getImage(6), roundTime >= 100 ? 75 : 80, 30);
            }
        }
        // Only one combo counter is shown, and the player's takes priority. The suffix is placed
        // after one or two digit cells.
        if (player.hitCount > 1) {
            drawNumber(graphics, new StringBuffer().append("").append(player.hitCount).toString(), getImage(8), 5, 45);
            graphics.drawImage(getImage(95), 5 + (player.hitCount >= 10 ? 2 : 1) * (getImageWidth(8) / 10), 45, 20);
        } else if (player.opponent.hitCount > 1) {
            drawNumber(graphics, new StringBuffer().append("").append(player.opponent.hitCount).toString(), getImage(8), 176 - getImageWidth(95) - (player.opponent.hitCount >= 10 ? 2 : 1) * (getImageWidth(8) / 10), 45);
            graphics.drawImage(getImage(95), 176, 45, 24);
        }
        // A power of 128 fills the 63-pixel gauge. powerStock selects a 16-pixel cell of image
        // 121.
        graphics.setClip(leftMarkerX, markerY, player.power * 63 >> 7, 20);
        graphics.drawImage(getImage(14), leftMarkerX, markerY, 0);
        graphics.setClip(rightMarkerX + ((128 - player.opponent.power) * 63 >> 7), markerY, player.opponent.power * 87 >> 7, 20);
        drawFlipped(graphics, getImage(14), rightMarkerX, markerY, 0);
        graphics.setClip(6, markerY - 4, 16, 14);
        // The clip is not reset here, so anything drawn afterwards stays clipped to this cell.
        graphics.drawImage(getImage(121), 6 - 16 * player.powerStock, markerY - 4, 0);
        graphics.setClip(154, markerY - 4, 16, 14);
        graphics.drawImage(getImage(121), 154 - 16 * player.opponent.powerStock, markerY - 4, 0);
    }

    private void clearStringTables() {
        challengeTexts = null;
        deadHelpLines = null;
        creditsScroll = 0;
    }
}
