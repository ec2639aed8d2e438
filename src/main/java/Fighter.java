/**
 * A sprite in a scene: a fighter (kinds 0 to 8), or an item or menu sprite (9 and up). GameCanvas
 * moves, animates, draws and fights with it; this class holds its state, its facing, and the
 * attack and body boxes of the frame it shows.
 */
public final class Fighter {
    /** 0 the player, 1 to 8 an opponent, 9 and up an item or menu sprite. */
    public int kind;
    public int type;
    public byte charCode;
    public int typeId;
    public String name;
    public int listId;
    public boolean isItem;
    public int level;

    public int posX;
    /** Screen y, jump height included. */
    public int posY;
    /** The ground line the fighter stands on; it also orders the sprites by depth. */
    public int floorY;
    public int speedX;
    public int speedY;
    /** Speed along the depth of the stage. */
    public int speedZ;
    public int gravity;
    public int width;
    public int height;
    /** How far apart in depth two fighters may stand and still hit each other. */
    public int depth = 8;
    public int prevY;
    public int screenY;
    public int offsetX;

    /**
     * 0 while standing idle, which the tests wait for.
     */
    public short action;
    public short prevAction;
    /** Frames since the action started. */
    public int frame;
    /** Frame shown, sequence, step in the sequence, ticks in the step. */
    public int[] animState = new int[4];
    /** Resource slots of the images, the last one being the animation's. */
    public int[] frameIds;
    public Animation animation;
    /** Frame drawn instead of the animation's, or -1. */
    public int frameOverride = -1;
    public int loopFrame = -1;
    public int freezeTime;
    public boolean animationEnded;
    public int lastFrame = -1;
    public int changingAction = -1;
    public boolean hidden;
    public boolean removed;
    /**
     * Starts at 0, which draws and reads boxes unmirrored.
     */
    private int facing;

    public int health;
    public int maxHealth;
    /** Power gauge, 0 to 127; a full gauge turns into one stock. */
    public int power;
    public int powerStock;
    public int maxPower;
    /** Frames left of a super, during which damage is raised. */
    public int powerTimer;
    public int comboCount;
    public int idleFrames;
    /** Frames before this sprite's attack may hit again: 3 or 4 after a hit, counting down. */
    public int hitDelay;
    /** Normal attacks chained so far. */
    public int shotCount;
    public int jumpType;
    public boolean aiDisabled;
    public int aiState;
    public int aiMode;
    public int aiTicks;
    public int modeTicks;
    public int stepCount;
    public int strategy;
    public int cooldown;
    /** Sequences that hit, and the damage each does. */
    public int[] moveIds;
    /**
     * moveDamages[i] is the damage of sequence moveIds[i].
     */
    public int[] moveDamages;
    public int guard;
    public int attackTimer;
    public int buttonCode;
    public int buttonId;

    public Fighter opponent;
    public boolean hasRider;
    /** Set on the winner as the knocked-out fighter lands. */
    public boolean hit;
    public Fighter projectile;
    public Fighter superEffect;
    public Fighter hitEffect;
    public int layer;
    public int baseLayer;
    public int effectFrame;
    public int effectTimer;

    public int getType() {
        return type;
    }

    /** 1 facing left (drawn mirrored), 2 facing right. */
    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    /** Attaches the hit spark, shown above the body when this fighter is hit. */
    public void setHitAnimation(int[] ids, Animation animation) {
        hitEffect = child(ids, animation);
    }

    /** Attaches the slash that flies out from the body. */
    public void setProjectileAnimation(int[] ids, Animation animation) {
        projectile = child(ids, animation);
    }

    /** Attaches the special move's picture, shown full screen while the special starts. */
    public void setSpecialAnimation(int[] ids, Animation animation) {
        superEffect = child(ids, animation);
    }

    /** An effect sprite of this fighter's, hidden until it is placed and played. */
    private static Fighter child(int[] ids, Animation animation) {
        // Shares the frameIds array and the Animation it is given.
        Fighter child = new Fighter();
        child.frameIds = ids;
        child.animation = animation;
        child.hidden = true;
        return child;
    }

    /** Edge i (left, top, right, bottom) of the attack box of the frame shown, from the position. */
    public int getAttackBox(int i) {
        // A sprite without an animation reads 0 for every edge, as does a frame without boxes.
        return animation == null ? 0 : box(mirrored() ? animation.boxesAMirrored : animation.boxesA, i);
    }

    /** Edge i (left, top, right, bottom) of the body box of the frame shown, from the position. */
    public int getBodyBox(int i) {
        return animation == null ? 0 : box(mirrored() ? animation.boxesBMirrored : animation.boxesB, i);
    }

    private boolean mirrored() {
        // Only bit 0 counts: facing 1 mirrors, 0 and 2 do not.
        return (facing & 1) != 0;
    }

    private int box(short[][] boxes, int i) {
        // frameOverride wins over the sequence's frame, so a held frame also keeps its own boxes.
        int shown = frameOverride != -1 ? frameOverride : animState[0];
        // A missing set, a frame past the set's end or a frame with no boxes reads 0 for each
        // edge.
        if (boxes == null || shown >= boxes.length || boxes[shown] == null) {
            return 0;
        }
        return boxes[shown][i];
    }
}
