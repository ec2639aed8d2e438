import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas
        implements Runnable {
    private boolean paused;
    private boolean suspended;
    private static int textAreaTop = 117;
    private static int rowHeight = 24;
    private static int maxPercent = 100;
    private RecordStore recordStore;
    private int recordIndex = 0;
    private Purchase fullVersionPay;
    private Purchase revivePay;
    private Purchase continuePay;
    private Purchase dialogState2;
    private Purchase menuState;
    private Purchase bottomMenu;
    private String[] textLines;
    private int pendingStage;
    private String[] characterNames = {"\u4e0d\u77e5\u706b\u821e", "\u514b\u52b3\u8428", "\u7279\u745e",
            "\u5c71\u5d0e\u9f99\u4e8c", "\u91d1\u5bb6\u6f58", "\u4e1c\u4e08", "\u5b89\u8fea", "\u739b\u8389"};
    private boolean battleOver;
    private String exitUrl;
    private String statusText;
    private boolean loaded;
    private boolean canDownload;
    private int tickCount;
    private int tickTotal;
    private Image firstLogo;
    private Image secondLogo;
    private Image thirdLogo;
    private int logoCount;
    private boolean gamePaused;
    private int exitMode;
    private Image arrowImage;
    private byte difficulty;
    private int menuY;
    private int lineSpacing;
    private int scrollTick;
    private Image backgroundImage;
    private String[] labels;
    private int stageIndex;
    public static int gameState2 = 0;
    private Image[][] spriteFrames;
    private boolean confirmPending;
    private int waitFrames;
    private boolean confirmSave;
    private static byte dialogKind;
    private String characterId;
    private static byte difficulty2;
    private static Font textFont;
    private static int lineHeight;
    private int selectedIndex;
    private int keyStates;
    private int lastKey;
    private boolean defeated;
    private int inputLock;
    private int keyHold;
    private int keyRepeat;
    private int comboTimer2;
    private static int gameState;
    private static int returnState;
    private static int returnState2;
    private static int dialogState;
    private Actor player;
    private int countdown;
    public boolean isSoundEnabled;
    public int levelNumber;
    private Dialog dialogBox;
    private static Font bigFont;
    private static boolean exitRequested2;
    private static int boundMargin;
    public static int cameraX;
    public static int cameraY;
    private static int boundRight;
    private ObjectList fighterList;
    private boolean browsing;
    private ObjectList spriteList;
    private static byte[] stageOrder;
    private Image[] backgroundFrames;
    private boolean bonusActive;
    private byte challengeIndex2;
    private boolean flashActive;
    private int challengeIndex;
    private int cursorIndex;
    private boolean levelCleared;
    private int frameCounter;
    private int animFrame2;
    private int logoFrames;
    private int creditsScroll;
    private String[] challengeTexts;
    private String[] deadHelpLines;
    private Image[] backgroundImages;
    private boolean downLatched;
    private boolean confirmLatched;
    private boolean attackPressed;
    private boolean pausePending;
    private static String[] helpLines;
    private static Object[] imageCache2;
    private boolean bonusState2;
    private boolean leftHeld;
    private boolean rightHeld;

    /**
     * Runs one frame: each case both advances its screen's logic and draws it, reading the key
     * stored since the previous frame. Game speed therefore follows the repaint rate, and keys are
     * consumed only after the switch.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(bigFont);
        applyShake(graphics);
        switch (gameState) {
            case 0:
                // splash logos, each shown for an equal share of logoFrames
                fillBackground(graphics, 0);
                // With a single logo it shows only for the first half of logoFrames. The second
                // half stays on the black fill drawn above.
                if (logoCount == 1) {
                    if (animFrame2 < logoFrames / 2) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.firstLogo, 88, (208 - this.firstLogo.getHeight()) / 2, 17);
                    }
                } else if (logoCount == 2) {
                    if (animFrame2 < logoFrames / 2) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.firstLogo, 88, (208 - this.firstLogo.getHeight()) / 2, 17);
                    } else {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(secondLogo, 88, (208 - secondLogo.getHeight()) / 2, 17);
                    }
                } else if (logoCount == 3) {
                    if (animFrame2 < logoFrames / 3) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.firstLogo, 88, (208 - this.firstLogo.getHeight()) / 2, 17);
                    } else if (animFrame2 < logoFrames / 3 << 1) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(secondLogo, 88, (208 - secondLogo.getHeight()) / 2, 17);
                    } else {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(thirdLogo, 88, (208 - thirdLogo.getHeight()) / 2, 17);
                    }
                }
                animFrame2++;
                // The counter is reset for reuse by later screens, and the three logo images are
                // released. These branches must not run again without reloading the logos.
                if (animFrame2 >= logoFrames) {
                    animFrame2 = 0;
                    startShake(2, true);
                    this.firstLogo = null;
                    secondLogo = null;
                    thirdLogo = null;
                }
                break;

            case 1:
                {
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    // Shift binds looser than minus, so this is (176 - width) / 2, which centres
                    // the frame on the 176-pixel screen.
                    int volX = 176 - getImage(123).getWidth() >> 1;
                    graphics.drawImage(getImage(123), volX, 118, 0);
                    // the volume bar is clipped to the current level
                    graphics.setClip(volX + 7, 120, gameState2 / 20 << 4, 45);
                    graphics.drawImage(getImage(124), volX + 7, 120, 0);
                    drawSlotImage(graphics, 4, getImage(1), 208);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(-1);
                    graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 88, 193,
                            17);
                    cursorIndex = 1;
                    if (isSelectKey(lastKey) || isOkPressed()) {
                        startShake(2, true);
                    } else if (isMenuKey(lastKey)) {
                        if (gameState2 != 0) {
                            // Volume moves in steps of 20 and stops at 0 and 100 only through
                            // these equality checks, so gameState2 must stay a multiple of 20 or
                            // it can step past either end. The bar is clipped to 16 pixels per
                            // step: 60 gives 3 << 4 = 48 pixels.
                            setVolume(gameState2 -= 20);
                            if (gameState2 == 0) {
                                Object released = null;
                            }
                        }
                    } else if (isPauseKey(lastKey)) {
                        if (gameState2 != 100) {
                            setVolume(gameState2 += 20);
                            if (gameState2 == 20) {
                                ((PlayMusic) null).playSound();
                            }
                        }
                    }
                    break;
                }

            case 2:
                paintStartMenu(graphics);
                break;

            case 3:
            case 27:
            case 29:
            case 35:
            case 38:
            case 39:
                {
                    if (characterId.compareTo("kyo") != 0 && characterId.compareTo("terry") != 0
                            && characterId.compareTo("athean") != 0 && characterId.compareTo("kim") != 0
                            && characterId.compareTo("leona") != 0 && characterId.compareTo("ryo") != 0
                            && characterId.compareTo("iori") != 0) {
                        characterId.compareTo("gis");
                    }
                    // Jump input is only taken in state 3 while the player's action is 1 or 3.
                    // When both latches are set, the second check runs last, so jumpType ends as
                    // 1.
                    if (gameState == 3 && (player.action == 1 || player.action == 3)) {
                        if (confirmLatched && attackPressed) {
                            player.jumpType = 2;
                            setUnitState(player, (short) 256);
                        }
                        if (downLatched && attackPressed) {
                            player.jumpType = 1;
                            setUnitState(player, (short) 256);
                        }
                    }
                    System.currentTimeMillis();
                    tickAttack();
                    frameCounter++;
                    // While levelCleared is set, comboTimer2 drops by one every 30 frames and
                    // stops at 0. Both fighters' energy drains by one every 3 frames, down to 0.
                    if (levelCleared) {
                        if (frameCounter % 30 == 0) {
                            comboTimer2--;
                        }
                        if (comboTimer2 <= 0) {
                            comboTimer2 = 0;
                        }
                        if (frameCounter % 3 == 0) {
                            if (player.energy > 0) {
                                player.energy--;
                            }
                            if (player.opponent.energy > 0) {
                                player.opponent.energy--;
                            }
                        }
                    }
                    // A fighter's combo is cleared once more than 15 frames have passed with
                    // hitDelay at 0. idleFrames is only ever increased in this method.
                    if (player.hitDelay > 0) {
                        player.hitDelay--;
                    } else {
                        player.idleFrames++;
                    }
                    if (player.idleFrames > 15) {
                        player.combo = 0;
                    }
                    if (player.opponent.hitDelay > 0) {
                        player.opponent.hitDelay--;
                    } else {
                        player.opponent.idleFrames++;
                    }
                    if (player.opponent.idleFrames > 15) {
                        player.opponent.combo = 0;
                    }
                    tickScript();
                    checkTriggers();
                    tickTimer();
                    updateUnit(player);
                    // count is read once, so the update pass, the depth keys and the draw pass all
                    // cover the same elements. Element 0 is the player: it is updated just above,
                    // skipped by the loop below, and given the tie-break in the depth keys.
                    int count = spriteList.size();
                    for (int i = 1; i < count; i++) {
                        Actor actor;
                        if (!(actor = (Actor) spriteList.elementAt(i)).removed) {
                            updateUnit(actor);
                        }
                    }
                    updateCamera();
                    drawSceneBackground(graphics);
                    if (bonusState2) {
                        // black, then red and white flashes before the opponent is hit
                        int flashFrame = player.effectFrame++;
                        if (flashFrame < 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 5) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 7) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 10) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 12) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 14) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 22) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else {
                            flashActive = false;
                            setUnitState(player.opponent, (short) 1792);
                            player.effectFrame = 0;
                            bonusState2 = false;
                        }
                    }
                    // draw order by depth; the player wins ties
                    int[] renderOrder = new int[count];
                    int[] listOrder = new int[count];
                    for (int i = 0; i < count; i++) {
                        Actor actor = (Actor) spriteList.elementAt(i);
                        // The layer scales depth by a power of two. groundY 100 gives the key 100
                        // on layer 0 and 200 on layer 1.
                        renderOrder[i] = actor.groundY << actor.layer;
                        listOrder[i] = i;
                    }
                    // The increment comes after the keys are built. Since the keys are integers,
                    // the extra unit only separates the player from actors with exactly the same
                    // key.
                    renderOrder[0]++;
                    sortEffects(renderOrder, listOrder);
                    for (int i = 0; i < count; i++) {
                        Actor sp;
                        if (!(sp = (Actor) spriteList.elementAt(listOrder[i])).removed) {
                            if (sp.superEffect != null) {
                                if (!sp.superEffect.removed) {
                                    // The timer is incremented before it is tested, so each tint
                                    // lasts two frames (1-2, 3-4, 5-6). From 7 on, the screen is
                                    // black and the effect is drawn at the fixed screen point
                                    // 50,150, ignoring the camera.
                                    sp.superEffect.effectTimer++;
                                    if (sp.superEffect.effectTimer < 3) {
                                        graphics.setColor(16308424);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else if (sp.superEffect.effectTimer < 5) {
                                        graphics.setColor(15755360);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else if (sp.superEffect.effectTimer < 7) {
                                        graphics.setColor(14163992);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 176, 208);
                                        drawSprite(graphics, sp.superEffect, 50, 150, false);
                                    }
                                }
                                // A finished effect is marked removed and its owner's layer is
                                // restored to baseLayer. The new layer only affects the depth keys
                                // from the next frame on.
                                if (sp.superEffect.finished && !sp.superEffect.removed) {
                                    sp.superEffect.removed = true;
                                    sp.layer = sp.baseLayer;
                                    sp.superEffect.effectFrame = 0;
                                }
                            }
                            if (sp.projectile != null && !sp.projectile.removed) {
                                // The projectile is drawn at its old position and moved
                                // afterwards. speedY moves groundY rather than posY, and posY is
                                // then clamped to at most groundY.
                                drawSprite(graphics, sp.projectile, sp.projectile.posX - cameraX,
                                        sp.projectile.posY + (sp.height >> 1) - cameraY, (sp.getFlags() & 1) != 0);
                                sp.projectile.posX += sp.projectile.speedX;
                                sp.projectile.groundY += sp.projectile.speedY;
                                if (sp.projectile.posY > sp.projectile.groundY) {
                                    sp.projectile.posY = sp.projectile.groundY;
                                }
                                // A projectile is dropped once it is more than two boundMargin
                                // widths outside 0..boundRight. A type 1 projectile is also
                                // dropped when its animation has finished while its owner is in
                                // neither state 1 nor state 2.
                                if (sp.projectile.posX < -2 * boundMargin
                                        || sp.projectile.posX > boundRight + 2 * boundMargin
                                        || sp.projectile.getType() == 1 && !matchesState(sp, 2)
                                                && !matchesState(sp, 1) && sp.projectile.finished) {
                                    sp.projectile.removed = true;
                                }
                            }
                            switch (sp.kind) {
                                case 0:
                                    graphics.setColor(3026478);
                                    // The rounded rectangle sits at groundY, not posY, so it stays
                                    // on the ground line while the actor's body moves up and down.
                                    graphics.fillRoundRect(sp.posX - (sp.width >> 1) - cameraX,
                                            sp.groundY - (sp.height >> 1) - cameraY, sp.width, 7, 8, 8);
                                    drawSprite(graphics, sp, sp.posX - cameraX, sp.posY + (sp.height >> 1) - cameraY,
                                            (sp.getFlags() & 1) != 0);
                                    if (sp.hitEffect != null) {
                                        drawSprite(graphics, sp.hitEffect, sp.posX - cameraX,
                                                sp.hitEffect.posY + 15 - cameraY, (sp.getFlags() & 1) != 0);
                                        if (sp.hitEffect.finished && !sp.hitEffect.removed) {
                                            sp.hitEffect.removed = true;
                                        }
                                    }
                                    break;
                                case 9:
                                case 10:
                                    if (!sp.removed) {
                                        // Kinds 9 and 10 subtract no cameraX, so they stay fixed
                                        // horizontally on screen while still following the camera
                                        // vertically.
                                        drawSprite(graphics, sp, sp.posX - 32,
                                                sp.posY + (sp.height >> 1) - cameraY + 10, (sp.getFlags() & 1) != 0);
                                    }
                                    if (battleOver) {
                                        graphics.drawImage(getImage(103), 88, 4, 17);
                                    }
                                    break;
                                default:
                                    graphics.setColor(3026478);
                                    // As in case 0, this is drawn at groundY so it stays on the
                                    // ground line independent of posY.
                                    graphics.fillRoundRect(sp.posX - (sp.width >> 1) - cameraX,
                                            sp.groundY - (sp.height >> 1) - cameraY, sp.width, 7, 8, 8);
                                    drawSprite(graphics, sp, sp.posX - cameraX, sp.posY + (sp.height >> 1) - cameraY,
                                            (sp.getFlags() & 1) != 0);
                                    if (sp.hitEffect != null) {
                                        drawSprite(graphics, sp.hitEffect, sp.posX - cameraX,
                                                sp.hitEffect.posY + 15 - cameraY, (sp.getFlags() & 1) != 0);
                                        if (sp.hitEffect.finished && !sp.hitEffect.removed) {
                                            sp.hitEffect.removed = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    drawHud(graphics);
                    paintMessage(graphics);
                    drawFade(graphics);
                    drawText(graphics, 0);
                    if (gameState == 27) {
                        graphics.setFont(textFont);
                        advanceTutorial(lastKey);
                    } else if (gameState == 29) {
                        graphics.setColor(-1);
                        graphics.setFont(textFont);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawString("\u7cbe\u5f69\u89c6\u9891\u6f14\u793a\u4e2d\uff0c\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002",
                                creditsScroll + 176, 80, 0);
                        // creditsScroll is shared with the scrolling text of states 7 and 8. The
                        // line starts at x = creditsScroll + 176 and moves 2 pixels left per
                        // frame. Once x passes -176 it restarts at 20, which is x 196, just off
                        // the right edge.
                        creditsScroll -= 2;
                        if (creditsScroll < -352) {
                            creditsScroll = 20;
                        }
                    } else if (gameState != 35 && gameState != 38 && gameState != 39 && dialogKind == 3) {
                        graphics.setColor(-1);
                        graphics.setFont(textFont);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawString("7\uff0c8\uff0c9\u952e\u653e\u5fc5\u6740\u4e00\uff0c\u5fc5\u6740\u4e8c\uff0c\u5fc5\u6740\u4e09",
                                creditsScroll + 176, 80, 0);
                        creditsScroll -= 2;
                        if (creditsScroll < -352) {
                            creditsScroll = 20;
                        }
                    }
                    System.currentTimeMillis();
                    break;
                }

            case 5:
                {
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    int logoX = 176 - getImage(123).getWidth() >> 1;
                    graphics.drawImage(getImage(123), logoX, 118, 0);
                    graphics.setClip(logoX + 7, 120, gameState2 / 20 << 4, 45);
                    graphics.drawImage(getImage(124), logoX + 7, 120, 0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(-1);
                    graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 88, 193,
                            17);
                    drawSlotImage(graphics, 2, getImage(1), 208);
                    // Key 7 or the soft back key returns to returnState2 and resets selectedIndex.
                    // Unlike state 1, this volume screen has no forward exit.
                    if (lastKey == 7 || isSoftBackPressed()) {
                        selectedIndex = 0;
                        setState(returnState2);
                    } else if (isMenuKey(lastKey)) {
                        if (gameState2 != 0) {
                            setVolume(gameState2 -= 20);
                            if (gameState2 == 0) {
                                Object released = null;
                            }
                        }
                    } else if (isPauseKey(lastKey)) {
                        if (gameState2 != 100) {
                            setVolume(gameState2 += 20);
                            if (gameState2 == 20) {
                                ((PlayMusic) null).playSound();
                            }
                        }
                    }
                    break;
                }

            case 7:
            case 8:
                {
                    graphics.setFont(textFont);
                    String[] texts = challengeTexts;
                    if (gameState == 8) {
                        texts = deadHelpLines;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    // fullHeight counts one line more than the text has. The scroll limits and the
                    // thumb size are both based on it.
                    int fullHeight = (texts.length + 1) * lineHeight;
                    // 43056 is 207 * 208, so the thumb height is 207 * 208 / fullHeight. For
                    // example, 20 lines of 16 pixels give fullHeight 336 and a thumb of 128
                    // pixels. The thumb offset is 207 * -creditsScroll / fullHeight, so
                    // creditsScroll must be zero or negative.
                    int scrollHeight = 43056 / fullHeight;
                    int lh = lineHeight;
                    fillBackground(graphics, 0);
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    for (int i = 0; i < texts.length; i++) {
                        if (gameState == 8) {
                            graphics.drawString(texts[i], 88, creditsScroll + i * lineHeight, 17);
                        } else {
                            graphics.drawString(texts[i], 0, creditsScroll + i * lineHeight, 0);
                        }
                    }
                    if (texts.length * lineHeight > 207) {
                        graphics.setColor(16711680);
                        graphics.fillRect(174, 0, 1, 208);
                        graphics.setColor(255);
                        graphics.fillRect(174, 0 + 207 * -creditsScroll / fullHeight + (scrollHeight >> 1), 1,
                                scrollHeight);
                        graphics.setColor(16776960);
                        graphics.fillRect(174, 0 + 207 * -creditsScroll / fullHeight, 1, scrollHeight);
                    }
                    graphics.setClip(0, 0, 176, 228);
                    drawSlotImage(graphics, 2, getImage(1), 208);
                    // The soft back key is turned into key 7 so it takes the same exit path. State
                    // 8 always leaves to state 2, while state 7 leaves to returnState2.
                    if (isSoftBackPressed()) {
                        lastKey = 7;
                    }
                    switch (lastKey) {
                        case 1:
                            creditsScroll += lh;
                            // creditsScroll is the text's top offset and stays within -(fullHeight
                            // - 207)..0. A step that would cross either limit is undone, not
                            // clamped. When the text is shorter than the screen, every down step
                            // is undone at once, which is why the bar above is only drawn for text
                            // taller than 207 pixels.
                            if (creditsScroll > 0) {
                                creditsScroll -= lh;
                            }
                            break;
                        case 2:
                            creditsScroll -= lh;
                            if (Math.abs(creditsScroll) > fullHeight - 207) {
                                creditsScroll += lh;
                            }
                            break;
                        case 7:
                            clearStringTables();
                            if (gameState == 8) {
                                setState(2);
                                break;
                            }
                            setState(returnState2);
                            break;
                        default:
                            break;
                    }
                    break;
                }

            case 9:
                graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                if (dialogState != 29) {
                    if (!gamePaused && !pausePending) {
                        graphics.setColor(9264532);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(3284277);
                        graphics.fillRect(0, 0, 176, 208);
                        String s = "1. \u83b7\u5f97\u672c\u6b21\u6218\u6597\u65e0\u654c";
                        String s1 = "2. \u83b7\u5f97\u65e0\u9650\u6012\u6c14        ";
                        // When bottomMenu is paid only the first option is drawn, always
                        // highlighted, so index 1 cannot be reached.
                        if (bottomMenu.isPaid()) {
                            graphics.setColor(16777215);
                            drawAlignedString(graphics, "<<  " + s + "  >>", 88, 104 - lineHeight + 6, 17);
                        } else {
                            if (selectedIndex == 0) {
                                graphics.setColor(16777215);
                                drawAlignedString(graphics, "<<  " + s + "  >>", 88, 104 - lineHeight + 6, 17);
                            } else {
                                graphics.setColor(624552);
                                drawAlignedString(graphics, s, 88, 104 - lineHeight + 6, 17);
                            }
                            if (selectedIndex == 1) {
                                graphics.setColor(16777215);
                                drawAlignedString(graphics, "<<  " + s1 + "  >>", 88,
                                        104 - lineHeight + 12 + lineHeight, 17);
                            } else {
                                graphics.setColor(624552);
                                drawAlignedString(graphics, s1, 88, 104 - lineHeight + 12 + lineHeight, 17);
                            }
                        }
                        if (selectedIndex == 0) {
                            if (canResume()) {
                                drawSlotImage(graphics, 2, getImage(1), 206);
                            } else {
                                drawSlotImage(graphics, 3, getImage(1), 206);
                            }
                        } else {
                            drawSlotImage(graphics, 3, getImage(1), 206);
                        }
                        if (dialogState == 3) {
                            // dialogOption counts the visible options: 1 once bottomMenu is paid,
                            // otherwise 2. The cursor range passed below follows it.
                            int dialogOption = 1;
                            if (!bottomMenu.isPaid()) {
                                dialogOption = 2;
                            }
                            selectMenuItem(lastKey, dialogOption - 1, 1);
                            // Choosing an unpaid option stores 9 in returnState2, so the purchase
                            // screen comes back here, and then enters that purchase's payState.
                            // Choosing an option already owned does nothing.
                            if (isSelectKey(lastKey)) {
                                switch (selectedIndex) {
                                    case 0:
                                        if (!canResume()) {
                                            returnState2 = 9;
                                            setState(menuState.payState);
                                        }
                                        break;
                                    case 1:
                                        if (!bottomMenu.isPaid()) {
                                            returnState2 = 9;
                                            setState(bottomMenu.payState);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isCancelKey(keyStates)) {
                                setState(dialogState);
                                if (gameState2 > 0) {
                                    ((PlayMusic) null).playSound();
                                }
                            }
                        }
                    } else {
                        clearScreen(graphics, 0);
                        graphics.setColor(-1);
                        drawAlignedString(graphics, "\u6e38\u620f\u6682\u505c\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002",
                                88, 94, 17);
                        drawSlotImage(graphics, 2, getImage(1), 208);
                    }
                } else if (dialogState == 29) {
                    drawAlignedString(graphics, "\u662f\u5426\u9000\u51fa\u7cbe\u5f69\u89c6\u9891\uff1f", 88, 128, 17);
                    drawSlotImage(graphics, 3, getImage(1), 208);
                }
                if (defeated) {
                    defeated = false;
                }
                // Past this point only fire and cancel act, and they are read from keyStates. The
                // navigation above reads lastKey instead.
                if (!isFireKey(keyStates) && !isCancelKey(keyStates)) {
                    break;
                }
                // For dialog 29, fire leaves through state 2 and clears levelCleared. Cancel
                // resumes dialogState and clears pausePending.
                if (dialogState == 29) {
                    if (isFireKey(keyStates)) {
                        levelCleared = false;
                        startShake(2, false);
                        break;
                    }
                    if (isCancelKey(keyStates)) {
                        setState(dialogState);
                        if (gameState2 > 0) {
                            ((PlayMusic) null).playSound();
                        }
                        pausePending = false;
                    }
                    break;
                }
                if (dialogState == 3) {
                    if (isCancelKey(keyStates)) {
                        setState(dialogState);
                        if (gameState2 > 0) {
                            ((PlayMusic) null).playSound();
                        }
                        pausePending = false;
                    }
                    break;
                }
                if (isCancelKey(keyStates)) {
                    setState(dialogState);
                    if (gameState2 > 0) {
                        ((PlayMusic) null).playSound();
                    }
                    pausePending = false;
                }
                break;

            case 10:
                fillBackground(graphics, 0);
                graphics.setFont(textFont);
                clearScreen(graphics, 0);
                menuY = 50;
                this.lineSpacing = lineHeight + 4;
                for (int i = 0; i < 3; i++) {
                    if (selectedIndex == i) {
                        graphics.setColor(16711680);
                        graphics.drawString(labels[i], 88, menuY + 9, 17);
                    } else {
                        graphics.setColor(-1);
                        graphics.drawString(labels[i], 88, menuY + 9, 17);
                    }
                    menuY += this.lineSpacing;
                }
                selectMenuItem(lastKey, 2, 1);
                // Cancel and the first entry resume the fight by setting gameState directly. The
                // second entry opens help with returnState2 10 so it comes back here, and the
                // third asks for confirmation in state 58.
                if (isCancelKey(lastKey)) {
                    gameState = 3;
                } else if (isSelectKey(lastKey)) {
                    switch (selectedIndex) {
                        case 0:
                            gameState = 3;
                            break;
                        case 1:
                            returnState2 = 10;
                            startShake(7, true);
                            break;
                        case 2:
                            gameState = 58;
                            break;
                        default:
                            break;
                    }
                    lastKey = 0;
                }
                graphics.setClip(0, 0, 176, 208);
                drawSlotImage(graphics, 3, getImage(1), 208);
                break;

            case 17:
                {
                    graphics.drawImage(backgroundFrames[0], 0, 0, 0);
                    int[] ox7 = {54, 108, 60, 101, 91, 145, 197};
                    int[] oy7 = {39, 32, 77, 66, 126, 115, 78};
                    int pox = getImage(29).getWidth() / 3;
                    int poy = getImage(29).getHeight() / 3;
                    int[] mx = {2, 50, 97, 144, 191, 97, 191};
                    int[] my = {235, 235, 207, 235, 207, 262, 262};
                    // stageOrder needs exactly seven entries. The first loop indexes the
                    // seven-entry ox7 and oy7 arrays by its position, and the second loop reads it
                    // for each of the seven slots. Cleared slots get backgroundFrames[1], and the
                    // current slot's marker shows only on every other frame.
                    for (int i = 0; i < stageOrder.length; i++) {
                        if (i < challengeIndex2) {
                            graphics.drawImage(backgroundFrames[1], ox7[i], oy7[i], 0);
                        } else if (i == challengeIndex2 && ++animFrame2 % 2 == 0) {
                            graphics.drawImage(backgroundFrames[2], ox7[i], oy7[i], 0);
                        }
                    }
                    for (int i = 0; i < mx.length; i++) {
                        // cell of the 3x3 portrait sheet for this opponent
                        int index = 0;
                        // Cells are numbered row by row on a 3x3 sheet: index % 3 is the column
                        // and index / 3 the row. Stage value 6 maps to cell 7, which is column 1,
                        // row 2. Values outside 1..8 keep cell 0.
                        switch (stageOrder[i]) {
                            case 1:
                                index = 0;
                                break;
                            case 2:
                                index = 3;
                                break;
                            case 3:
                                index = 6;
                                break;
                            case 4:
                                index = 2;
                                break;
                            case 5:
                                index = 4;
                                break;
                            case 6:
                                index = 7;
                                break;
                            case 7:
                                index = 5;
                                break;
                            case 8:
                                index = 1;
                                break;
                            default:
                                break;
                        }
                        // The clip is one cell in size, and the sheet is shifted so only the
                        // chosen cell falls inside it. The current opponent's portrait shows on
                        // one frame in four.
                        graphics.setClip(mx[i], my[i], pox, poy);
                        if (i != challengeIndex2 || animFrame2 % 4 == 0) {
                            graphics.drawImage(getImage(29), mx[i] - index % 3 * pox, my[i] - index / 3 * poy, 0);
                        }
                        if (i < challengeIndex2) {
                            graphics.drawImage(backgroundFrames[3], mx[i] + 11, my[i] + 13, 0);
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    drawSlotImage(graphics, 4, getImage(1), 208);
                    if (isSelectKey(lastKey)) {
                        startShake(3, false);
                    }
                    break;
                }

            case 18:
                fillBackground(graphics, 0);
                drawImage2(graphics, getImage(43), 88, 104, 0, 3);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a", 2, 206, 36);
                if (isSelectKey(lastKey) || isOkPressed()) {
                    startShake(2, false);
                }
                break;

            case 21:
                graphics.setFont(textFont);
                // load runs only while content is null. Once isSoundEnabled is false the screen
                // switches to levelNumber and drops dialogBox, so this state must not be painted
                // again after that.
                if (dialogBox.content == null) {
                    dialogBox.load();
                }
                drawLoading(graphics);
                if (!isSoundEnabled) {
                    setState(levelNumber);
                    dialogBox = null;
                }
                break;

            case 22:
                graphics.setFont(textFont);
                drawLevelSelect(graphics);
                break;

            case 23:
            case 25:
                graphics.setFont(textFont);
                drawSelectScreen(graphics, 0);
                break;

            case 24:
                graphics.setFont(textFont);
                drawSelectScreen(graphics, 1);
                break;

            case 26:
                drawScene(graphics);
                break;

            case 28:
                graphics.setFont(textFont);
                clearScreen(graphics, 0);
                drawText(graphics, 0);
                graphics.setColor(-1);
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, which pins the two
                // labels to the lower corners. Both answers discard fighterList and clear browsing
                // before moving on.
                graphics.drawString("\u662f", 0, 208, 36);
                graphics.drawString("\u5426", 176, 208, 40);
                if (isSelectKey(lastKey) || lastKey == 6 || isOkPressed()) {
                    fighterList = null;
                    browsing = false;
                    startShake(27, false);
                } else if (lastKey == 7 || isSoftBackPressed()) {
                    fighterList = null;
                    browsing = false;
                    startShake(22, false);
                }
                break;

            case 30:
                {
                    graphics.setFont(textFont);
                    graphics.drawImage(backgroundImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] tip = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    // challengeIndex must be 0..4 here to index the five entries of tip.
                    graphics.drawString("\u6311\u6218" + (challengeIndex + 1) + "\uff1a" + tip[challengeIndex], 88, 10,
                            17);
                    for (int i = 0; i < challengeTexts.length; i++) {
                        graphics.drawString(challengeTexts[i], 2, 40 + i * lineHeight, 0);
                    }
                    drawSlotImage(graphics, 3, getImage(1), 208);
                    if (isSelectKey(lastKey) || lastKey == 6 || isOkPressed()) {
                        dialogKind = 2;
                        startShake(3, false);
                    } else if (lastKey == 7 || isSoftBackPressed()) {
                        startShake(22, false);
                    }
                    break;
                }

            case 31:
                graphics.setFont(textFont);
                drawKeySettings(graphics);
                break;

            case 32:
                {
                    graphics.setFont(textFont);
                    graphics.drawImage(backgroundImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] tip = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    graphics.drawString("\u6311\u6218" + tip[challengeIndex] + "\u5931\u8d25", 88, 10, 17);
                    drawSlotImage(graphics, 3, getImage(1), 208);
                    if (isSelectKey(lastKey) || lastKey == 6 || isOkPressed()) {
                        startShake(2, false);
                    } else if (lastKey == 7 || isSoftBackPressed()) {
                        startShake(2, false);
                    }
                    break;
                }

            case 33:
                {
                    graphics.setFont(textFont);
                    graphics.drawImage(backgroundImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] tip = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    // Here challengeIndex already points past the finished challenge, hence
                    // tip[challengeIndex - 1]. At 5 all are done, and confirming goes to state 2
                    // instead of state 30 for the next one.
                    if (challengeIndex >= 5) {
                        graphics.drawString("\u606d\u559c\u6240\u6709\u6311\u6218\u5b8c\u6210", 88, 10, 17);
                    } else {
                        graphics.drawString("\u6311\u6218" + tip[challengeIndex - 1] + "\u6210\u529f", 88, 10, 17);
                    }
                    drawSlotImage(graphics, 3, getImage(1), 208);
                    if (isSelectKey(lastKey) || lastKey == 6 || isOkPressed()) {
                        if (challengeIndex < 5) {
                            startShake(30, false);
                        } else {
                            startShake(2, false);
                        }
                    } else if (lastKey == 7 || isSoftBackPressed()) {
                        startShake(2, false);
                    }
                    break;
                }

            case 34:
                paintModeMenu(graphics);
                break;

            case 41:
                defeated = false;
                fillBackground(graphics, 0);
                graphics.setFont(textFont);
                graphics.setColor(-1);
                graphics.drawString("\u64cd\u4f5c\u5931\u8d25\u3002", 88, 104, 17);
                graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                if (isSelectKey(lastKey) || lastKey == 6) {
                    // returnState selects where to go after a failed purchase. For 38 and 39 the
                    // fight resumes directly.
                    switch (returnState) {
                        case 35:
                            if (difficulty == 1) {
                                difficulty = 2;
                            }
                            startShake(2, false);
                            break;
                        case 36:
                            startShake(22, false);
                            break;
                        case 37:
                            startShake(returnState2, false);
                            break;
                        case 38:
                            gameState = 3;
                            break;
                        case 39:
                            gameState = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 42:
                defeated = false;
                fillBackground(graphics, 0);
                graphics.setFont(textFont);
                graphics.setColor(-1);
                graphics.drawString("\u64cd\u4f5c\u6210\u529f\uff01", 88, 104, 17);
                graphics.drawString("\u5df2\u4fdd\u5b58\u6570\u636e\u3002", 88, 104 + lineHeight + 2, 17);
                graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                if (isSelectKey(lastKey) || lastKey == 6) {
                    // On success each returnState applies its purchase before leaving. 37 unlocks
                    // pendingStage. 38 sets difficulty2 and a countdown of 50. 39 sets rage to 127
                    // at level 3 and turns on bonusActive. Cases 35, 37 and 39 also call saveGame.
                    switch (returnState) {
                        case 35:
                            if (difficulty == 2) {
                                saveGame();
                                gameState = 3;
                                break;
                            }
                            if (difficulty == 1) {
                                difficulty = 2;
                                saveGame();
                                startShake(2, false);
                            }
                            break;
                        case 36:
                            startShake(34, false);
                            break;
                        case 37:
                            startShake(returnState2, false);
                            unlockStage(pendingStage);
                            dialogState2.complete();
                            saveGame();
                            startShake(returnState2, false);
                            break;
                        case 38:
                            difficulty2 = 1;
                            countdown = 50;
                            menuState.complete();
                            gameState = 3;
                            if (gameState2 > 0) {
                                ((PlayMusic) null).playSound();
                            }
                            break;
                        case 39:
                            player.rageLevel = 3;
                            player.rage = 127;
                            bonusActive = true;
                            saveGame();
                            gameState = 3;
                            if (gameState2 > 0) {
                                ((PlayMusic) null).playSound();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 44:
                drawVersusScreen(graphics);
                break;

            case 55:
                graphics.setFont(textFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a\u9000\u51fa\uff1f", 88, 94, 17);
                graphics.drawString("\u5426", 0, 206, 36);
                graphics.drawString("\u662f", 176, 206, 40);
                if (lastKey == 6) {
                    gameState = 2;
                } else if (lastKey == 7) {
                    if (canDownload) {
                        // State 57 draws arrowImage for exitMode 0 and 1, so the image is loaded
                        // here before switching. The null check means it is loaded at most once.
                        if ((exitMode == 0 || exitMode == 1) && arrowImage == null) {
                            try {
                                arrowImage = Image.createImage("/last.png");
                            } catch (Exception e) {
                            }
                        }
                        startShake(57, true);
                    } else {
                        exitRequested2 = true;
                    }
                }
                break;

            case 56:
                {
                    graphics.setFont(textFont);
                    fillBackground(graphics, 0);
                    graphics.setColor(-1);
                    String[] tempStrArray = TextUtil.wrap("\u8fde\u63a5\u7f51\u7edc\u5e76\u9000\u51fa\u6e38\u620f?", 156,
                            textFont, '\n');
                    for (int i = 0; i < tempStrArray.length; i++) {
                        graphics.drawString(tempStrArray[i], 88, 104 + i * lineHeight, 17);
                    }
                    graphics.drawString("\u5426", 0, 206, 36);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u662f", 176, 206, 40);
                    if (lastKey == 6) {
                        gameState = 2;
                    } else if (lastKey == 7) {
                        // As in state 55, the image state 57 needs is loaded before switching, and
                        // only while it is still null.
                        if ((exitMode == 0 || exitMode == 1) && arrowImage == null) {
                            try {
                                arrowImage = Image.createImage("/last.png");
                            } catch (Exception e) {
                            }
                        }
                        startShake(57, true);
                    }
                    break;
                }

            case 57:
                graphics.setFont(textFont);
                fillBackground(graphics, 0);
                if (exitMode == 0 || exitMode == 1) {
                    graphics.drawImage(arrowImage, 88, 104 - arrowImage.getHeight() / 2, 17);
                }
                graphics.setColor(16777215);
                for (int i = 0; i < helpLines.length; i++) {
                    graphics.drawString(helpLines[i], 88, 104 - lineHeight + i * lineHeight, 17);
                }
                if (isSelectKey(lastKey) || lastKey == 6) {
                    // exitRequested2 is set whether or not platformRequest throws, so the game
                    // quits in both cases.
                    try {
                        ((MIDlet) Fighter.death).platformRequest(exitUrl);
                    } catch (Exception e) {
                    }
                    exitRequested2 = true;
                } else if (lastKey == 7) {
                    exitRequested2 = true;
                }
                // For other exit modes the soft-key image replaces the two text labels drawn
                // below.
                if (exitMode != 0 && exitMode != 1) {
                    drawSlotImage(graphics, 3, getImage(1), 208);
                    break;
                }
                graphics.setColor(255, 0, 0);
                graphics.drawString("\u786e\u8ba4", 2, 205, 36);
                graphics.setColor(-1);
                graphics.drawString("\u9000\u51fa", 174, 205, 40);
                break;

            case 58:
                graphics.setFont(textFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 88, 104, 17);
                drawSlotImage(graphics, 3, getImage(1), 208);
                if (lastKey == 6) {
                    // With confirmSave set, the player is first asked in state 60 whether to save.
                    // On either path levelCleared is cleared.
                    if (confirmSave) {
                        gameState = 60;
                    } else {
                        startShake(2, false);
                    }
                    levelCleared = false;
                } else if (lastKey == 7) {
                    gameState = 10;
                }
                break;

            case 60:
                graphics.setFont(textFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u662f\u5426\u4fdd\u5b58\u8fdb\u5ea6\uff1f", 88, 104, 17);
                drawSlotImage(graphics, 3, getImage(1), 208);
                if (lastKey == 6) {
                    // Both answers clear levelCleared and go to state 2; only this one calls
                    // saveProgress first.
                    saveProgress();
                    startShake(2, false);
                    levelCleared = false;
                } else if (lastKey == 7) {
                    startShake(2, false);
                    levelCleared = false;
                }
                break;

            case 61:
                {
                    graphics.setFont(textFont);
                    fillBackground(graphics, 0);
                    graphics.setColor(-1);
                    String[] modeNames = {"\u8bfb\u53d6\u5267\u60c5\u8fdb\u5ea6", "\u5220\u9664\u5267\u60c5\u8fdb\u5ea6",
                            "\u8fd4\u56de\u6a21\u5f0f\u9009\u62e9"};
                    String[] back = {"\u8fd4\u56de\u6a21\u5f0f\u9009\u62e9"};
                    // After progress is deleted only the back entry is listed, and the cursor
                    // range passed to selectMenuItem follows shown.length.
                    String[] shown = confirmPending ? back : modeNames;
                    for (int i = 0; i < shown.length; i++) {
                        if (i == selectedIndex) {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(shown[i], 88, 10 + i * (lineHeight + 2), 17);
                        } else {
                            graphics.setColor(-1);
                            graphics.drawString(shown[i], 88, 10 + i * (lineHeight + 2), 17);
                        }
                    }
                    graphics.setColor(-1);
                    drawSlotImage(graphics, 3, getImage(1), 208);
                    selectMenuItem(lastKey, shown.length - 1, 1);
                    if (isSelectKey(lastKey)) {
                        switch (selectedIndex) {
                            case 0:
                                if (confirmPending) {
                                    startShake(22, false);
                                    break;
                                }
                                dialogKind = 4;
                                // dialogKind is set to 4 before startGame runs.
                                startGame();
                                startShake(3, false);
                                break;
                            case 1:
                                {
                                    String name = "sf_savestory";
                                    try {
                                        // Any RecordStoreException is ignored, including the one
                                        // for a store that does not exist. The list then shrinks
                                        // to one entry, so selectedIndex is reset to 0 to stay in
                                        // range, and index 0 means going back.
                                        RecordStore.deleteRecordStore(name);
                                    } catch (RecordStoreException e) {
                                    }
                                    selectedIndex = 0;
                                    confirmPending = true;
                                    break;
                                }
                            case 2:
                                startShake(22, false);
                                break;
                            default:
                                break;
                        }
                    } else if (lastKey == 7) {
                        startShake(22, false);
                    }
                    break;
                }

            case 65:
                drawOpening(graphics);
                break;

            default:
                break;
        }
        // the purchase screens keep the last key for their own handling
        if (gameState < 35 || gameState > 39) {
            lastKey = 0;
        }
        // keyHold and keyRepeat are cleared every frame, after all screens have read them.
        keyHold = 0;
        keyRepeat = 0;
        // While left or right is held in state 3 and inputLock is 0, keyPressed is called again
        // every frame. lastKey is already 0 at this point, because 3 lies outside 35..39.
        if ((leftHeld || rightHeld) && gameState == 3 && inputLock == 0) {
            keyPressed(lastKey);
        }
    }
}
