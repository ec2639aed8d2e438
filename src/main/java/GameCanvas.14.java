import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean paused;
    private boolean paused2;
    private static int baseOffset = 117;
    private RecordStore recordStore;
    private InputController rightMenu;
    private InputController menuState;
    private InputController bottomMenu;
    private String statusText;
    private Image logoImage;
    private int comboCount;
    private int cursorX;
    private Image arrowImage;
    private byte difficulty;
    private int cameraY2;
    private int animFrame3;
    private int tileSize;
    private Image modeImageB;
    private String[] labels;
    private int animSpeed;
    private Image[] frameImages;
    private Image[][] tileImages;
    private int cursorX2;
    private static byte dialogKind;
    private String playerName;
    private static byte difficulty2;
    private static int frameTick;
    private int selectedIndex;
    private int lastKey;
    private int lastDirection;
    private static int gameState;
    private Fighter playerFighter;
    private byte moveCount;
    private int idleTicks;
    public int frameCounter;
    public boolean isPaused;
    private static int boardRight;
    private ObjectList spriteList;
    private static byte characterCode;
    private static byte enemyId;
    private boolean flashActive;
    private boolean[] triggered;
    private boolean[] fired;
    private byte difficulty3;
    private boolean gameOver;

    private void updateSprite2(Fighter fighter) {
        Fighter fighter2;

        // 仅针对玩家（side == 0）：连击计数在空闲超过 15 帧后清零
        if (fighter.side == 0 && playerFighter.hitCount != 0) {
            if (playerFighter.stunned == 0) {
                ++idleTicks;
            }
            if (idleTicks > 15) {
                playerFighter.hitCount = 0;
                idleTicks = 0;
            }
        }

        fighter2 = fighter.opponent;
        byte by;
        // 越过对手后调整朝向
        if (fighter.getFacing() == 1 && fighter2.getFacing() == 2) {
            // The fighter may turn only from group 0, or when ready in any group except 2. Without
            // this, a mid-attack fighter would flip when it crossed the opponent.
            if ((by = (byte) (fighter.actionCode >> 8)) == 0 || fighter.ready && (by = (byte) (fighter.actionCode >> 8)) != 2) {
                if (fighter.posX < fighter2.posX) {
                    fighter.setDirection(2);
                    // A fighter in actionCode 2 that turns is moved to 3.
                    if (fighter.actionCode == 2) {
                        changeUnitState(fighter, null, (short) 3);
                    }
                }
            }
        } else if (fighter.getFacing() == 2 && fighter2.getFacing() == 1) {
            if ((by = (byte) (fighter.actionCode >> 8)) == 0 || fighter.ready && (by = (byte) (fighter.actionCode >> 8)) != 2) {
                if (fighter.posX > fighter2.posX) {
                    fighter.setDirection(1);
                    if (fighter.actionCode == 2) {
                        changeUnitState(fighter, null, (short) 3);
                    }
                }
            }
        } else if (fighter.getFacing() == 2 && fighter2.getFacing() == 2) {
            // 同向时调整其中一方的朝向
            if (fighter.posX < fighter2.posX) {
                if ((by = (byte) (fighter2.actionCode >> 8)) == 0) {
                    fighter2.setDirection(1);
                }
                if (fighter2.actionCode == 2) {
                    changeUnitState(fighter2, null, (short) 3);
                }
            } else {
                if (fighter.ready && (by = (byte) (fighter.actionCode >> 8)) != 2) {
                    fighter.setDirection(1);
                }
                if (fighter.actionCode == 2) {
                    changeUnitState(fighter, null, (short) 3);
                }
            }
        } else if (fighter.getFacing() == 1 && fighter2.getFacing() == 1) {
            if (fighter.posX > fighter2.posX) {
                if ((by = (byte) (fighter2.actionCode >> 8)) == 0) {
                    fighter2.setDirection(2);
                }
                if (fighter2.actionCode == 2) {
                    changeUnitState(fighter2, null, (short) 3);
                }
            } else {
                if (fighter.ready && (by = (byte) (fighter.actionCode >> 8)) != 2) {
                    fighter.setDirection(2);
                }
                if (fighter.actionCode == 2) {
                    changeUnitState(fighter, null, (short) 3);
                }
            }
        }

        // The high byte of actionCode is the state group and the low byte the step within it: 530
        // >> 8 is 2, 257 >> 8 is 1, 3584 >> 8 is 14. Only groups 0 and 14 fall out of this switch
        // into the movement code below; every other group returns here.
        switch ((by = (byte) (fighter.actionCode >> 8))) {
            case 0: // 待机
                break;
            case 1: // 跳跃
                switch (fighter.actionCode) {
                    case 256:
                        if (!fighter.ready) break;
                        changeUnitState(fighter, null, (short) 257);
                        return;
                    case 257:
                    case 258:
                        // 空中攻击输入（玩家看按键，对手看指令方向）
                        if (((lastKey == 53 || lastKey == 5) && fighter.side == 0 || (fighter.side != 0 && lastDirection == 11)) && fighter.airTime != 0 && fighter.prevAction != 2816 && fighter.prevAction != 529 && fighter.prevAction != 530 && fighter.actionCode != 530 && gameState != 27) {
                            changeUnitState(fighter, null, (short) 530);
                        }

                        // 动画帧 7 -> 8 -> 9 推进
                        if (fighter.airTime >= 0 && fighter.ready) {
                            if (fighter.animIds[1] == 7) {
                                updateSpriteFrame(fighter, 8, fighter.getFacing(), false);
                            } else {
                                if (fighter.animIds[1] == 8) {
                                    updateSpriteFrame(fighter, 9, fighter.getFacing(), false);
                                }
                            }
                        }

                        clampToBoard(fighter);

                        // 落地后切换状态
                        if (fighter.airTime > 0 && fighter.prevY >= fighter.posY) {
                            changeUnitState(fighter, null, (short) 259);
                        }
                        updateSprite(fighter);
                        return;
                    case 259:
                        // 跳跃落地，切换到待机
                        if (!fighter.ready) break;
                        changeUnitState(fighter, null, (short) 0);
                        break;
                }
                return;
            case 2: {
                // 攻击状态处理
                if (fighter.actionCode == 516) {
                    if (fighter.ready) {
                        changeUnitState(fighter, null, (short) 514);
                        return;
                    }
                } else if (fighter.actionCode == 520) {
                    if (fighter.ready) {
                        changeUnitState(fighter, null, (short) 515);
                        return;
                    }
                }
                // These attack codes run with physics and edge clamping. Any other group-2 code
                // takes the else branch, which ends the attack when ready and counts a combo hit.
                if (fighter.actionCode == 530 || fighter.actionCode == 514 || fighter.actionCode == 536 || fighter.actionCode == 513 || fighter.actionCode == 515 || fighter.actionCode == 521 || fighter.actionCode == 535 || fighter.actionCode == 528 || fighter.actionCode == 517 || fighter.actionCode == 518) {
                        if (matchesState(fighter, 8) && fighter.actionCode == 513) {
                            // The push is +6 when facing 2 and -6 otherwise, toward the facing.
                            fighter.velX = fighter.getFacing() == 2 ? 6 : -6; // 攻击时推进
                        }
                        if (fighter.ready) {
                            if (fighter.actionCode == 530 && fighter.airTime != 0) {
                                changeUnitState(fighter, null, (short) 258);
                            } else if (fighter.actionCode == 529 && fighter.airTime >= 0) {
                                changeUnitState(fighter, null, (short) 258);
                                updateSpriteFrame(fighter, 9, fighter.getFacing(), true);
                            } else if (fighter.actionCode == 513 && fighter.airTime >= -4) {
                                if (matchesState(fighter, 8)) changeUnitState(fighter, null, (short) 519);
                                else changeUnitState(fighter, null, (short) 0);
                            } else if (fighter.actionCode == 514) {
                                if (matchesState(fighter, 1)) {
                                    placeBodyHitbox(fighter, 1);
                                    changeUnitState(fighter, null, (short) 536);
                                } else if (matchesState(fighter, 7)) {
                                    placeBodyHitbox(fighter, 0);
                                    changeUnitState(fighter, null, (short) 536);
                                } else if (matchesState(fighter, 2)) {
                                    changeUnitState(fighter, null, (short) 536);
                                } else {
                                    changeUnitState(fighter, null, (short) 0);
                                    // Returning to idle clears both chain flags at index 1, so the
                                    // next 514 or 536 chain starts clean.
                                    if (triggered[1]) triggered[1] = false;
                                    if (fired[1]) fired[1] = false;
                                }
                            } else if (fighter.actionCode == 536) {

                                changeUnitState(fighter, null, (short) 0);
                                if (triggered[1]) triggered[1] = false;
                                if (fired[1]) fired[1] = false;
                            } else if (fighter.actionCode == 517) {
                                changeUnitState(fighter, null, (short) 518);
                            } else if (fighter.actionCode == 515) {
                                if (matchesState(fighter, 3)) {
                                    changeUnitState(fighter, null, (short) 535);
                                } else if (matchesState(fighter, 2) || matchesState(fighter, 6) || matchesState(fighter, 1)) {
                                    placeBodyHitbox(fighter, 0);
                                    changeUnitState(fighter, null, (short) 535);
                                } else {
                                    changeUnitState(fighter, null, (short) 0);
                                }
                            } else if (fighter.actionCode == 521) {
                                // 特定角色且对应标志开启时衔接 535
                                int[] codes = new int[]{3};
                                boolean flag = false;
                                for (int j = 0; j < codes.length; j++) {
                                    if ((characterCode == codes[j] && triggered[2] && fighter.side == 0) || (enemyId == codes[j] && fired[2] && fighter.opponent.side == 0)) {
                                        flag = true;
                                        break;
                                    }
                                }
                                if (flag) {
                                    changeUnitState(fighter, null, (short) 535);
                                } else {
                                    changeUnitState(fighter, null, (short) 0);
                                }
                            } else {
                                changeUnitState(fighter, null, (short) 0);
                            }
                        }
                        clampToBoard(fighter);
                        // 落地后切换到待机（513 除外）
                        if (fighter.airTime > 0 && fighter.prevY >= fighter.posY && fighter.actionCode != 513) {
                            fighter.velY = 0;
                            fighter.velX = 0;
                            changeUnitState(fighter, null, (short) 0);
                        }
                        updateSprite(fighter);
                } else if (fighter.ready) {
                    // 其他攻击结束：连击数加一（超过 3 归零）并回到待机
                    ++playerFighter.hitCount;
                    if (playerFighter.hitCount > 3) {
                        playerFighter.hitCount = 0;
                    }
                    idleTicks = 0;
                    changeUnitState(fighter, null, (short) 0);
                }
                // Interaction is resolved every frame of group 2, even after a state change above.
                // The player is passed first when the fighter is the player.
                if (fighter.side == 0) {
                            resolveInteraction(playerFighter, playerFighter.opponent);
                } else {
                            resolveInteraction(fighter, playerFighter);
                }
                return;
            }
            case 3: // 受击状态处理
                switch (fighter.actionCode) {
                    case 768:
                    case 769:
                        if (fighter.ready) {
                            changeUnitState(fighter, null, (short) 0);
                            return;
                        }
                        // While still unready in 768 or 769, the fighter is pushed against its
                        // opponent and the walls.
                        bounceOffWalls(fighter.opponent, fighter);
                        return;
                    case 770:
                    case 771:
                    case 772:
                        clampToBoard(fighter);

                        // 落地时按动画帧推进
                        if (fighter.airTime > 0 && fighter.prevY >= fighter.posY) {
                            if (fighter.animIds[1] == 24) {
                                changeUnitState(fighter, null, (short) 772);
                            } else {
                                if (fighter.animIds[1] == 25) {
                                    if (flashActive) {
                                        fighter.velX = 0;
                                        fighter.partner.hit = true;
                                    }
                                    updateSpriteFrame(fighter, 26, fighter.getFacing(), true);
                                } else if (!flashActive) {
                                    changeUnitState(fighter, null, (short) 1792);
                                }
                            }
                        }
                        // This is set on every frame the player spends in 770-772, not only on
                        // landing.
                        if (fighter.side == 0) {

                            gameOver = true;

                        }
                        updateSprite(fighter);
                }
                return;
            case 7:
                // Health at or below zero moves the fighter to 3840. That is group 15, which the
                // default case returns from on later frames.
                if (fighter.health <= 0) {
                    changeUnitState(fighter, null, (short) 3840);
                    return;
                }
                switch (fighter.actionCode) {
                    case 1792:
                        // 1792 moves to 2048 when ready, unless the previous action was 773.
                        if (fighter.prevAction != 773 && fighter.ready) {
                            changeUnitState(fighter, null, (short) 2048);
                            return;
                        }
                        break;
                    case 1793:
                        if (fighter.ready) {
                            changeUnitState(fighter, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (fighter.ready) {
                    changeUnitState(fighter, null, (short) 0);
                }
                return;
            case 14:
                switch (fighter.actionCode) {
                    case 3584:
                        // After 3584 finishes, the fighter repeats 3584 while the opponent is in
                        // group 2; otherwise it returns to idle. Either way it falls through to
                        // the movement code.
                        if (fighter.ready) {
                            if (isHostile(fighter.opponent)) {
                                changeUnitState(fighter, null, (short) 3584);
                            } else {
                                changeUnitState(fighter, null, (short) 0);
                            }
                        }
                    default:
                        break;
                }
                break;
            default:
                return;
        }

        // prevY is saved only for groups 0 and 14, which reach this point.
        fighter.prevY = fighter.posY;
        if (fighter.side == 0) {
            // moveCount is a byte, so it wraps from 127 to -128.
            ++moveCount;
        }

        switch (fighter.actionCode) {
            case 0: // 待机
                break;
            case 9:
                // When 9 is not yet ready, execution falls through to default and does nothing
                // more.
                if (fighter.ready) {
                    changeUnitState(fighter, null, (short) 0);
                    return;
                }
            default:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 16:
                // 地面移动：边界修正与碰撞检测

                int by4;
                // checkCollision packs an edge code in its upper 16 bits. The signed shift keeps a
                // negative result negative, so no case runs for it. Codes 65, 66, 129 and 130 add
                // the 64 or 128 bit to a side code and also zero velY.
                if (((by4 = checkCollision(fighter)) >> 16) >= 0) {
                    switch (by4 >> 16) {
                        case 1:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.velX = 0;
                            break;
                        case 2:
                            fighter.velX = 0;
                            fighter.posX = boardRight - (fighter.width >> 1);
                            break;
                        case 4:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.velX = 0;
                            break;
                        case 8:
                            fighter.velX = 0;
                            // The char literal is the int 176, used as the clamp limit for edge
                            // code 8.
                            fighter.setPosX('\u00b0' - (fighter.width >> 1));
                            break;
                        case 65:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.velX = 0;
                            fighter.velY = 0;
                            break;
                        case 66:
                            fighter.velX = 0;
                            fighter.velY = 0;
                            fighter.posX = boardRight - (fighter.width >> 1);
                            break;
                        case 129:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.velX = 0;
                            fighter.velY = 0;
                            break;
                        case 130:
                            fighter.velX = 0;
                            fighter.velY = 0;
                            fighter.posX = boardRight - (fighter.width >> 1);
                            break;
                    }
                }
                int x = fighter.velX;
                int y = fighter.velY;
                Fighter blocker = null;
                // 试探性移动后查找重叠的精灵，再还原位置
                fighter.posX += x;
                fighter.posY += y;
                for (int i = 0; i < this.spriteList.size(); i++) {
                    Fighter fighter3;
                    if ((fighter3 = this.getPlayer(i)) == fighter) {
                        continue;
                    }
                    int width = fighter3.width >> 1;
                    int height = fighter3.height >> 1;
                    int dx = Math.abs(fighter.posX - fighter3.posX);
                    int dy = Math.abs(fighter.posY - fighter3.posY);
                    // Only the other sprite's half extents are used, and the first overlap found
                    // wins.
                    if (dy <= height && dx <= width) {
                        blocker = fighter3;
                        break;
                    }
                }
                fighter.posX -= x;
                fighter.posY -= y;
                // Horizontal motion stops only when the sprite in the way is the opponent and
                // neither side has actionCode 3.
                if (fighter.opponent.actionCode != 3 && fighter.actionCode != 3 && blocker == fighter.opponent) {
                    fighter.velX = 0;
                }
                if (fighter.actionCode == 3) {
                    // While in actionCode 3, the fighter enters 3584 only if the player is idle
                    // and the player's opponent is in group 2.
                    if (isHostile(playerFighter.opponent) && this.isIdle(playerFighter)) {
                        changeUnitState(fighter, null, (short) 3584);
                    }
                } else if (playerFighter.actionCode == 2 || fighter.actionCode == 8) {
                    if (fighter.ready) {
                        changeUnitState(fighter, null, (short) 0);
                    }
                }
                updateSprite(fighter);
                break;
        }
    }

    /**
     * The fighter is snapped inside the board edges. This always returns false, and the shown
     * callers ignore the result.
     */
    private boolean clampToBoard(Fighter fighter) {
        int edge;
        if ((edge = checkCollision(fighter)) >> 16 >= 0) {
            switch (edge >> 16) {
                case 1: {
                    // While jumping with stance 2, the fighter is not clamped at edge 1. Edge 8 at
                    // line 476 does the same for stance 1.
                    if ((byte) (fighter.actionCode >> 8) == 1 && fighter.stance == 2) break;
                    fighter.setPosX(fighter.width >> 1);
                    fighter.velX = 0;
                    break;
                }
                case 2: {
                    fighter.velX = 0;
                    if (fighter.side != 0) {
                        fighter.posX = boardRight - fighter.width / 2;
                        break;
                    }
                    fighter.posX = boardRight - fighter.width / 2;
                    break;
                }
                case 4: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.velX = 0;
                    break;
                }
                case 8: {
                    if ((byte) (fighter.actionCode >> 8) == 1 && fighter.stance == 1) break;
                    fighter.velX = 0;
                    fighter.setPosX('\u00b0' - (fighter.width >> 1));
                    break;
                }
                case 65: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.velX = 0;
                    fighter.velY = 0;
                    break;
                }
                case 66: {
                    fighter.velX = 0;
                    fighter.velY = 0;
                    fighter.posX = boardRight - fighter.width;
                    break;
                }
                case 129: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.velX = 0;
                    fighter.velY = 0;
                    break;
                }
                case 130: {
                    fighter.velX = 0;
                    fighter.velY = 0;
                    fighter.posX = boardRight - fighter.width;
                    break;
                }
            }
        }
        return false;
    }

    private boolean isIdle(Fighter fighter) {
        byte by;
        return (by = (byte) (fighter.actionCode >> 8)) == 0;
    }

    /**
     * This is true for the player when characterCode equals n, or when enemyId equals n and the
     * fighter's side also equals n.
     */
    private static boolean matchesState(Fighter fighter, int n) {
        return (characterCode == n && fighter.side == 0) || (enemyId == n && fighter.side == n);
    }

    private boolean isHostile(Fighter fighter) {
        byte by;
        return (by = (byte) (fighter.actionCode >> 8)) == 2;
    }

    private static boolean isBonusSprite(Fighter f) {
        switch (f.animIds[1]) {
            case 18:
            case 19:
            case 20:
                return true;
        }
        return false;
    }

    private static int horizontalDistance(Fighter fighter, Fighter enemy) {
        return Math.abs(fighter.posX - enemy.posX);
    }

    /**
     * This is true when randomRange(0, 1, 11) returns at most 2. isMidRound uses the bound 8, so
     * every value that passes here also passes there.
     */
    private static boolean isFirstRound() {
        return randomRange(0, 1, 11) <= 2;
    }

    private static boolean isMidRound() {
        return randomRange(0, 1, 11) <= 8;
    }

    /**
     * An attack needs the target in group 2, a distance under 70, and an idle source. checkMode is
     * then called twice, and both calls must return true.
     */
    private boolean tryAttackTarget(Fighter source, Fighter target) {
        if (!this.isHostile(target) || horizontalDistance(source, target) >= 70 || !this.isIdle(source)) {
            return false;
        }
        if (this.checkMode(difficulty3) && this.checkMode(difficulty3)) {
            changeUnitState(source, null, (short) 3584);
            return true;
        }
        return false;
    }

    /**
     * This returns true once the outer checks pass, even if the inner checkMode call declines and
     * no action is applied.
     */
    private boolean tryBlock(Fighter source, Fighter target) {
        if (gameOver)
            return false;
        byte by;
        if (horizontalDistance(source, target) < 70 && source.cooldown == 0 && this.checkMode(difficulty3) && !this.isHostile(target) && (by = (byte) (target.actionCode >> 8)) != 3) {

            if (this.checkMode(difficulty3)) {
                applyAction(source, 1);
            }
            return true;
        }
        return false;
    }

    private boolean tryEscape(Fighter source, Fighter target) {
        horizontalDistance(source, target);
        if (this.checkMode(difficulty3)) {
            // Facing 1 maps to direction 2, and any other facing maps to 3. tryAdvance uses 0 and
            // 1 instead.
            this.handleDirection(source, source.getFacing() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }

    private boolean tryAdvance(Fighter source, Fighter target) {
        horizontalDistance(source, target);
        // isFirstRound is tested before checkMode, so checkMode is skipped when it fails.
        if (isFirstRound() && this.checkMode(difficulty3)) {
            this.handleDirection(source, source.getFacing() == 1 ? 0 : 1);
            return true;
        }
        return false;
    }

    private boolean tryMove(Fighter source) {
        if (this.checkMode(difficulty3)) {
            this.handleDirection(source, source.getFacing() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }
}
