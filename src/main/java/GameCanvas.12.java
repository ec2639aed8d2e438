import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Fields such as gameState, cameraX, levelWidth, enemyId and battleType are static, so every
 * instance shares them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean easyMode;
    private boolean optionFlag;
    private int gameMode;
    private static int layoutValue = 117;
    private RecordStore recordStore;
    private Panel activePanel;
    private Panel mainPanel;
    private Panel auxPanel;
    private Panel overlayPanel;
    private String message;
    private boolean versusMode;
    private int frameCount;
    private int tickCount;
    private Image backgroundImage;
    private Image foregroundImage;
    private int progress;
    private boolean tutorialDone;
    private int cursor;
    private Image logoImage;
    private byte playerIndex;
    private int scrollX;
    private int scrollY;
    private Image[] portraitImages;
    private String[] menuLabels;
    private Image[][] frameImages;
    private boolean tutorialPending;
    private boolean tutorialActive;
    private int menuWidth;
    private static byte battleType;
    private static byte roundType;
    private static int globalCounter;
    private int selectedIndex;
    private int menuOffset;
    private boolean menuAnimating;
    private static int gameState;
    private byte subState;
    private Entity player;
    private int invincibleTimer;
    public static int cameraX;
    private static int levelWidth;
    private static byte enemyId;
    private boolean exiting;
    private static byte tutorialStep;
    private static String[] enemyNames;
    private static String[] imageFiles;
    private byte difficulty;

    // 衝突後の押し戻しと画面端での補正
    private void resolveCollision(Entity source, Entity target) {
        // Only attackers whose attributes[1] is 15, 16 or 30 push a target that is in action group
        // 3 (the high byte of action) or in action 3584. Direction 2 pushes right and direction 1
        // pushes left.
        if (source.getDirection() == 2) {
            if (source.attributes[1] == 15 || source.attributes[1] == 16 || source.attributes[1] == 30) {
                if ((byte) (target.action >> 8) == 3 || target.action == 3584) {
                    // A target already at the right edge cannot be pushed further, so the attacker
                    // recoils by -1 instead.
                    if (target.posX >= levelWidth - (target.width >> 1)) {
                        source.velocityX = -1;
                    } else {
                        target.velocityX = 1;
                    }
                }
            }
        } else if (source.getDirection() == 1) {
            if (source.attributes[1] == 15 || source.attributes[1] == 16 || source.attributes[1] == 30) {
                if ((byte) (target.action >> 8) == 3 || target.action == 3584) {
                    // This mirrors the right edge: a target at the left edge makes the attacker
                    // recoil by +1.
                    if (target.posX <= target.width >> 1) {
                        source.velocityX = 1;
                    } else {
                        target.velocityX = -1;
                    }
                }
            }
        }
        // 上位16ビットがはみ出した画面端を示す
        int bounds = checkBounds(target) >> 16;
        // checkBounds packs edge flags into its upper 16 bits, and a negative result skips all
        // clamping. Only the exact values 1, 2, 4, 8, 65 and 129 are handled, so any other flag
        // combination leaves the target where it is.
        if (bounds >= 0) {
            switch (bounds) {
                case 1:
                    target.posX = target.width >> 1;
                    target.velocityX = 0;
                    break;
                case 2:
                    target.velocityX = 0;
                    target.posX = levelWidth - (target.width >> 1);
                    break;
                // The vertical clamps use half the width as the margin, so with width 20 posY is
                // held within 10..166.
                case 4:
                    target.setPosY(target.width >> 1);
                    target.velocityX = 0;
                    break;
                case 8:
                    target.velocityX = 0;
                    target.setPosY(176 - (target.width >> 1));
                    break;
                // 65 and 129 each combine the left-edge flag 1 with 64 or 128. Both pin the target
                // to the left edge and also stop its vertical motion.
                case 65:
                    target.posX = target.width >> 1;
                    target.velocityX = 0;
                    target.velocityY = 0;
                    break;
                case 129:
                    target.posX = target.width >> 1;
                    target.velocityX = 0;
                    target.velocityY = 0;
                    break;
                default:
                    break;
            }
        }
        // Bounds are refreshed for both entities after any position change, target first.
        updateBounds(target);
        updateBounds(source);
    }

    // 接触判定（攻撃・ガード処理）
    private boolean handleContact(Entity self, Entity other) {
        if (self == other) {
            return false;
        }
        // Body contact needs overlap, a target outside action group 3, a self that has not yet hit
        // (hitState 0) and a target with health left. An entity never contacts itself.
        if (overlaps(self, other) && (byte) (other.action >> 8) != 3 && self.hitState == 0 && other.health > 0) {
            switch (other.kind) {
                case 0:
                    {
                        // While invincibleTimer runs, the player ignores body contact entirely.
                        // attackTimer is reset only when the hit gets past this check.
                        if (invincibleTimer != 0) {
                            return false;
                        }
                        other.attackTimer = 0;
                        // A guarding target still gets the shared action 770 after the switch;
                        // only self.hitState differs.
                        if (other.guard != 0) {
                            self.hitState = 3;
                            break;
                        }
                        // Action 3584 takes a knockback instead of a hit action, and
                        // resolveCollision applies the push-back.
                        if (other.action == 3584) {
                            if (isAttacking(self)) {
                                pushAway(other, self);
                            }
                            knockBack(other, true, 2);
                            resolveCollision(self, other);
                            return true;
                        }
                        // attributes[1] picks the reaction. 15 gives 769, 16 gives 768, and 18 and
                        // 19 give 771. 11, 12, 14, 20 and 30 give 770. Any other value counts as
                        // contact but leaves the player's action unchanged.
                        switch (self.attributes[1]) {
                            case 11:
                                self.hitState = 3;
                                break;
                            case 12:
                            case 14:
                                break;
                            case 15:
                                self.hitState = 3;
                                setActionWithSource(other, self, (short) 769);
                                return true;
                            case 16:
                                self.hitState = 3;
                                setActionWithSource(other, self, (short) 768);
                                return true;
                            case 18:
                                setActionWithSource(other, self, (short) 771);
                                return true;
                            case 19:
                                setActionWithSource(other, self, (short) 771);
                                return true;
                            case 20:
                                setActionWithSource(other, self, (short) 770);
                                return true;
                            case 30:
                                self.hitState = 4;
                                break;
                            default:
                                return true;
                        }
                        setActionWithSource(other, self, (short) 770);
                        return true;
                    }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    {
                        // A guarding enemy also falls through to action 770 after the switch, with
                        // self.hitState set to 3.
                        if (other.guard != 0) {
                            self.hitState = 3;
                            break;
                        }
                        if (other.action == 3584) {
                            knockBack(other, true, 2);
                            // Any horizontal speed of the attacker becomes magnitude 2, keeping
                            // its sign.
                            if (Math.abs(self.velocityX) > 0) {
                                self.velocityX = self.velocityX > 0 ? 2 : -2;
                            }
                            if (isAttacking(self)) {
                                pushAway(other, self);
                            }
                            resolveCollision(self, other);
                            return true;
                        }
                        // Only the player (kind 0) hitting an enemy changes the enemy's action.
                        // Contact between two enemies returns true with no effect.
                        if (self.kind == 0) {
                            switch (self.attributes[1]) {
                                case 11:
                                    self.hitState = 3;
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 12:
                                case 14:
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 15:
                                    self.hitState = 3;
                                    setActionWithSource(other, self, (short) 769);
                                    return true;
                                case 16:
                                    self.hitState = 3;
                                    setActionWithSource(other, self, (short) 768);
                                    return true;
                                case 18:
                                    setActionWithSource(other, self, (short) 771);
                                    return true;
                                case 19:
                                    setActionWithSource(other, self, (short) 771);
                                    return true;
                                case 20:
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 30:
                                    self.hitState = 4;
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                default:
                                    return true;
                            }
                        }
                        return true;
                    }
                default:
                    return true;
            }
            setActionWithSource(other, self, (short) 770);
            return true;
        }
        // 武器による接触
        if (self.weapon != null && !self.weapon.done && overlaps(self.weapon, other) && (byte) (other.action >> 8) != 3) {
            // The weapon switches to animation 1 on a hit unless its owner is in state 1, 2, 6 or
            // 7.
            if (!hasState(self, 2) && !hasState(self, 6) && !hasState(self, 7) && !hasState(self, 1)) {
                setAnimation(self.weapon, 1, self.weapon.getDirection(), true);
            }
            switch (other.kind) {
                case 0:
                    setActionWithSource(other, self, (short) 770);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    setActionWithSource(other, self, (short) 770);
                    break;
                default:
                    break;
            }
            // Any weapon overlap returns true, even against kinds that take no action.
            return true;
        }
        return false;
    }

    /**
     * This is an action change with no source entity.
     */
    private void setAction(Entity entity, short action) {
        setActionWithSource(entity, null, action);
    }

    private void setActionWithSource(Entity entity, Entity source, short action) {
        // Only a real change records previousAction and restarts at frame 0. Setting the same
        // action again does nothing for kinds 0 to 8.
        if (entity.action != action) {
            entity.previousAction = entity.action;
            entity.action = action;
            entity.frame = 0;
            switch (entity.kind) {
                case 0:
                    applyAction(entity, source, action);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    applyAction(entity, source, action);
                    break;
                default:
                    break;
            }
        }
        // Kinds 9, 10 and 12 are not in the switch above, so they restart their animation on every
        // call, even when the action did not change.
        if (entity.kind == 9) {
            switch (action) {
                // Only actions 0 to 3 set menuAnimating; any other action on kind 9 leaves both
                // the animation and the flag unchanged.
                case 0:
                    setAnimation(entity, action, entity.getDirection(), true);
                    menuAnimating = true;
                    return;
                case 1:
                    setAnimation(entity, action, entity.getDirection(), true);
                    menuAnimating = true;
                    return;
                case 2:
                    setAnimation(entity, action, entity.getDirection(), true);
                    menuAnimating = true;
                    return;
                case 3:
                    setAnimation(entity, action, entity.getDirection(), true);
                    menuAnimating = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Starting any animation on kind 10 clears exiting.
        if (entity.kind == 10) {
            exiting = false;
            setAnimation(entity, action, entity.getDirection(), true);
            return;
        }
        if (entity.kind == 12) {
            setAnimation(entity, action, entity.getDirection(), true);
        }
    }

    // エンティティとメニュー項目の更新
    private void updateEntity(Entity entity) {
        // Movable entities must have a non-null platform. Riding is skipped in state 31.
        if (isMovable(entity.kind) && gameState != 31) {
            // 足場に乗っている間は足場と一緒に動く
            if (entity.attributes[1] == 0 && (entity.platform.action == 1 || entity.platform.action == 2)) {
                if (Math.abs(entity.platform.posX - entity.posX) < entity.platform.width) {
                    // The rider is carried only while it stays in view relative to cameraX. With
                    // cameraX 100 and width 20, posX must lie in 111..266.
                    if (entity.posX - cameraX + entity.width / 2 <= 176 && entity.posX - cameraX > entity.width / 2) {
                        entity.platform.hasRider = true;
                        // The rider moves by the platform's velocity from before this frame's
                        // speed update below.
                        entity.posX += entity.platform.velocityX;
                    } else {
                        entity.platform.hasRider = false;
                    }
                } else {
                    entity.platform.hasRider = false;
                }
            } else {
                entity.platform.hasRider = false;
            }
            if (entity.platform.hasRider) {
                if (entity.platform.getDirection() == 2) {
                    if (entity.platform.action == 1) {
                        entity.platform.velocityX = 2;
                    } else if (player.action == 2) {
                        entity.platform.velocityX = 4;
                    }
                } else if (entity.platform.getDirection() == 1) {
                    if (entity.platform.action == 1) {
                        entity.platform.velocityX = -2;
                    } else if (player.action == 2) {
                        entity.platform.velocityX = -4;
                    }
                }
            }
        }
        switch (entity.kind) {
            case 0:
                // In state 29 the player entity is driven by updateEnemy.
                if (gameState != 29) {
                    updatePlayer(entity);
                    return;
                }
                updateEnemy(entity);
                return;
            case 1:
                updateEnemy(entity);
                return;
            case 2:
                updateEnemy(entity);
                return;
            case 3:
                updateEnemy(entity);
                return;
            case 4:
                updateEnemy(entity);
                return;
            case 5:
                updateEnemy(entity);
                return;
            case 6:
                updateEnemy(entity);
                return;
            case 7:
                updateEnemy(entity);
                return;
            case 8:
                updateEnemy(entity);
                return;
            case 9:
                switch (entity.attributes[1]) {
                    case 0:
                        if (entity.triggered) {
                            setAnimation(entity, 3, entity.getDirection(), true);
                        }
                        break;
                    case 1:
                        if (entity.triggered) {
                            setAnimation(entity, 3, entity.getDirection(), true);
                        }
                        break;
                    case 2:
                        if (entity.triggered) {
                            setAnimation(entity, 3, entity.getDirection(), true);
                        }
                        break;
                    case 3:
                        // done makes this close-and-advance step run only once.
                        if (entity.triggered && !entity.done) {
                            exiting = true;
                            entity.done = true;
                            menuAnimating = false;
                            closeMenu(-2);
                            // No state change happens in state 29, after the tutorial, while the
                            // panel is open, in versus play as player 0, or when there is no
                            // active panel.
                            if (activePanel != null && gameState != 29 && !tutorialDone && !activePanel.isOpen() && (!versusMode || playerIndex != 0)) {
                                changeState(activePanel.nextState, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Kinds 10, 12 and 16 consume a trigger only once by setting done.
                if (!entity.done) {
                    switch (entity.attributes[1]) {
                        case 0:
                            if (entity.triggered) {
                                entity.done = true;
                                entity.triggered = false;
                            }
                            break;
                        case 1:
                            if (entity.triggered) {
                                entity.done = true;
                                entity.triggered = false;
                            }
                            break;
                        case 2:
                            if (entity.triggered) {
                                entity.done = true;
                                entity.triggered = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 12:
                if (!entity.done) {
                    switch (entity.attributes[1]) {
                        case 0:
                            if (entity.triggered) {
                                entity.triggered = false;
                                entity.done = true;
                            }
                            break;
                        case 1:
                            if (entity.triggered) {
                                if (portraitImages != null) {
                                    portraitImages = null;
                                }
                                // Button 100 backs out of the selection.
                                if (entity.buttonId == 100) {
                                    unloadMenu(-2);
                                    changeState(34, false);
                                    break;
                                }
                                // State 25 saves the enemyId already stored rather than picking a
                                // new one.
                                if (gameState == 25) {
                                    saveSetting("enemyID", String.valueOf(enemyId));
                                    battleType = 0;
                                    changeState(44, false);
                                    break;
                                }
                                if (gameState == 24) {
                                    // The enemy id is the row plus one. Row 0 saves enemyId 1 and
                                    // puts "u_h_" + enemyNames[1] + ".png" into imageFiles[5], so
                                    // enemyNames needs an entry past the last row.
                                    enemyId = (byte) (selectedIndex + 1);
                                    saveSetting("enemyID", String.valueOf(enemyId));
                                    imageFiles[5] = new StringBuffer().append("u_h_").append(enemyNames[selectedIndex + 1]).append(".png")
                                            .toString();
                                    // Versus play as player 0 uses battleType 3; every other
                                    // selection uses 1.
                                    if (playerIndex == 0 && versusMode) {
                                        battleType = 3;
                                    } else {
                                        battleType = 1;
                                    }
                                    changeState(44, false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 14:
                switch (entity.attributes[1]) {
                    case 0:
                        if (entity.triggered) {
                            entity.triggered = false;
                            setAnimation(entity, 2, entity.getDirection(), true);
                        }
                        break;
                    case 1:
                        if (entity.triggered) {
                            if (entity.buttonCode == 100) {
                                changeState(2, false);
                                break;
                            }
                            // gameMode keeps this menu row for the difficulty menu, which routes
                            // 0, 1 and 2 to states 25, 23 and 30.
                            gameMode = selectedIndex;
                            if (selectedIndex == 0) {
                                // This equals tutorialDone || mainPanel.isOpen(), so mainPanel is
                                // read only while the tutorial is not done.
                                if (!tutorialDone && mainPanel.isOpen() || tutorialDone) {
                                    if (tutorialPending) {
                                        openScreen(61);
                                        tutorialActive = false;
                                        break;
                                    }
                                    changeState(34, false);
                                    break;
                                }
                                // Otherwise the tutorial restarts from step 0.
                                tutorialStep = 0;
                                changeState(36, false);
                                break;
                            }
                            changeState(34, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (entity.attributes[1]) {
                    case 0:
                        if (entity.triggered) {
                            entity.triggered = false;
                            setAnimation(entity, 2, entity.getDirection(), true);
                        }
                        break;
                    case 1:
                        if (entity.triggered) {
                            if (entity.buttonCode == 100) {
                                changeState(22, false);
                                break;
                            }
                            // Only row 0 sets easyMode. A row above 2 keeps the previous
                            // difficulty and easyMode.
                            switch (selectedIndex) {
                                case 0:
                                    difficulty = 0;
                                    easyMode = true;
                                    break;
                                case 1:
                                    difficulty = 1;
                                    easyMode = false;
                                    break;
                                case 2:
                                    difficulty = 2;
                                    easyMode = false;
                                    break;
                                default:
                                    break;
                            }
                            switch (gameMode) {
                                case 0:
                                    changeState(25, false);
                                    break;
                                case 1:
                                    changeState(23, false);
                                    break;
                                case 2:
                                    changeState(30, false);
                                    break;
                                default:
                                    break;
                            }
                            // menuOffset is reset even when gameMode matches no state.
                            menuOffset = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                if (!entity.done) {
                    switch (entity.attributes[1]) {
                        case 0:
                            if (entity.triggered) {
                                entity.triggered = false;
                                entity.done = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
