import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static final byte STATE_SEL_MODE_2 = 23;
    public static final byte STATE_SEL_MODE_3 = 24;
    public static final byte STATE_SEL_MODE_4 = 25;
    public static final byte STATE_SEL_ROLE_2 = 26;

    private boolean paint;
    private boolean key;
    private static int cellPad = 24;
    private InputController leftMenu;
    private InputController rightMenu;
    private InputController menuSetup;
    private InputController menuState;
    private RecordStore recordStore;
    private String[] characterNames = new String[]{"不知火舞", "克劳萨", "特瑞", "山崎龙二", "金家潘", "东丈", "安迪", "玛莉"};
    private boolean hasSave;
    private int offsetX;
    private int cursorX;
    private int offsetY;
    private Image background;
    private int roundTime;
    private int animSpeed;
    private int[] bonusTable;
    private int[] sceneY;
    private static boolean isPurchased;
    private int cursorX2;
    private static byte dialogKind;
    private static Font textFont;
    private static int lineHeight;
    private int selectedIndex;
    private int hitPauseFrames;
    private int lastKey;
    private static int gameState;
    private Fighter playerFighter;
    public int frameCounter;
    public boolean isSoundEnabled;
    public boolean isPaused;
    private Dialog currentState;
    private int frameCount;
    private int dashX;
    private int dashY;
    private Fighter enemyFighter;
    private Image[] backgroundFrames;
    private byte[] keyBindings;
    private byte selectedSkill;
    private String[] challengeTexts;
    private byte selectedKey;
    private Image[] backgroundImages;
    private String dialogText;
    private static Object[] imageCache2;

    private void handleKeyInput(int key, int maxIndex, int repeated) {

        if (!(this.isEqual(key, 1) || this.isEqual(key, 50))) {

            if (this.isEqual(key, 2) || this.isEqual(key, 56)) {

                this.dialogText = "null";


                this.dialogText = "null";


                // The three selection states cycle through 0..7, one index per entry of
                // characterNames. Moving past either end wraps to the other.
                if ((gameState == STATE_SEL_MODE_3) || (gameState == STATE_SEL_MODE_2) || (gameState == STATE_SEL_MODE_4)) {

                    this.selectedIndex++;
                    if (this.selectedIndex > 7) {

                        this.selectedIndex = 0;
                        return;
                    }
                    return;
                } else if (gameState != 2) {

                    selectedIndex = wrapIndex(selectedIndex, maxIndex, 1);
                    return;
                }
            } else if (this.isMenuKey(key)) {

                if ((gameState == 2) || (gameState == 22) || (gameState == 34) || (gameState == 44)) {

                    selectedIndex = wrapIndex(selectedIndex, maxIndex, -1);
                }

                // In state 2, index 3 is never left selected: stepping back onto it lands on 2.
                if ((gameState == 2) && (selectedIndex == 3)) {

                    selectedIndex = 2;
                }

                // Without a purchase, index 1 is skipped too, so stepping back from 2 lands on 0.
                if ((gameState == 2) && (!isPurchased) && selectedIndex == 1) {

                    selectedIndex = 0;
                }

                this.dialogText = "null";


                if ((gameState == STATE_SEL_MODE_3) || (gameState == STATE_SEL_MODE_2) || (gameState == STATE_SEL_MODE_4)) {

                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {

                        this.selectedIndex = 7;
                    }
                }

            } else if (this.isPauseKey(key)) {

                if ((gameState == 2) || (gameState == 22) || (gameState == 34) || (gameState == 44)) {

                    selectedIndex = wrapIndex(selectedIndex, maxIndex, 1);


                    // Forward stepping applies the same skips: 1 goes to 2 when not purchased, and
                    // 3 goes to 4.
                    if ((gameState == 2) && (!isPurchased) && selectedIndex == 1) {

                        selectedIndex = 2;
                    }

                    if ((gameState == 2) && (selectedIndex == 3)) {

                        selectedIndex = 4;
                    }

                } else {

                    this.dialogText = "null";
                }
                if ((gameState == STATE_SEL_MODE_3) || (gameState == STATE_SEL_MODE_2) || (gameState == STATE_SEL_MODE_4)) {

                    this.selectedIndex++;
                    if (this.selectedIndex > 7) {

                        this.selectedIndex = 0;
                        return;
                    }
                }
            }
        } else {

            this.dialogText = "null";


            this.dialogText = "null";


            if ((gameState != STATE_SEL_MODE_3) && (gameState != STATE_SEL_MODE_2) && (gameState != STATE_SEL_MODE_4)) {

                // State 2 ignores this key; only the other states step back.
                if (gameState == 2) {
                    return;
                }
                selectedIndex = wrapIndex(selectedIndex, maxIndex, -1);
                return;
            } else {

                this.selectedIndex--;
                if (this.selectedIndex < 0) {

                    this.selectedIndex = 7;
                    return;
                }
                return;
            }
        }
    }

    private void drawKeySettings(Graphics graphics) {

        this.clearScreen(graphics, 0);

        int xs[] = new int[]{20, 111};
        int ys[] = new int[]{80, 80};
        int skillKeyCodes[] = new int[]{9, 513, 514, 515};
        String skillNames[] = new String[]{"爆气", "必杀一", "必杀二", "必杀三"};
        String keyDisplayNames[] = new String[]{"0键", "7键", "8键", "9键"};
        byte keyValues[] = new byte[]{0, 7, 8, 9};

        graphics.drawImage(backgroundFrames[4], 88, 5, 17);

        graphics.drawImage(backgroundFrames[1], 20, 35, 0);

        // selectedIndex is 0..3 here, so this draws one of frames 5..8.
        graphics.drawImage(backgroundFrames[5 + selectedIndex], 88, ys[0] - 40, 17);

        this.drawImageAt(graphics, backgroundFrames[1], 156, 35, 24);


        graphics.setColor(-1);


        for (int i = 0; i < this.challengeTexts.length; i++) {

            graphics.drawString(challengeTexts[i], 88, 125 + i * lineHeight, 17);
        }


        // selectedSkill is the step of this screen: 0 pick a skill, 1 pick a key, 2 confirm, 3
        // show the result. Each step redraws the earlier widgets, then handles lastKey.
        switch (selectedSkill) {

            case 0:

                graphics.drawImage(backgroundFrames[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[selectedIndex], getImage(7), xs[0] + 15, ys[0] + 6);


                if ((lastKey == 3) || (lastKey == 52)) {


                    // Post-decrement compares the old value: 0 wraps to 3, anything else just
                    // steps down, so the index stays in 0..3 for skillKeyCodes and
                    // keyDisplayNames.
                    if ((selectedIndex--) == 0) {

                        selectedIndex = 3;


                        this.changeUnitState(playerFighter, null, ((short) skillKeyCodes[selectedIndex]));
                    } else {

                        this.changeUnitState(playerFighter, null, ((short) skillKeyCodes[selectedIndex]));
                    }
                } else if ((lastKey == 4) || (lastKey == 54)) {


                    // Post-increment compares the old value: 3 wraps to 0, keeping the index
                    // inside the four skills.
                    if ((selectedIndex++) == 3) {

                        selectedIndex = 0;


                        changeUnitState(playerFighter, null, ((short) skillKeyCodes[selectedIndex]));
                    } else {

                        this.changeUnitState(playerFighter, null, ((short) skillKeyCodes[selectedIndex]));
                    }

                } else if (this.isSelectKey(lastKey)) {


                    selectedSkill = 1;


                    this.challengeTexts = TextWrapper.wrapText("请选择按键（0,7,8,9 可用）", 171, textFont, '\n');
                } else if (lastKey == 7) {

                    this.setPhase(2, false);


                    this.saveGame();
                }
                break;
            case 1:

                graphics.drawImage(backgroundFrames[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[selectedIndex], getImage(7), xs[0] + 15, ys[0] + 6);


                graphics.drawImage(backgroundFrames[9], 88, ys[1] + 4, 17);

                graphics.drawImage(backgroundFrames[3], xs[1], ys[1], 0);


                // 48, 55, 56 and 57 are the MIDP key codes for 0, 7, 8 and 9. idx maps them to
                // 0..3, matching the order of keyValues and keyDisplayNames.
                if ((lastKey == 48) || (lastKey == 55) || (lastKey == 56) || (lastKey == 57)) {

                    int idx = 0;


                    if (lastKey == 48) {

                        idx = 0;
                    }
                    if (lastKey == 55) {

                        idx = 1;
                    }
                    if (lastKey == 56) {

                        idx = 2;
                    }
                    if (lastKey == 57) {

                        idx = 3;
                    }


                    this.selectedKey = ((byte) idx);


                    this.challengeTexts = TextWrapper.wrapText("是否将" + skillNames[selectedIndex] + "键值设置为" + keyDisplayNames[idx] + "？", 171, textFont, '\n');


                    selectedSkill = 2;
                } else if (lastKey == 7) {

                    selectedSkill = 0;


                    challengeTexts = TextWrapper.wrapText("按左右键选择技能，按确定键进入设置", 171, textFont, '\n');
                    break;
                }
                break;
            case 2:

                graphics.drawImage(backgroundFrames[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[selectedIndex], getImage(7), xs[0] + 15, ys[0] + 6);


                graphics.drawImage(backgroundFrames[9], 88, ys[1] + 4, 17);

                graphics.drawImage(backgroundFrames[3], xs[1], ys[1], 0);

                this.drawNumber(graphics, "" + keyValues[selectedKey], getImage(7), xs[1] + 15, ys[1] + 6);


                if (this.isSelectKey(lastKey)) {

                    // swap the chosen key with the one currently bound to the selected skill
                    byte newKeyIndex = 0;


                    byte targetOldKey = keyBindings[selectedIndex];


                    // Find the slot that already holds the chosen key before the next loop writes
                    // it, or the search would hit the slot just overwritten. If the chosen key
                    // equals the skill's current key, the three steps leave the bindings
                    // unchanged.
                    for (byte i = 0; i < keyBindings.length; i++) {

                        if (keyBindings[i] == keyValues[selectedKey]) {

                            newKeyIndex = i;
                            break;
                        }
                    }


                    for (byte i = 0; i < keyBindings.length; i++) {

                        if (keyBindings[i] == targetOldKey) {

                            keyBindings[i] = keyValues[selectedKey];
                            break;
                        }
                    }


                    // The slot that held the chosen key takes the skill's old key, so the two
                    // skills trade keys. If no slot held it, newKeyIndex stays 0 and slot 0
                    // receives the old key.
                    keyBindings[newKeyIndex] = targetOldKey;


                    selectedSkill = 3;


                    challengeTexts = TextWrapper.wrapText("设置成功！按确定键返回。", 171, textFont, '\n');
                } else if (lastKey == 7) {

                    selectedSkill = 0;


                    challengeTexts = TextWrapper.wrapText("按左右键选择技能，按确定键进入设置", 171, textFont, '\n');
                }
                break;
            case 3:
                if (this.isSelectKey(lastKey)) {

                    selectedSkill = 0;


                    challengeTexts = TextWrapper.wrapText("按左右键选择技能，按确定键进入设置", 171, textFont, '\n');
                }
                break;
        }

        this.drawSlotImage(graphics, 3, getImage(1), 208);
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean fill, int alpha) {

        g.setColor(color);

        int pos[] = getAnchorOffset(0, w, h);

        if (fill) {

            g.fillRect(x + pos[0], y + pos[1], w, h);
        } else {

            g.drawRect(x + pos[0], y + pos[1], w, h);
        }
    }

    private static void initSprite(Fighter s, int vx, int ax, int vy, int ay) {

        s.x = vx;

        s.w = 0;

        s.y = vy;

        s.z = 3;

    }

    private void updateSprite(Fighter s) {

        s.y += s.z;

        s.posX += s.x;

        s.posY += s.y + s.w;

        s.floorY += s.w;


        // After this call posY is never below floorY.
        if (s.posY > s.floorY) {

            s.posY = s.floorY;

        }


        if ((enemyFighter != null) && (s == enemyFighter)) {

            // The byte cast wraps magnitudes over 127: 200 becomes -56.
            dashX = ((byte) Math.abs(s.x));

            dashY = ((byte) Math.abs(s.y));
        }

    }

    private void drawLoading(Graphics g) {

        if (this.isSoundEnabled) {

            // The clamp runs before the increment, so the counter can reach 101 here. The bar
            // below then gets width 88*101/100 = 88, still inside the 89-pixel outline. At 50 the
            // bar is 88*50/100 = 44 pixels.
            if (this.frameCounter > 100) {

                this.frameCounter = 100;
            }
            this.frameCounter++;
        }

        // Progress still advances while paused; only drawing is skipped.
        if (this.isPaused) {

            return;
        }


        this.fillBackground(g, 0);


        drawRect(g, 43, 172, 89, 4, 8215130, false, 0);
        drawRect(g, 44, 173, (88 * this.frameCounter) / 100, 3, 11042430, true, 0);


        g.setColor(16777215);


        // Clamped again so the text never shows more than 100 %.
        if (this.frameCounter > 100) {

            this.frameCounter = 100;
        }


        g.drawString("" + this.frameCounter + " %", 136, 168, 0);

    }

    private void loadScene2(int idx) {

        switch (idx) {

            case 0:

                // Only case 0 allocates backgroundImages, bonusTable and sceneY. The other cases
                // reuse them, so case 0 must run first.
                this.backgroundImages = new Image[12];


                for (int i = 0; i < this.backgroundImages.length; i++) {

                    this.backgroundImages[i] = loadImage("cg" + i + ".png");
                }


                // Case 0 is reached from drawIntroPrompt, so no increment follows in the same call
                // and 0 is the start value.
                this.roundTime = 0;
                this.animSpeed = 0;


                this.bonusTable = new int[6];
                this.sceneY = new int[6];


                // Places image 1 on top of image 4, which sits on the bottom edge of the 208-pixel
                // screen, overlapping it by 30 pixels.
                this.sceneY[0] = 208 - this.backgroundImages[4].getHeight() - this.backgroundImages[1].getHeight() + 30;
                this.sceneY[1] = 208 - this.backgroundImages[4].getHeight();


                // Image 3 starts just off the right edge of the 176-pixel screen.
                this.bonusTable[2] = 176;
                this.sceneY[2] = 121;


                gameState = STATE_SEL_ROLE_2;
                break;
            case 1:


                // These cases are called from inside drawScene, whose even-frame increment may
                // follow in the same call. Starting at -1 makes that step land on 0.
                this.animSpeed = -1;


                this.sceneY[0] = 208;


                this.roundTime = 1;
                break;
            case 2:


                this.animSpeed = -1;


                this.bonusTable[0] = -176;


                this.roundTime = 2;
                break;
            case 3:


                this.animSpeed = -1;


                this.sceneY[0] = 208;


                this.roundTime = 3;
                break;
        }

    }

    private void drawScene(Graphics graphics) {

        switch (roundTime) {

            case 1:

                graphics.drawImage(backgroundImages[10], 0, 0, 20);


                if (animSpeed >= 5) {

                    graphics.drawImage(backgroundImages[5], 88, sceneY[0], 17);
                }

                // Each scene covers the screen from step 15 and moves to the next one after step
                // 20. Steps advance every second frame, so a scene lasts about 42 frames.
                if (animSpeed > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (animSpeed > 20) {

                        this.loadScene2(2);
                    }
                }
                break;
            case 2:

                graphics.drawImage(backgroundImages[11], 0, 0, 20);


                if (animSpeed >= 5) {

                    graphics.drawImage(backgroundImages[6], bonusTable[0], 208 - this.backgroundImages[6].getHeight(), 20);
                }

                if (animSpeed > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (animSpeed > 20) {

                        this.loadScene2(3);
                    }
                }
                break;
            case 3:

                graphics.drawImage(backgroundImages[9], 0, 0, 20);


                if (animSpeed >= 5) {

                    graphics.drawImage(backgroundImages[7], 88, sceneY[0], 17);
                }

                if (animSpeed > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (animSpeed > 20) {


                        // The images are released before leaving the cutscene; nothing else here
                        // reads them after this point.
                        this.backgroundImages = null;

                        this.setPhase(2, true);
                    }
                }
                break;
            case 0:

                graphics.drawImage(backgroundImages[0], 0, 0, 20);


                if (animSpeed == 0) {


                    graphics.drawImage(backgroundImages[1], 88, sceneY[0], 17);
                } else {

                    graphics.drawImage(backgroundImages[2], 92, sceneY[0], 17);
                }


                graphics.drawImage(backgroundImages[4], 88, sceneY[1], 17);


                if (animSpeed >= 4) {

                    graphics.drawImage(backgroundImages[3], bonusTable[2], sceneY[2], 20);
                }

                // The first scene fades one step earlier than the others and moves on after step
                // 18.
                if (animSpeed > 13) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (animSpeed > 18) {

                        this.loadScene2(1);
                    }
                }
                break;
        }

        this.frameCount++;

        // Positions and animSpeed change only on even frames, which halves the animation rate.
        if (this.frameCount % 2 == 0) {


            switch (this.roundTime) {


                case 0:

                    if (this.animSpeed >= 4) {

                        // Slides image 3 left 44 pixels per step: 176, 132, 88, 44, 0, then it
                        // stays at 0.
                        this.bonusTable[2] -= 44;

                        if (this.bonusTable[2] < 0) {

                            this.bonusTable[2] = 0;
                        }
                    }
                    break;
                case 1:

                    // Steps 4 and 5 move the image in two jumps: first to 155, then flush with the
                    // bottom edge.
                    if (this.animSpeed == 4) {

                        this.sceneY[0] = 155;
                    } else if (this.animSpeed == 5) {

                        this.sceneY[0] = 208 - this.backgroundImages[5].getHeight();
                    }
                    break;
                case 2:

                    if (this.animSpeed == 4) {

                        // Image 6 slides in from -176 through -100 to 0.
                        this.bonusTable[0] = -100;
                    } else if (this.animSpeed == 5) {

                        this.bonusTable[0] = 0;
                    }
                    break;
                case 3:

                    if (this.animSpeed == 4) {

                        this.sceneY[0] = 155;
                    } else if (this.animSpeed == 5) {

                        this.sceneY[0] = 208 - this.backgroundImages[5].getHeight();
                    }
                    break;
            }

            this.animSpeed++;
        }

    }

    private void drawIntroPrompt(Graphics graphics) {

        this.clearScreen(graphics, 0);


        graphics.setColor(-1);


        graphics.drawString("是否观看精彩动画？", 88, 94, 17);
        graphics.drawString("是", 0, 208, 36);
        graphics.drawString("否", 176, 208, 40);

        // The prompt labels the left soft key "是" and the right one "否". Either one of the two
        // conditions starts the cutscene at scene 0.
        if ((this.isSelectKey(lastKey)) || (this.hasCharacterNames())) {

            this.loadScene2(0);
        } else if ((this.isEqual(lastKey, 7)) || (this.isMenuReady())) {

            this.setPhase(2, true);
        }

    }

}
