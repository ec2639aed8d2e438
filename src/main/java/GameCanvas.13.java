import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas
implements Runnable
{
    private boolean isPaused;
    private boolean paused2;
    private static int textBaseY = 117;
    private static int textLineHeight = 24;
    private static int textBoxWidth = 100;
    private RecordStore rs;
    private int rs_id = 0;
    private InputChecker menu1;
    private InputChecker menu2;
    private InputChecker menu3;
    private String[] textLines;
    private String statusText;
    private boolean textVisible;
    private int textIndex;
    private Image selectImage;
    private int selectX;
    private int selectY;
    private byte paletteMode;
    private int frameCount;
    private int scrollX;
    private int scrollY;
    private String[] menuLabels;
    private Image[][] spriteImages;
    private int spriteFrame;
    private static int frameTick;
    private int shakeX;
    private int shakeY;
    private int comboState;
    private Fighter player;
    private byte moveCount;
    private int spaceTime;
    private int hitCount;
    public static int cameraX;
    public static int cameraY;
    private SpriteList spriteList;
    private String tutorialMsg;
    private boolean[] tutorialComboDisplay;
    private boolean[] comboDisplay;
    private int tipNo;

    private void applyAction(Fighter unit, Fighter target, short actionCode)
    {
        // Every action resets moveCount, including the no-op codes 7 and 2049.
        this.moveCount = 0;
        int ex, ey;
        switch(actionCode){
            case 0:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedDepth = 0;
                unit.attackDir = 0;
                updateSpriteFrame(unit, 0, unit.getFacing(), true);
                return;
            case 1:
                // Facing is tested for exact 1 and 2 first. A combined value with bit 4 or 8 set
                // moves only in depth. If no bit matches, the previous speeds stay.
                if (unit.getFacing() == 2) {
                    // State 4 slows the walk from 4 to 3.
                    if (matchesState(unit, 4)) {
                        unit.speedX = 3;
                    }
                    else
                    {
                        unit.speedX = 4;
                    }
                    unit.speedDepth = 0;
                }
                else if (unit.getFacing() == 1) {
                    if (matchesState(unit, 4)) {
                        unit.speedX = -3;
                    }
                    else
                    {
                        unit.speedX = -4;
                    }
                    unit.speedDepth = 0;
                }
                else if ((unit.getFacing() & 0x4) != 0) {
                    unit.speedX = 0;
                    unit.speedDepth = -3;
                }
                else if ((unit.getFacing() & 0x8) != 0) {
                    unit.speedX = 0;
                    unit.speedDepth = 3;
                }
                updateSpriteFrame(unit, 2, unit.getFacing(), false);
                return;
            case 2:
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? 15 : -15;
                // If the tile test over the path from the current to the target position is
                // flagged, the leap loses its horizontal part and stays vertical.
                if (isFlagSet(findDifferentTile(unit.posX, unit.posX + unit.speedX, unit.posDepth, unit.posDepth + unit.speedDepth))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 3, unit.getFacing(), false);
                return;
            case 3:
                if (unit.getFacing() == 2) {
                    unit.speedX = -4;
                    unit.speedDepth = 0;
                }
                else if (unit.getFacing() == 1) {
                    unit.speedX = 4;
                    unit.speedDepth = 0;
                }
                updateSpriteFrame(unit, 2, unit.getFacing(), false);
                return;
            case 7:
                return;
            case 8:
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? -15 : 15;
                if (isFlagSet(findDifferentTile(unit.posX, unit.posX + unit.speedX, unit.posDepth, unit.posDepth + unit.speedDepth))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 4, unit.getFacing(), false);
                return;
            case 9:
                updateSpriteFrame(unit, 21, unit.getFacing(), true);
                return;
            case 16:
                updateSpriteFrame(unit, 5, unit.getFacing(), false);
                return;
            case 256:
                updateSpriteFrame(unit, 6, unit.getFacing(), true);
                return;
            case 257:
                if (unit.attackDir == 4) {
                    initSprite(unit, 0, 0, -25, 3);
                }
                else if (unit.attackDir == 1) {
                    initSprite(unit, -8, 0, -25, 3);
                }
                else if (unit.attackDir == 2) {
                    initSprite(unit, 8, 0, -25, 3);
                }
                updateSpriteFrame(unit, 7, unit.getFacing(), true);
                return;
            case 258:
                unit.gravity = 3;
                updateSpriteFrame(unit, 8, unit.getFacing(), true);
                return;
            case 259:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedDepth = 0;
                updateSpriteFrame(unit, 10, unit.getFacing(), true);

                // look for another sprite standing on this one
                Fighter checkUnit = null;
                ex = unit.speedX;
                // The probe moves posX by speedX, which was zeroed above, and is undone after the
                // loop. The match uses x only, ignoring depth.
                unit.posX += ex;
                for (int n = 0; n < this.spriteList.size(); n++) {
                    Fighter other = spriteAt(n);
                    if (other != unit) {
                        ey = unit.posX;
                        int ez = other.posX;

                        if (Math.abs(ey - ez) <= unit.width / 2) {
                            checkUnit = other;
                            break;
                        }
                    }
                }
                unit.posX -= ex;
                // overlapping near the screen edge: push the unit back inwards
                if (checkUnit != null && ((unit.getFacing() == 2 && unit.posX - cameraX > 176 - 2 * unit.width) || (unit.getFacing() == 1 && unit.posX - cameraX < 2 * unit.width))) {
                    unit.posX += (unit.getFacing() == 2)? -20 : 20;
                    return;
                }
                break;
            case 512:
                updateSpriteFrame(unit, 15, unit.getFacing(), true);
                return;
            case 513:
                updateSpriteFrame(unit, 18, unit.getFacing(), true);
                return;
            case 514:
                if (matchesState(unit, 5)) {
                    unit.speedX = (unit.getFacing() == 2)? 5 : -5;
                }
                updateSpriteFrame(unit, 19, unit.getFacing(), true);
                return;
            case 515:
                if (!matchesState(unit, 1)) {
                    if (!matchesState(unit, 2)) {
                        if (matchesState(unit, 7)) {
                            unit.speedX = (unit.getFacing() == 2)? 15 : -15;
                        }
                        else if (matchesState(unit, 4)) {
                            unit.speedX = (unit.getFacing() == 2)? 6 : -6;
                        }
                    }
                }
                updateSpriteFrame(unit, 20, unit.getFacing(), true);
                return;
            case 516:
                updateSpriteFrame(unit, 17, unit.getFacing(), true);
                return;
            case 517:
                updateSpriteFrame(unit, 16, unit.getFacing(), true);
                return;
            case 518:
                updateSpriteFrame(unit, 30, unit.getFacing(), true);
                return;
            case 519:
                if (matchesState(unit, 4)) {
                    initSprite(unit, 0, 0, -20, 3);
                }
                updateSpriteFrame(unit, 32, unit.getFacing(), true);
                return;
            case 520:
                updateSpriteFrame(unit, 13, unit.getFacing(), true);
                return;
            case 521:
                if (matchesState(unit, 1)) {
                    unit.speedX = 0;
                    unit.speedY = 0;
                    updateSpriteFrame(unit, 14, unit.getFacing(), true);
                    return;
                }
                if (matchesState(unit, 5)) {
                    updateSpriteFrame(unit, 14, unit.getFacing(), true);
                    unit.speedX = (unit.getFacing() == 2)? 10 : -10;
                    // Only state 5 of this attack moves the unit and shakes the screen.
                    startShake(2, 2, true);
                    return;
                }
                updateSpriteFrame(unit, 14, unit.getFacing(), true);
                return;
            case 528:
                if (matchesState(unit, 8)) {
                    unit.speedX = 0;
                    updateSpriteFrame(unit, 12, unit.getFacing(), true);
                    return;
                }
                break;
            case 529:
                this.player.shotCount = 0;
                this.hitCount = 0;
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? 10 : -10;
                if (isFlagSet(findDifferentTile(unit.posX, unit.posX + unit.speedX, unit.posDepth, unit.posDepth + unit.speedDepth))) {
                    unit.speedX = 0;
                    return;
                }
                break;
            case 530:
                this.player.shotCount = 0;
                this.hitCount = 0;
                updateSpriteFrame(unit, 11, unit.getFacing(), true);
                return;
            case 535:
                if (matchesState(unit, 3)) {
                    unit.speedX = (unit.getFacing() == 2)? 10 : -10;
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                if (matchesState(unit, 1)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                if (!matchesState(unit, 2) && !matchesState(unit, 6)) {
                    break;
                }
                updateSpriteFrame(unit, 32, unit.getFacing(), true);
                return;
            case 536:
                // State 1 sets frame 32 and does not return. When state 2 also matches, frame 33
                // overwrites it.
                if (matchesState(unit, 1)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                }
                if (matchesState(unit, 2)) {
                    unit.speedX = (unit.getFacing() == 2)? 12 : -12;
                    updateSpriteFrame(unit, 33, unit.getFacing(), true);
                    return;
                }
                if (matchesState(unit, 7)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                break;
            case 537:
                if (matchesState(unit, 5)) {
                    updateSpriteFrame(unit, 12, unit.getFacing(), true);
                    unit.speedX = 0;
                    return;
                }
                break;
            case 768:
            case 769:
                // The hit unit turns to face the side the target faces from. Target facing with
                // bit 2 gives facing 1, otherwise 2.
                if ((target.getFacing() & 0x2) != 0) {
                    unit.setFacing(1);
                }
                else
                {
                    unit.setFacing(2);
                }
                // The linked counters change before applyDamage is called. When it returns true,
                // only these and the new facing take effect, with no frame change.
                unit.linked.hitCount++;
                unit.linked.hitPauseCount = 0;
                if (!applyDamage(unit, target)) {
                    slipFighter(target, unit);
                    setMotionAfter(unit, true, isAirborne(target));
                    updateSpriteFrame(unit, 22, unit.getFacing(), true);
                    return;
                }
                break;
            case 770:
            case 771:
                // Facing is copied from the target and then flipped, and speedX points opposite to
                // the new facing. Example: target facing 2 gives facing 1 and speedX +8.
                unit.setFacing(target.getFacing());
                unit.speedDepth = 0;
                unit.gravity = 3;
                unit.speedY = -13;
                if ((unit.getFacing() & 0x2) != 0) {
                    unit.setFacing(1);
                    unit.speedX = 8;
                }
                else if ((unit.getFacing() & 0x1) != 0) {
                    unit.setFacing(2);
                    unit.speedX = -8;
                }
                unit.linked.hitCount++;
                unit.linked.hitPauseCount = 0;
                if (!applyDamage(unit, target)) {
                    // Horizontal knockback stops if the path is flagged or the tile already stood
                    // on is flagged.
                    if (isFlagSet(findDifferentTile(unit.posX, unit.posX + unit.speedX, unit.posDepth, unit.posDepth + unit.speedDepth))) {
                        unit.speedX = 0;
                    }
                    else if (isFlagSet(getTileValue(unit.posX, unit.posDepth))) {
                        unit.speedX = 0;
                    }
                    updateSpriteFrame(unit, 24, unit.getFacing(), true);
                    setMotionAfter(unit, true, isAirborne(target));
                    return;
                }
                break;
            case 772:
                unit.gravity = 3;
                unit.speedY = -6;
                // Only the sign of speedX is kept, at magnitude 4. A speedX of 0 becomes -4.
                if (unit.speedX > 0) {
                    unit.speedX = 4;
                }
                else
                {
                    unit.speedX = -4;
                }
                if (isFlagSet(findDifferentTile(unit.posX, unit.posX + unit.speedX, unit.posDepth, unit.posDepth + unit.speedDepth))) {
                    unit.speedX = 0;
                }
                else if (isFlagSet(getTileValue(unit.posX, unit.posDepth))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 25, unit.getFacing(), true);
                return;
            case 1024:
                updateSpriteFrame(unit, 28, unit.getFacing(), true);
                return;
            case 1792:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedDepth = 0;
                return;
            case 2048:
                updateSpriteFrame(unit, 27, unit.getFacing(), true);
                return;
            case 2049:
                return;
            // Respawn: 50 ticks for spaceTime, full hp, and screenY aligned to the camera.
            case 2816:
                this.spaceTime = 50;
                unit.hp = unit.maxHp;
                unit.screenY = cameraY;
                // speedX is zeroed after the state change, so it overrides any speed that change
                // set.
                changeUnitState(unit, null, (short) 258);
                unit.speedX = 0;
                break;
            case 3584:
                unit.speedX = 0;
                updateSpriteFrame(unit, 28, unit.getFacing(), true);
                return;
            case 3840:
                updateSpriteFrame(unit, 29, unit.getFacing(), true);
                return;
            default:
                break;
        }


    }

    /**
     * Returns 1 for type ids 1, 2 and 7, else 0. The value is passed to setMotionAfter as a
     * number, not a boolean.
     */
    private static int isAirborne(Fighter spriteObj)
    {
        int shake = 0;
        switch (spriteObj.typeId) {
        case 2:
        case 1:
        case 7:
            shake = 1;
        }


        return shake;
    }

    /**
     * Charge only builds while chargeLevel is below 3, and every 128 becomes one level. Example:
     * charge 100 at level 1 plus 40 gives charge 12 at level 2. Only one level is gained per call,
     * so 120 plus 200 leaves charge 192.
     */
    private static void addCharge(Fighter spriteObj, int charge)
    {
        if (spriteObj.chargeLevel < 3) {
            spriteObj.charge += charge;
        }
        if (spriteObj.charge >= 128) {
            spriteObj.charge -= 128;
            spriteObj.chargeLevel++;
            // Level 3 is the cap, and any leftover charge is thrown away there, so a full gauge
            // always shows charge 0.
            if (spriteObj.chargeLevel >= 3) {
                spriteObj.chargeLevel = 3;
                spriteObj.charge = 0;
            }
        }
    }

    private void handleDirection(Fighter unit, int direction)
    {
        // This is recorded before any guard, so it updates even when the input is then ignored.
        this.comboState = direction;

        // Input is only taken in states 0 and 1 and when the unit is active.
        if (unit.stateCode == 0 || unit.stateCode == 1) {
            if (!unit.inactive) {
                // Directions 0 and 1 are mapped through facing. In applyAction, code 2 with facing
                // 1 and code 8 with facing 2 both give speedX -15. So direction 0 always leaps
                // toward negative x and direction 1 toward positive x.
                if (direction == 0 && unit.stateCode != 2) {
                    if (unit.getFacing() == 1) {
                        changeUnitState(unit, null, (short) 2);
                    } else if (unit.getFacing() == 2) {
                        changeUnitState(unit, null, (short) 8);
                    }
                } else if (direction == 1 && unit.stateCode != 2) {
                    if (unit.getFacing() == 1) {
                        changeUnitState(unit, null, (short) 8);
                    } else if (unit.getFacing() == 2) {
                        changeUnitState(unit, null, (short) 2);
                    }
                } else if (direction == 2) {
                    // Codes 1 and 3 give -4 for these facings, so direction 2 always steps toward
                    // negative x and direction 3 toward positive x.
                    if (unit.getFacing() == 1) {
                        changeUnitState(unit, null, (short) 1);
                    } else if (unit.getFacing() == 2) {
                        changeUnitState(unit, null, (short) 3);
                    }
                } else if (direction == 3) {
                    if (unit.getFacing() == 1) {
                        changeUnitState(unit, null, (short) 3);
                    } else if (unit.getFacing() == 2) {
                        changeUnitState(unit, null, (short) 1);
                    }
                } else if (direction == 4) {
                    // The special needs a whole level and no running cooldown, and sets a 128
                    // cooldown. A refused input returns before any state change.
                    if (unit.specialCooldown > 0 || unit.chargeLevel <= 0) {
                        return;
                    }
                    unit.chargeLevel -= 1;
                    unit.specialCooldown = 128;
                    changeUnitState(unit, null, (short) 9);
                    startShake(1, 1, true);
                } else if (direction == 5) {
                    if (unit.chargeLevel <= 0 && unit.charge <= 42) {
                        return;
                    }
                    // Direction 5 costs 42 charge. With 42 or less, one level is spent and 85 is
                    // added instead. Example: level 1 with charge 30 becomes level 0 with charge
                    // 115.
                    if (unit.charge > 42) {
                        unit.charge -= 42;
                    } else {
                        unit.chargeLevel -= 1;
                        unit.charge += 85;
                    }
                    changeUnitState(unit, null, (short) 513);
                    this.comboDisplay[0] = true;
                    resetHitbox(unit, 0);
                } else if (direction == 6) {
                    if (unit.chargeLevel <= 0 && unit.charge <= 84) {
                        return;
                    }
                    // Direction 6 costs 84 charge. With 84 or less, one level is spent and 42 is
                    // added. Example: level 2 with charge 50 becomes level 1 with charge 92.
                    if (unit.charge > 84) {
                        unit.charge -= 84;
                    } else {
                        unit.chargeLevel -= 1;
                        unit.charge += 42;
                    }
                    changeUnitState(unit, null, (short) 516);
                    resetHitbox(unit, 0);
                    this.comboDisplay[1] = true;
                } else if (direction == 7) {
                    if (unit.chargeLevel <= 0) {
                        return;
                    }
                    unit.chargeLevel -= 1;
                    changeUnitState(unit, null, (short) 520);
                    resetHitbox(unit, 0);
                    this.comboDisplay[2] = true;
                } else if (direction == 8 && (byte) (unit.stateCode >> 8) != 1) {

                    unit.attackDir = 4;
                    changeUnitState(unit, null, (short) 256);
                } else if (direction == 9 && (byte) (unit.stateCode >> 8) != 1) {

                    unit.attackDir = 1;
                    changeUnitState(unit, null, (short) 256);
                } else if (direction == 10 && (byte) (unit.stateCode >> 8) != 1) {

                    unit.attackDir = 2;
                    changeUnitState(unit, null, (short) 256);
                } else {
                    if (direction != 11) {

                        return;
                    }
                    if ((byte) (unit.stateCode >> 8) == 2) {
                        return;
                    }
                    // Below three shots a normal shot starts. From the third on, code 517 is used
                    // and its frame is set here directly.
                    if (unit.shotCount < 3) {
                        changeUnitState(unit, null, (short) 512);
                    } else {
                        changeUnitState(unit, null, (short) 517);
                        updateSpriteFrame(unit, 16, unit.getFacing(), true);
                    }
                }
            }
        }

    }

    /**
     * Tutorial steps run from tipNo 0 to 7. Each step waits for its own key: 48 to 57 are the MIDP
     * KEY_NUM0 to KEY_NUM9 codes. Any other tipNo ignores input.
     */
    private void advanceTutorial(int keyCode)
    {
        switch (this.tipNo) {
            case 0:
                if (keyCode == 1 || keyCode == 50) {
                    this.tipNo = 1;
                    this.player.attackDir = 4;
                    changeUnitState(this.player, null, (short) 256);

                }
                return;
            case 1:
                if (keyCode == 53 || keyCode == 5)
                {
                    // From step 1 on, the player and the linked unit must both be in state 0, so a
                    // new demo move never interrupts a running one.
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    this.tipNo = 2;
                    changeUnitState(this.player, null, (short) 512);
                }
                return;
            case 2:
                if (keyCode == 48) {
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    this.tipNo = 3;
                    // This sets the special directly, with no check of chargeLevel and cooldown
                    // and no charge spent, unlike direction 4 in handleDirection.
                    this.player.specialCooldown = 128;
                    changeUnitState(this.player, null, (short) 9);
                    startShake(1, 1, true);
                }
                return;
            case 3:
                if (keyCode == 55) {
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    this.tipNo = 4;
                    // This mirrors direction 5 without its charge cost, so the demo always runs.
                    changeUnitState(this.player, null, (short) 513);
                    resetHitbox(this.player, 0);
                    this.tutorialComboDisplay[0] = true;
                }
                return;
            case 4:
                if (keyCode == 56) {
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    this.tipNo = 5;
                    this.tutorialComboDisplay[1] = true;
                    changeUnitState(this.player, null, (short) 516);
                    resetHitbox(this.player, 0);
                }
                return;
            case 5:
                if (keyCode == 49) {
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    // The linked unit attacks through the normal input path. It is in state 0
                    // here, so handleDirection accepts it, provided that unit is active.
                    handleDirection(this.player.linked, 9);


                    this.tipNo = 6;
                    this.player.attackDir = 1;
                    changeUnitState(this.player, null, (short) 256);
                }
                return;
            case 6:
                if (keyCode == 57) {
                    if (this.player.stateCode != 0)

                        return;
                    if (this.player.linked.stateCode != 0) {
                        return;
                    }
                    this.tipNo = 7;
                    this.tutorialComboDisplay[2] = true;
                    changeUnitState(this.player, null, (short) 520);
                    resetHitbox(this.player, 0);
                }
                return;
            case 7:
                if (keyCode == 53 || keyCode == 5)
                {
                    // The last step leaves the tutorial and resets it so it can start again at
                    // step 0.
                    setPhase(22, false);

                    this.tutorialMsg = null;
                    this.tipNo = 0;
                }
                return;
        }
    }

}
