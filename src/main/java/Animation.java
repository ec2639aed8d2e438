/**
 * One animation as loadAnimation (.ani) and loadAnimationBasic (.bin2) read it: image modules,
 * frames built of parts, the two box sets per frame with their mirrored copies, and sequences of
 * (frame, ticks) pairs.
 */
public final class Animation {
    /** Five values a module: image slot, x, y, width, height. */
    public short[] modules;
    /** Four values a part: module, flags, dx, dy. */
    public short[][] frames;
    /** Set A per frame: the attack box (left, top, right, bottom). */
    public short[][] boxesA;
    /** Set B per frame: the body box (left, top, right, bottom). */
    public short[][] boxesB;
    /**
     * Copies of sets A and B for a frame drawn mirrored; Fighter reads these when its facing has
     * bit 0 set.
     */
    public short[][] boxesAMirrored;
    public short[][] boxesBMirrored;
    public byte[] sequenceLengths;
    /**
     * Two values a step: frame, then ticks.
     */
    public short[][] sequences;
}
