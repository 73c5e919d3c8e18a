/*
 * Holds what actors on the map share: a pixel position within a grid of 24-pixel tiles, a facing,
 * a numeric state, and a set of sprite sequence indexes filled in per stage. setupTransitions must
 * run first. Until then queueAnimation and queueMoves, which turn state and facing into one of
 * those indexes through setSequence, can only pick -1. setState and setDirection re-run
 * queueAnimation once Game.frameCount is positive. findPath turns a pixel target into PathFinder
 * nodes, and moveAlongPath is called repeatedly to walk them, one capped step per call, checking
 * each axis against GameMap. paintFrame draws an effect overlay until drawTicks runs out, and
 * tickCooldowns ages the status timers held in cooldowns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base actor: facing and state, sprite sequence selection, tile-based movement and overlay animation
public class BaseActor {
    /**
     * Half the width and height of the collision box centred on (pixelX, pixelY). stepInDirection
     * and canOccupy probe the box edges at these offsets, so a halfWidth of 8 tests points 8
     * pixels to either side of the center.
     */
    public byte halfWidth = 0;
    public byte halfHeight = 0;
    public byte spriteTop = 0;
    /**
     * Tile coordinates, kept in step with pixelX and pixelY by setTile and syncTile.
     * stepInDirection snaps against the edges of this tile, so these fields must match the pixel
     * position before a move or a blocked step lands in the wrong place.
     */
    public int tileCol = 0;
    public int tileRow = 0;
    /**
     * World-pixel position of the box center. Tiles are 24 pixels, so tile column c has its center
     * at 24 * c + 12. paintFrame subtracts GameMap.cameraX and cameraY to get screen coordinates.
     */
    public int pixelX = 0;
    public int pixelY = 0;
    public int frameCounter = 0;
    public int slotIndex = 0;
    public short hitPoints = 0;
    public short skillPoints = 0;
    public short spellPoints = 0;
    public short heroLevel = 0;
    public boolean visible = false;
    public boolean inPlay = false;
    public boolean partyLeader = false;
    public short stage = 0;
    public short spawnCount = 0;
    /**
     * Static, so these flags are one value shared by every instance rather than held per actor.
     */
    public static boolean skillHit = false;
    public static boolean criticalHit = false;
    public static boolean guardedHit = false;
    public static boolean paused = false;
    /**
     * Sequence chosen by setSequence. It is one of the frame fields below or a literal 37 or 28
     * from state 15 of queueAnimation. It is -1 when the chosen field was never assigned for the
     * actor's stage.
     */
    public short sequenceIndex = 0;
    /**
     * Position inside the current sequence. setSequence zeroes it together with frameTicks, while
     * resetIdle zeroes only this one.
     */
    public short sequenceFrame = 0;
    public short animFrame = 0;                  // current frame within the overlay sequence
    public short loopCount = 0;
    private boolean frameAdvancePending = false; // set at sequence end; consumed by paintFrame
    public short frameTicks = 0;
    public short animTick = 0;                   // ticks spent on the current overlay frame
    public short cooldown = 0;
    /**
     * Cleared by setSequence, so hasSequenceWrapped reads false right after a new sequence is
     * chosen.
     */
    public boolean sequenceWrapped = false;
    public boolean mirrored = false;
    public boolean hasAlarm = false;
    public boolean hasExit = false;
    public byte drawMode = 0;                    // selects the overlay sequence drawn by paintFrame (0 = none)
    public byte drawTicks = 0;                   // overlay loops left to draw
    public int[][] pathGrid = null;
    public short pathStart = 0;
    public short pathEnd = 0;
    /**
     * Row of speedTable that moveAlongPath uses as the cap on pixels moved per call. It must stay
     * within the four rows of the table.
     */
    public byte speedLevel = 0;
    public short lastTileCode = -1;
    public short maxLevel = 99;
    /**
     * Static and shared by all actors. In state 1 queueMoves rewrites row 0 to 4 for stages 0 to
     * 2, and in state 20 back to 8, so one actor's state change alters the step cap of every actor
     * on speedLevel 0.
     */
    public static byte[][] speedTable = {{8, 8}, {8, 8}, {8, 8}, {4, 4}}; // per-level step sizes in pixels; [0] caps a path step
    public byte frameLeft = 0;
    public byte stepMode = 0;
    public byte turnMode = 0;
    /**
     * Read only by queueMoves in state 1 for stages 100 and above. A value of 1 selects the
     * idle-style sequences of state 0, and any other value selects the walking ones.
     */
    public byte ruleSet = 0;
    /**
     * hasCarry and hasBonus swap the chosen sequence for an alternate one in queueAnimation and
     * queueMoves. Which flag wins when both are set differs between the two methods.
     */
    public boolean hasCarry = false;
    public boolean hasBonus = false;
    /**
     * state picks the branch of queueAnimation and queueMoves. direction is the facing: 0 moves
     * toward smaller y, 1 toward larger x, 2 toward larger y and 3 toward smaller x, as
     * stepInDirection applies them.
     */
    public byte state = 0;
    public byte direction = 0;
    /**
     * Sequence indexes into the actor's animation. Each stays -1 until setupTransitions assigns
     * the ones its stage uses. A field the stage skips keeps -1 or a value left by an earlier
     * call, and selecting it stores that value in sequenceIndex.
     */
    private byte frameHeadUp = -1;
    private byte frameHeadDown = -1;
    public byte frameBodyUp = -1;
    private byte frameTailUp = -1;
    private byte frameHeadLeft = -1;
    private byte frameTailLeft = -1;
    private byte frameLegUp = -1;
    private byte frameLegDown = -1;
    private byte frameArmUp = -1;
    public byte frameArmDown = -1;
    private byte frameWingUp = -1;
    private byte frameWingDown = -1;
    private byte frameBodyDown = -1;
    private byte frameBodyLeft = -1;
    private byte frameBodyRight = -1;
    private byte frameHeadRight = -1;
    private byte frameMouth = -1;
    private byte frameEye = -1;
    private byte frameSnout = -1;
    private byte frameCheek = -1;
    private byte frameTooth = -1;
    private byte frameJaw = -1;
    private byte frameBrow = -1;
    private byte frameChin = -1;
    private byte frameIdleFront = -1;
    private byte frameIdleBack = -1;
    private byte frameIdleSide = -1;
    private byte frameWalkFront = -1;
    private byte frameWalkBack = -1;
    private byte frameWalkSide = -1;
    private byte frameRunFront = -1;
    private byte frameRunBack = -1;
    private byte frameRunSide = -1;
    private byte frameJumpUp = -1;
    private byte frameJumpDown = -1;
    private byte frameFall = -1;
    private byte frameHurt = -1;
    private byte frameStun = -1;
    private byte frameDeath = -1;
    private byte frameDying = -1;
    private byte frameBlink = -1;
    private byte frameSleep = -1;
    private byte frameRest = -1;
    private byte frameStretch = -1;
    private byte frameYawn = -1;
    private byte frameCrouch = -1;
    private byte frameRoll = -1;
    private byte frameSlide = -1;
    private byte frameGlide = -1;
    private byte frameClimb = -1;
    private byte frameTailDown = -1;

    // set to 1 while an actor is in state 7, else 0
    public static int escapeFlag = 0;

    /**
     * Index of the node moveAlongPath is heading for. It persists between calls and returns to 0
     * only after the last node, so switching to a shorter path mid-walk needs it reset first, or
     * path[pathStep] is out of bounds.
     */
    public short pathStep = 0;

    // timers indexed by the state constants below
    public short[] cooldowns = new short[29];
    /**
     * Names for cooldowns indexes 0 to 28. They are static but not final, so assigning one changes
     * the index every reader uses. In this class queueAnimation reads stateTwelve and
     * tickCooldowns reads stateFourteen and stateFifteen.
     */
    public static short stateNone = 0;
    public static short stateOne = 1;
    public static short stateTwo = 2;
    public static short stateThree = 3;
    public static short stateFour = 4;
    public static short stateFive = 5;
    public static short stateSix = 6;
    public static short stateSeven = 7;
    public static short stateEight = 8;
    public static short stateNine = 9;
    public static short stateTen = 10;
    public static short stateEleven = 11;
    public static short stateTwelve = 12;
    public static short stateThirteen = 13;
    public static short stateFourteen = 14;
    public static short stateFifteen = 15;
    public static short stateSixteen = 16;
    public static short stateSeventeen = 17;
    public static short stateEighteen = 18;
    public static short stateNineteen = 19;
    public static short stateTwenty = 20;
    public static short stateTwentyOne = 21;
    public static short stateTwentyTwo = 22;
    public static short stateTwentyThree = 23;
    public static short stateTwentyFour = 24;
    public static short stateTwentyFive = 25;
    public static short stateTwentySix = 26;
    public static short stateTwentySeven = 27;
    public static short stateTwentyEight = 28;
    // Status keys into cooldowns (Hero reads them by name). 22/28 match MovingSprite.computeDamage
    // and share an icon; 12 is the timer set with hasCarry; 1, 2 and 16-19 share icons with the
    // attack key 0; 20/27 are the other shared-icon pair.
    public static final int STATUS_DEFENSE_SKILL = 1;
    public static final int STATUS_EVASION_SKILL = 2;
    public static final int STATUS_BREAK_ON_HIT = 5;
    public static final int STATUS_STEADFAST = 12;
    public static final int STATUS_PENDING = 13;
    public static final int STATUS_ATTACK_UP = 16;
    public static final int STATUS_DEFENSE_UP = 17;
    public static final int STATUS_EVASION_UP = 18;
    public static final int STATUS_SP_UP = 19;
    public static final int STATUS_EVASION_DOWN = 20;
    public static final int STATUS_DEFENSE_DOWN = 21;
    public static final int STATUS_ATTACK_DOWN = 22;
    public static final int STATUS_SP_DOWN = 23;
    public static final int STATUS_EVASION_DOWN_MINOR = 27;
    public static final int STATUS_ATTACK_DOWN_MINOR = 28;
    public int orbitAngle = 0;
    public int orbitRadiusX = 0;
    public int orbitRadiusY = 0;
    int[][] counters = new int[29][2];           // per timer: [0] = has counted down, [1] = ticks counted before that
    public boolean locked = false;

    public short[][] skillList = new short[1][2];
    public short[][] spellList = new short[1][2];


    /**
     * Fills the frame index fields for the current stage, and several stages share a case, such as
     * 1 and 109, or 114, 117, 120, 124, 126 and 191. Only the fields named in a case are written,
     * so an unlisted stage, or a field its case skips, keeps earlier values. Stages 3, 4, 5, 7, 18
     * and 122 choose a variant through DrawUtil.randomInt, so two actors of one stage can end up
     * with different indexes.
     */
    public final void setupTransitions() {
        switch (stage) {
            case 0:
                frameHeadUp = 12;
                frameHeadDown = 13;
                frameBodyUp = 14;
                frameTailUp = 15;
                frameHeadLeft = 16;
                frameTailLeft = 17;
                frameLegUp = 18;
                frameLegDown = 19;
                frameArmUp = 20;
                frameArmDown = 21;
                frameWingUp = 22;
                frameWingDown = 23;
                frameBodyDown = 24;
                frameBodyRight = 25;
                frameHeadRight = 26;
                frameMouth = 28;
                frameEye = 29;
                frameSnout = 30;
                frameCheek = 31;
                frameTooth = 32;
                frameJaw = 33;
                frameBrow = 34;
                frameChin = 35;
                frameIdleFront = 36;
                frameIdleBack = 0;
                frameIdleSide = 1;
                frameWalkFront = 2;
                frameWalkBack = 3;
                frameWalkSide = 4;
                frameRunFront = 5;
                frameRunBack = 6;
                frameRunSide = 7;
                frameJumpUp = 8;
                frameJumpDown = 9;
                frameFall = 11;
                frameHurt = 10;
                break;
            case 1:
            case 109:
                frameHeadUp = 8;
                frameHeadDown = 6;
                frameBodyUp = 7;
                frameTailUp = 13;
                frameHeadLeft = 16;
                frameTailLeft = 15;
                frameLegUp = 19;
                frameLegDown = 19;
                frameArmUp = 9;
                frameArmDown = 10;
                frameWingUp = 11;
                frameWingDown = 12;
                frameBodyDown = 20;
                frameHeadRight = 14;
                frameIdleBack = 0;
                frameIdleSide = 1;
                frameWalkFront = 2;
                frameWalkBack = 3;
                frameWalkSide = 4;
                frameRunFront = 5;
                frameRunBack = 3;
                frameRunSide = 4;
                frameJumpUp = 5;
                frameStun = 17;
                break;
            case 2:
            case 111:
            case 119:
                frameIdleBack = 0;
                frameIdleSide = 1;
                frameWalkFront = 2;
                frameRunBack = 3;
                frameRunSide = 4;
                frameJumpUp = 5;
                frameWalkBack = 3;
                frameWalkSide = 4;
                frameRunFront = 5;
                frameDeath = 6;
                frameHeadDown = 8;
                frameBodyUp = 9;
                frameHeadUp = 10;
                frameTailUp = 11;
                frameTailLeft = 12;
                frameHeadLeft = 13;
                frameArmUp = 14;
                frameArmDown = 15;
                frameWingUp = 16;
                frameWingDown = 17;
                frameLegDown = 18;
                frameLegUp = 19;
                frameBodyDown = 20;
                frameDying = 21;
                frameBlink = 22;
                frameSleep = 23;
                frameHeadRight = 26;
                frameTailDown = 27;
                frameRest = 28;
                frameStretch = 29;
                frameYawn = 31;
                frameCrouch = 33;
                frameRoll = 32;
                frameSlide = 38;
                frameGlide = 39;
                frameClimb = 40;
                break;
            case 3:
                // Each variant sets five consecutive indexes: variant k gives frameBodyUp 5k,
                // frameHeadDown 5k+1, frameHeadUp 5k+2, frameHeadLeft 5k+3 and frameBodyDown 5k+4,
                // so k = 2 yields 10 to 14. A random value that no case matches writes nothing.
                switch ((byte) DrawUtil.randomInt(0, 3)) {
                    case 0:
                        frameBodyUp = 0;
                        frameHeadDown = 1;
                        frameHeadUp = 2;
                        frameHeadLeft = 3;
                        frameBodyDown = 4;
                        return;
                    case 1:
                        frameBodyUp = 5;
                        frameHeadDown = 6;
                        frameHeadUp = 7;
                        frameHeadLeft = 8;
                        frameBodyDown = 9;
                        return;
                    case 2:
                        frameBodyUp = 10;
                        frameHeadDown = 11;
                        frameHeadUp = 12;
                        frameHeadLeft = 13;
                        frameBodyDown = 14;
                        return;
                    case 3:
                        frameBodyUp = 15;
                        frameHeadDown = 16;
                        frameHeadUp = 17;
                        frameHeadLeft = 18;
                        frameBodyDown = 19;
                        break;
                }
                break;
            case 4:
            case 18:
            case 122:
                // The two variants differ by an offset of 5 on every field except frameIdleSide,
                // which is 10 in both, so frameHeadDown and frameTailUp stay equal either way.
                switch ((byte) DrawUtil.randomInt(0, 1)) {
                    case 0:
                        frameHeadUp = 1;
                        frameBodyUp = 0;
                        frameHeadDown = 3;
                        frameTailUp = 3;
                        frameHeadLeft = 2;
                        frameBodyDown = 4;
                        frameIdleBack = 0;
                        frameWalkFront = 3;
                        frameIdleSide = 10;
                        frameTailLeft = 2;
                        return;
                    case 1:
                        frameHeadUp = 6;
                        frameBodyUp = 5;
                        frameHeadDown = 8;
                        frameTailUp = 8;
                        frameHeadLeft = 7;
                        frameBodyDown = 9;
                        frameIdleBack = 5;
                        frameWalkFront = 8;
                        frameIdleSide = 10;
                        frameTailLeft = 7;
                        break;
                }
                break;
            case 5:
                // Same five-index pattern as stage 3, with six variants that together cover
                // indexes 0 to 29.
                switch ((byte) DrawUtil.randomInt(0, 5)) {
                    case 0:
                        frameBodyUp = 0;
                        frameHeadDown = 1;
                        frameHeadUp = 2;
                        frameHeadLeft = 3;
                        frameBodyDown = 4;
                        return;
                    case 1:
                        frameBodyUp = 5;
                        frameHeadDown = 6;
                        frameHeadUp = 7;
                        frameHeadLeft = 8;
                        frameBodyDown = 9;
                        return;
                    case 2:
                        frameBodyUp = 10;
                        frameHeadDown = 11;
                        frameHeadUp = 12;
                        frameHeadLeft = 13;
                        frameBodyDown = 14;
                        return;
                    case 3:
                        frameBodyUp = 15;
                        frameHeadDown = 16;
                        frameHeadUp = 17;
                        frameHeadLeft = 18;
                        frameBodyDown = 19;
                        return;
                    case 4:
                        frameBodyUp = 20;
                        frameHeadDown = 21;
                        frameHeadUp = 22;
                        frameHeadLeft = 23;
                        frameBodyDown = 24;
                        return;
                    case 5:
                        frameBodyUp = 25;
                        frameHeadDown = 26;
                        frameHeadUp = 27;
                        frameHeadLeft = 28;
                        frameBodyDown = 29;
                        break;
                }
                break;
            case 6:
                frameHeadUp = 2;
                frameBodyUp = 0;
                frameHeadDown = 1;
                frameHeadLeft = 3;
                frameBodyDown = 4;
                break;
            case 7:
                // Same four variants as stage 3; the default branch leaves every field unchanged.
                switch ((byte) DrawUtil.randomInt(0, 3)) {
                    case 0:
                        frameBodyUp = 0;
                        frameHeadDown = 1;
                        frameHeadUp = 2;
                        frameHeadLeft = 3;
                        frameBodyDown = 4;
                        return;
                    case 1:
                        frameBodyUp = 5;
                        frameHeadDown = 6;
                        frameHeadUp = 7;
                        frameHeadLeft = 8;
                        frameBodyDown = 9;
                        return;
                    case 2:
                        frameBodyUp = 10;
                        frameHeadDown = 11;
                        frameHeadUp = 12;
                        frameHeadLeft = 13;
                        frameBodyDown = 14;
                        return;
                    case 3:
                        frameBodyUp = 15;
                        frameHeadDown = 16;
                        frameHeadUp = 17;
                        frameHeadLeft = 18;
                        frameBodyDown = 19;
                        return;
                    default:
                        break;
                }
                break;
            case 12:
            case 118:
                frameIdleBack = 0;
                frameWalkFront = 0;
                frameIdleSide = 0;
                frameHeadUp = 2;
                frameBodyUp = 0;
                frameHeadDown = 1;
                frameHeadLeft = 3;
                frameTailLeft = 3;
                frameBodyDown = 4;
                frameBodyLeft = 5;
                break;
            case 13:
            case 123:
                frameHeadUp = 2;
                frameBodyUp = 0;
                frameHeadDown = 1;
                frameTailUp = 3;
                frameHeadLeft = 4;
                frameBodyDown = 5;
                frameIdleBack = 0;
                frameWalkFront = 1;
                frameHeadUp = 2;
                frameHeadLeft = 4;
                frameTailLeft = 4;
                frameBodyDown = 5;
                break;
            case 17:
            case 130:
                frameBodyUp = 5;
                frameHeadDown = 6;
                frameTailUp = 6;
                frameHeadUp = 7;
                frameHeadLeft = 8;
                frameBodyDown = 9;
                frameIdleBack = 5;
                frameIdleSide = 5;
                frameWalkFront = 6;
                break;
            case 103:
            case 121:
                frameIdleBack = 5;
                frameWalkFront = 5;
                frameIdleSide = 4;
                break;
            case 104:
                frameIdleBack = 41;
                frameIdleSide = 42;
                frameWalkSide = 43;
                break;
            case 105:
                frameIdleBack = 44;
                frameIdleSide = 45;
                frameWalkSide = 46;
                break;
            case 106:
                frameIdleBack = 23;
                frameIdleSide = 24;
                frameWalkFront = 25;
                frameWalkBack = 26;
                frameWalkSide = 27;
                frameRunFront = 28;
                frameRunBack = 26;
                frameRunSide = 27;
                frameJumpUp = 28;
                break;
            case 108:
                frameIdleBack = 29;
                frameIdleSide = 30;
                frameWalkBack = 31;
                frameWalkSide = 32;
                frameRunBack = 31;
                frameRunSide = 32;
                break;
            case 110:
                frameIdleSide = 6;
                break;
            case 112:
                frameIdleBack = 66;
                frameIdleSide = 67;
                frameWalkFront = 68;
                frameWalkBack = 69;
                frameWalkSide = 70;
                frameRunFront = 71;
                break;
            case 113:
                frameIdleBack = 33;
                frameIdleSide = 33;
                frameWalkFront = 33;
                frameWalkBack = 33;
                frameWalkSide = 33;
                break;
            case 114:
            case 117:
            case 120:
            case 124:
            case 126:
            case 191:
                frameIdleBack = 34;
                frameIdleSide = 35;
                frameWalkFront = 36;
                frameWalkBack = 37;
                frameWalkSide = 38;
                frameRunFront = 39;
                frameBodyDown = 73;
                break;
            case 115:
            case 127:
            case 190:
                frameIdleBack = 13;
                frameIdleSide = 14;
                frameWalkFront = 15;
                frameWalkBack = 16;
                frameWalkSide = 17;
                frameRunFront = 18;
                frameBodyDown = 72;
                break;
            case 116:
                frameIdleBack = 0;
                frameIdleSide = 1;
                frameWalkBack = 2;
                frameWalkSide = 3;
                break;
            case 125:
                frameIdleBack = 19;
                frameIdleSide = 21;
                frameWalkFront = 21;
                frameWalkBack = 20;
                frameWalkSide = 22;
                frameRunFront = 22;
                break;
            case 128:
                frameIdleBack = 19;
                frameIdleSide = 21;
                frameWalkBack = 20;
                frameWalkSide = 22;
                break;
            case 129:
                frameIdleBack = 53;
                frameIdleSide = 53;
                frameWalkFront = 53;
                break;
            // Stages -1 and 150 reuse indexes 0, 1 and 2 for idling, walking and running alike, so
            // changing pace there does not change the picture.
            case -1:
            case 150:
                frameIdleBack = 0;
                frameIdleSide = 1;
                frameWalkFront = 2;
                frameWalkBack = 0;
                frameWalkSide = 1;
                frameRunFront = 2;
                break;
        }
    }

    /**
     * Empty here, so an actor that does not override it draws nothing of its own. The effect
     * overlay is drawn separately by paintFrame.
     */
    public void paint(Graphics graphics) {
    }

    /**
     * Turns the actor toward a movement vector, letting the larger component decide. |dx| > |dy|
     * faces 1 or 3 by the sign of dx, and |dy| > |dx| faces 2 or 0 by the sign of dy. A zero
     * vector changes nothing.
     */
    public final void steer(int deltaX, int deltaY) {
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (deltaX > 0) {
                    setDirection((byte) 1);
                } else {
                    setDirection((byte) 3);
                }
            } else {
                // Equal magnitudes, such as (-4, 4): a horizontal facing flips only when dx points
                // the other way, so facing 1 becomes 3 here. A vertical facing 0 or 2 is kept, so
                // exact diagonals keep the current facing instead of swapping axis each step.
                switch (direction) {
                    case 1:
                        if (deltaX < 0) {
                            setDirection((byte) 3);
                        }
                        break;
                    case 3:
                        if (deltaX > 0) {
                            setDirection((byte) 1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // Reached only when |dy| > |dx|, so dy is never zero here and the else branch means dy is
        // negative.
        if (deltaY > 0) {
            setDirection((byte) 2);
        } else {
            setDirection((byte) 0);
        }
    }

    /**
     * Stores the facing and, once Game.frameCount is positive, re-runs queueAnimation. queueMoves
     * is not called here, so movement code such as moveAlongPath calls it itself after a facing
     * change.
     */
    public final void setDirection(byte facing) {
        direction = facing;
        if (Game.frameCount > 0) {
            queueAnimation();
        }
    }

    public final byte getDirection() {
        return direction;
    }

    /**
     * Stage 109 receives state 20 whenever state 1 is requested, so queueMoves takes its state-20
     * branch for that stage. The sequence is re-chosen only when Game.frameCount is positive, so a
     * state set before the first frame leaves the sequence as it was.
     */
    public void setState(byte mode) {
        if (stage == 109 && mode == 1) {
            mode = 20;
        }
        state = mode;
        if (Game.frameCount > 0) {
            queueAnimation();
        }
        // escapeFlag is static, so it reflects whichever actor called setState last: 1 if that
        // call set state 7, otherwise 0.
        if (mode == 7) {
            escapeFlag = 1;
        } else {
            escapeFlag = 0;
        }
    }

    public final byte getState() {
        return state;
    }

    /**
     * True for facings 1 and 2; false for 0, 3 and any other value.
     */
    public final boolean isTurning() {
        switch (direction) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return false;
            default:
                return false;
        }
    }

    /**
     * Takes the row before the column and centres the actor in that tile. setTile(3, 5) gives
     * pixelX 24 * 5 + 12 = 132 and pixelY 24 * 3 + 12 = 84.
     */
    public final void setTile(int row, int col) {
        tileCol = col;
        tileRow = row;
        pixelX = (24 * tileCol) + 12;
        pixelY = (24 * tileRow) + 12;
    }

    /**
     * Recomputes tileCol from pixelX and tileRow from pixelY through GameMap's conversions.
     * moveAlongPath calls this after each step, so the next blocked-step snap in stepInDirection
     * uses the tile the actor is in now.
     */
    public final void syncTile() {
        GameMap.getInstance();
        tileCol = GameMap.pixelToTile(pixelX);
        GameMap.getInstance();
        tileRow = GameMap.pixelToCell(pixelY);
    }

    /**
     * Maps action states 4 to 15 and the facing to a sequence. Most of these states handle only
     * facings 0 and 2, leaving the sequence unchanged for 1 and 3, while states 5 and 6 use one
     * sequence for all four. A later setSequence call overrides an earlier one, so where both
     * flags apply hasBonus wins over hasCarry. Any other state leaves the current sequence in
     * place.
     */
    public final void queueAnimation() {
        switch (state) {
            case 4:
                switch (direction) {
                    case 0:
                        setSequence((short) frameHeadDown);
                        if (hasCarry) {
                            setSequence((short) frameEye);
                        }
                        if (hasBonus) {
                            setSequence((short) frameStretch);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameBodyUp);
                        if (hasCarry) {
                            setSequence((short) frameMouth);
                        }
                        if (hasBonus) {
                            setSequence((short) frameRest);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                switch (direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setSequence((short) frameHeadUp);
                        if (hasCarry) {
                            setSequence((short) frameSnout);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                switch (direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setSequence((short) frameTailUp);
                        if (hasBonus) {
                            setSequence((short) frameYawn);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                switch (direction) {
                    case 0:
                        setSequence((short) frameTailLeft);
                        if (hasCarry) {
                            setSequence((short) frameCheek);
                        }
                        if (hasBonus) {
                            setSequence((short) frameRoll);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameHeadLeft);
                        if (hasCarry) {
                            setSequence((short) frameTooth);
                        }
                        if (hasBonus) {
                            setSequence((short) frameCrouch);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                switch (direction) {
                    case 0:
                        setSequence((short) frameLegDown);
                        if (hasCarry) {
                            setSequence((short) frameEye);
                        }
                        if (hasBonus) {
                            setSequence((short) frameSlide);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameLegUp);
                        if (hasCarry) {
                            setSequence((short) frameMouth);
                        }
                        if (hasBonus) {
                            setSequence((short) frameGlide);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 9:
                switch (direction) {
                    case 0:
                        setSequence((short) frameArmUp);
                        if (hasCarry) {
                            setSequence((short) frameIdleFront);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameArmUp);
                        if (hasCarry) {
                            setSequence((short) frameIdleFront);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 10:
                switch (direction) {
                    case 0:
                        setSequence((short) frameArmDown);
                        if (hasCarry) {
                            setSequence((short) frameJaw);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameArmDown);
                        if (hasCarry) {
                            setSequence((short) frameJaw);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 11:
                switch (direction) {
                    case 0:
                        setSequence((short) frameWingUp);
                        if (hasCarry) {
                            setSequence((short) frameBrow);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameWingUp);
                        if (hasCarry) {
                            setSequence((short) frameBrow);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 12:
                switch (direction) {
                    case 0:
                        setSequence((short) frameWingDown);
                        if (hasCarry) {
                            setSequence((short) frameChin);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameWingDown);
                        if (hasCarry) {
                            setSequence((short) frameChin);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 13:
                switch (direction) {
                    case 0:
                        setSequence((short) frameBodyDown);
                        if (hasBonus) {
                            setSequence((short) frameClimb);
                            return;
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameBodyDown);
                        if (hasBonus) {
                            setSequence((short) frameClimb);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 14:
                switch (direction) {
                    case 0:
                        setSequence((short) frameBodyRight);
                        return;
                    case 1:
                        return;
                    case 2:
                        setSequence((short) frameBodyRight);
                        return;
                    default:
                        return;
                }
            case 15:
                switch (direction) {
                    case 0:
                        setSequence((short) frameHeadRight);
                        break;
                    case 2:
                        setSequence((short) frameBodyUp);
                        break;
                }
                // After the facing choice, a running stateTwelve timer or hasCarry replaces it
                // with sequence 37, or 28 for facing 2. Facings 1 and 3 get nothing from the first
                // switch but still get 37 from this override.
                if (cooldowns[stateTwelve] != 0 || hasCarry) {
                    setSequence((short) 37);
                    if (direction == 2) {
                        setSequence((short) 28);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }


    /**
     * Chooses the locomotion sequence from state and facing. Facings 1 and 3 share the same side
     * sequence. As in queueAnimation, a later setSequence call overrides an earlier one.
     */
    public final void queueMoves() {
        switch (state) {
            // State 0 tests hasCarry before hasBonus with else-if, so carry wins when both are
            // set, the reverse of the order in queueAnimation.
            case 0:
                switch (direction) {
                    case 0:
                        setSequence((short) frameWalkFront);
                        if (hasCarry) {
                            setSequence((short) frameEye);
                            return;
                        } else if (hasBonus) {
                            setSequence((short) frameSleep);
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        setSequence((short) frameIdleSide);
                        if (hasCarry) {
                            setSequence((short) frameMouth);
                            return;
                        } else if (hasBonus) {
                            setSequence((short) frameBlink);
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        setSequence((short) frameIdleBack);
                        if (hasCarry) {
                            setSequence((short) frameMouth);
                            return;
                        } else if (hasBonus) {
                            setSequence((short) frameDying);
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        setSequence((short) frameIdleSide);
                        if (hasCarry) {
                            setSequence((short) frameMouth);
                            return;
                        } else if (hasBonus) {
                            setSequence((short) frameBlink);
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                // Stages 0 to 2 set the shared row 0 of speedTable to 4 pixels, half of its
                // initial 8, for every actor on speedLevel 0. State 20 puts it back to 8.
                if (stage < 3 && stage >= 0) {
                    speedTable[0][0] = 4;
                    speedTable[0][1] = 4;
                }
                // Stages below 100, negative ones included, always use the walking sequences and
                // ignore hasCarry. Stages 100 and above consult ruleSet.
                if (stage < 100) {
                    switch (direction) {
                        case 0:
                            setSequence((short) frameRunFront);
                            if (hasBonus) {
                                setSequence((short) frameSleep);
                                return;
                            }
                            return;
                        case 1:
                        case 3:
                            setSequence((short) frameWalkSide);
                            if (hasBonus) {
                                setSequence((short) frameBlink);
                                return;
                            }
                            return;
                        case 2:
                            setSequence((short) frameWalkBack);
                            if (hasBonus) {
                                setSequence((short) frameDying);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    // ruleSet 1 reuses the state-0 sequences, except that facings 1 and 3 take
                    // frameDying under hasBonus instead of frameBlink.
                    switch (ruleSet) {
                        case 1:
                            switch (direction) {
                                case 0:
                                    setSequence((short) frameWalkFront);
                                    if (hasCarry) {
                                        setSequence((short) frameEye);
                                        return;
                                    } else if (hasBonus) {
                                        setSequence((short) frameSleep);
                                        return;
                                    } else {
                                        return;
                                    }
                                case 1:
                                case 3:
                                    setSequence((short) frameIdleSide);
                                    if (hasCarry) {
                                        setSequence((short) frameMouth);
                                        return;
                                    } else if (hasBonus) {
                                        setSequence((short) frameDying);
                                        return;
                                    } else {
                                        return;
                                    }
                                case 2:
                                    setSequence((short) frameIdleBack);
                                    if (hasCarry) {
                                        setSequence((short) frameMouth);
                                        return;
                                    } else if (hasBonus) {
                                        setSequence((short) frameDying);
                                        return;
                                    } else {
                                        return;
                                    }
                                default:
                                    return;
                            }
                        default:
                            switch (direction) {
                                case 0:
                                    setSequence((short) frameRunFront);
                                    if (hasBonus) {
                                        setSequence((short) frameSleep);
                                        return;
                                    }
                                    return;
                                case 1:
                                case 3:
                                    setSequence((short) frameWalkSide);
                                    if (hasBonus) {
                                        setSequence((short) frameBlink);
                                        return;
                                    }
                                    return;
                                case 2:
                                    setSequence((short) frameWalkBack);
                                    if (hasBonus) {
                                        setSequence((short) frameDying);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                    }
                }
            // States 2 to 27 below choose one sequence whatever the facing, except state 8, where
            // facing 2 takes frameLegUp and the others frameLegDown. A facing outside 0 to 3
            // leaves the sequence unchanged.
            case 2:
                switch (direction) {
                    case 0:
                        setSequence((short) frameHeadUp);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameHeadUp);
                        return;
                    case 2:
                        setSequence((short) frameHeadUp);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (direction) {
                    case 0:
                        setSequence((short) frameBodyDown);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameBodyDown);
                        return;
                    case 2:
                        setSequence((short) frameBodyDown);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (direction) {
                    case 0:
                        setSequence((short) frameBodyUp);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameBodyUp);
                        return;
                    case 2:
                        setSequence((short) frameBodyUp);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (direction) {
                    case 0:
                        setSequence((short) frameTailUp);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameTailUp);
                        return;
                    case 2:
                        setSequence((short) frameTailUp);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (direction) {
                    case 0:
                        setSequence((short) frameLegDown);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameLegDown);
                        return;
                    case 2:
                        setSequence((short) frameLegUp);
                        return;
                    default:
                        return;
                }
            case 16:
                switch (direction) {
                    case 0:
                        setSequence((short) frameJumpDown);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameJumpDown);
                        return;
                    case 2:
                        setSequence((short) frameJumpDown);
                        return;
                    default:
                        return;
                }
            case 17:
                switch (direction) {
                    case 0:
                        setSequence((short) frameFall);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameFall);
                        return;
                    case 2:
                        setSequence((short) frameFall);
                        return;
                    default:
                        return;
                }
            case 18:
                switch (direction) {
                    case 0:
                        setSequence((short) frameHurt);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameHurt);
                        return;
                    case 2:
                        setSequence((short) frameHurt);
                        return;
                    default:
                        return;
                }
            // State 20 uses the run sequences and restores the 8-pixel cap for stages 0 to 2.
            // Stage 109 reaches this branch whenever it is given state 1.
            case 20:
                if (stage < 3 && stage >= 0) {
                    speedTable[0][0] = 8;
                    speedTable[0][1] = 8;
                }
                switch (direction) {
                    case 0:
                        setSequence((short) frameJumpUp);
                        if (hasBonus) {
                            setSequence((short) frameSleep);
                            return;
                        }
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameRunSide);
                        if (hasBonus) {
                            setSequence((short) frameBlink);
                            return;
                        }
                        return;
                    case 2:
                        setSequence((short) frameRunBack);
                        if (hasBonus) {
                            setSequence((short) frameDying);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 22:
                switch (direction) {
                    case 0:
                        setSequence((short) frameDeath);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameDeath);
                        return;
                    case 2:
                        setSequence((short) frameDeath);
                        return;
                    default:
                        return;
                }
            case 27:
                switch (direction) {
                    case 0:
                        setSequence((short) frameStun);
                        return;
                    case 1:
                    case 3:
                        setSequence((short) frameStun);
                        return;
                    case 2:
                        setSequence((short) frameStun);
                        return;
                    default:
                        return;
                }
            // States 28 to 30 ignore the facing entirely, so even a facing outside 0 to 3 gets a
            // sequence.
            case 28:
                setSequence((short) frameTailDown);
                return;
            case 29:
                setSequence((short) frameBodyLeft);
                return;
            case 30:
                setSequence((short) frameSnout);
                return;
            default:
                return;
        }
    }


    /**
     * Stores the chosen sequence index in sequenceIndex and restarts its frame and tick counters.
     */
    public final void setSequence(short sequence) {
        sequenceIndex = sequence;
        sequenceFrame = 0;
        frameTicks = 0;
        sequenceWrapped = false;
    }

    public final boolean hasSequenceWrapped() {
        return this.sequenceWrapped;
    }

    /**
     * Draws the overlay chosen by drawMode at the actor's screen position while drawTicks is
     * positive. drawMode 1 to 7 map to effect sequences 0, 1, 4, 5, 7, 6 and 2. Any other value
     * draws nothing and never ends a pass, so drawTicks then stays where it is.
     */
    public final void paintFrame(Graphics graphics) {
        if (drawTicks > 0) {
            // The clip is widened to the full screen first, so a clip left by earlier drawing
            // cannot cut off the overlay.
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            switch (drawMode) {
                case 1:
                    // Every mode draws from Game.effectAnimation with Game.effectImages at the
                    // camera-adjusted position; only the sequence index differs.
                    drawAnim(graphics, 0, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 2:
                    drawAnim(graphics, 1, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 3:
                    drawAnim(graphics, 4, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 4:
                    drawAnim(graphics, 5, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 5:
                    drawAnim(graphics, 7, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 6:
                    drawAnim(graphics, 6, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
                case 7:
                    drawAnim(graphics, 2, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, Game.effectAnimation, Game.effectImages, false);
                    break;
            }
        }
        // drawAnim raises frameAdvancePending when its sequence wraps, so drawTicks drops once per
        // completed pass. With drawTicks 2 the overlay plays through twice and then stops drawing.
        if (frameAdvancePending) {
            drawTicks--;
            frameAdvancePending = false;
        }
    }


    /**
     * Asks the game's PathFinder for a route from the current tile to the tile containing pixel
     * (targetX, targetY). The start comes from tileCol and tileRow, so setTile or syncTile must
     * have run since the last move. moveAlongPath reads each row of the result as a column, row
     * pair.
     */
    public final int[][] findPath(int targetX, int targetY) {
        PathFinder pathFinder = Game.instance.pathFinder;
        int col = this.tileCol;
        int row = this.tileRow;
        GameMap.getInstance();
        // pixelToTile converts the x coordinate and pixelToCell the y coordinate, matching how
        // syncTile fills tileCol and tileRow.
        int targetCol = GameMap.pixelToTile(targetX);
        GameMap.getInstance();
        return pathFinder.findPath(col, row, targetCol, GameMap.pixelToCell(targetY));
    }


    /**
     * Advances one capped step toward path[pathStep] and returns true once the actor stands on the
     * target or has reached the last node. Node centers are 24 * index + 12. The path must hold at
     * least pathStep + 1 rows, so an empty path throws on the first lookup unless the actor is
     * already on the target.
     */
    public final boolean moveAlongPath(int[][] path, int targetX, int targetY) {
        if (this.pixelX == targetX && this.pixelY == targetY) {
            return true;
        } else {
            int nextX = path[this.pathStep][0] * 24 + 12;
            int nextY = path[this.pathStep][1] * 24 + 12;
            // On the last node the exact target pixel replaces the tile center when the actor's
            // box fits there. worldCoords is true because targetX and targetY are world pixels,
            // not screen ones.
            if (this.pathStep == path.length - 1 && this.canOccupy(targetX, targetY, true)) {
                nextX = targetX;
                nextY = targetY;
            }

            int distance;
            // The straight-line distance is capped at the per-level step size, so one call never
            // moves more than speedTable[speedLevel][0] pixels. A node 30 pixels away at level 3
            // is approached 4 pixels at a time.
            if ((distance = MathUtil.sqrt((nextX - this.pixelX) * (nextX - this.pixelX) + (nextY - this.pixelY) * (nextY - this.pixelY))) > speedTable[this.speedLevel][0]) {
                distance = speedTable[this.speedLevel][0];
            }

            // Splits the capped distance into x and y parts, dividing each product by 4096, the
            // scale at which these cos and sin results are used. The y part takes the negated sine
            // term.
            int angle = MathUtil.atan2(nextY - this.pixelY, nextX - this.pixelX);
            int stepX = distance * MathUtil.cos(angle * 25736 / 360) / 4096;
            int stepY = -(distance * MathUtil.sin(angle * 25736 / 360) / 4096);
            // The facing follows the step vector. The locomotion sequence is re-chosen only when
            // steer actually changed the facing, so a straight walk does not restart its sequence
            // on every call.
            byte previousDirection = this.direction;
            this.steer(stepX, stepY);
            if (previousDirection != this.direction) {
                this.queueMoves();
            }

            // Each axis moves separately, so a blocked axis does not stop motion along the other.
            // stepInDirection takes a positive distance plus a facing code, hence the negations
            // for negative parts.
            short dy = (short)stepY;
            short dx = (short)stepX;
            // move along the shorter axis first, then the longer one
            if (dx == 0) {
                if (dy > 0) {
                    this.stepInDirection(dy, (byte)2);
                } else if (dy < 0) {
                    this.stepInDirection((short)(-dy), (byte)0);
                }
            } else if (dy == 0) {
                if (dx > 0) {
                    this.stepInDirection(dx, (byte)1);
                } else if (dx < 0) {
                    this.stepInDirection((short)(-dx), (byte)3);
                }
            } else if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    this.stepInDirection(dx, (byte)1);
                } else if (dx < 0) {
                    this.stepInDirection((short)(-dx), (byte)3);
                }

                if (dy > 0) {
                    this.stepInDirection(dy, (byte)2);
                } else if (dy < 0) {
                    this.stepInDirection((short)(-dy), (byte)0);
                }
            } else {
                if (dy > 0) {
                    this.stepInDirection(dy, (byte)2);
                } else if (dy < 0) {
                    this.stepInDirection((short)(-dy), (byte)0);
                }

                if (dx > 0) {
                    this.stepInDirection(dx, (byte)1);
                } else if (dx < 0) {
                    this.stepInDirection((short)(-dx), (byte)3);
                }
            }

            // Within one pixel on both axes counts as arrival, since integer steps may not land
            // exactly on the node. At (131, 84) heading for node (132, 84), the actor snaps to
            // (132, 84) and pathStep moves to the next node.
            if (Math.abs(this.pixelX - nextX) <= 1 && Math.abs(this.pixelY - nextY) <= 1) {
                this.pixelX = nextX;
                this.pixelY = nextY;
                ++this.pathStep;
                // After the last node pathStep returns to 0, ready for the next path, and the call
                // reports completion.
                if (this.pathStep >= path.length) {
                    this.pathStep = 0;
                    this.syncTile();
                    return true;
                }
            }

            // Unfinished steps also resync the tile, because the next blocked-step snap in
            // stepInDirection is measured from tileCol and tileRow.
            this.syncTile();
            return false;
        }
    }

    // moves by distance if the leading edge is walkable, else snaps against the current tile's edge
    private void stepInDirection(short distance, byte moveDirection) {
        // Each direction probes three points on the leading edge one distance ahead: both corners
        // and the middle. All three must be walkable for the full move.
        boolean firstFree;
        boolean middleFree;
        boolean lastFree;
        switch(moveDirection) {
            case 0:
                firstFree = GameMap.getInstance().isWalkable(this.pixelX - this.halfWidth, this.pixelY - distance - this.halfHeight);
                middleFree = GameMap.getInstance().isWalkable(this.pixelX, this.pixelY - distance - this.halfHeight);
                lastFree = GameMap.getInstance().isWalkable(this.pixelX + this.halfWidth, this.pixelY - distance - this.halfHeight);
                if (firstFree && middleFree && lastFree) {
                    this.pixelY -= distance;
                } else {
                    // A blocked upward move places the box top one pixel inside the current tile's
                    // top edge. With tileRow 4 and halfHeight 8, pixelY becomes 96 + 8 + 1 = 105
                    // and the top edge sits at 97.
                    this.pixelY = this.tileRow * 24 + this.halfHeight + 1;
                }
                break;
            case 1:
                firstFree = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY - this.halfHeight);
                middleFree = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY);
                lastFree = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY + this.halfHeight);
                if (firstFree && middleFree && lastFree) {
                    this.pixelX += distance;
                } else {
                    // A blocked move to the right with tileCol 5 and halfWidth 8 gives pixelX 144
                    // - 8 - 1 = 135. The right edge then sits at 143, the last pixel column of
                    // tile 5.
                    this.pixelX = (this.tileCol + 1) * 24 - this.halfWidth - 1;
                }
                break;
            case 2:
                firstFree = GameMap.getInstance().isWalkable(this.pixelX - this.halfWidth, this.pixelY + distance + this.halfHeight);
                middleFree = GameMap.getInstance().isWalkable(this.pixelX, this.pixelY + distance + this.halfHeight);
                lastFree = GameMap.getInstance().isWalkable(this.pixelX + this.halfWidth, this.pixelY + distance + this.halfHeight);
                if (firstFree && middleFree && lastFree) {
                    this.pixelY += distance;
                } else {
                    // A blocked downward move mirrors the rightward case on the y axis, keeping
                    // the bottom edge inside the current row.
                    this.pixelY = (this.tileRow + 1) * 24 - this.halfHeight - 1;
                }
                break;
            case 3:
                firstFree = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY - this.halfHeight);
                middleFree = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY);
                lastFree = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY + this.halfHeight);
                if (firstFree && middleFree && lastFree) {
                    this.pixelX -= distance;
                } else {
                    // A blocked move to the left mirrors the upward case: tileCol 5 and halfWidth
                    // 8 give 120 + 8 + 1 = 129.
                    this.pixelX = this.tileCol * 24 + this.halfWidth + 1;
                }
        }

    }


    // true if the center and all four corners of the box at (x, y) are walkable; worldCoords skips the camera offset
    public final boolean canOccupy(int x, int y, boolean worldCoords) {
        // Without worldCoords, x and y are screen positions and the camera offset is added, so
        // with cameraX 48 an x of 10 tests world x 58. The center is probed first, and a blocked
        // center returns false before any corner is checked.
        int centerX = GameMap.cameraX + x;
        int centerY = GameMap.cameraY + y;
        int topLeftX = GameMap.cameraX + x - this.halfWidth;
        int topLeftY = GameMap.cameraY + y - this.halfHeight;
        int topRightX = GameMap.cameraX + x + this.halfWidth;
        int topRightY = GameMap.cameraY + y - this.halfHeight;
        int bottomLeftX = GameMap.cameraX + x - this.halfWidth;
        int bottomLeftY = GameMap.cameraY + y + this.halfHeight;
        int bottomRightX = GameMap.cameraX + x + this.halfWidth;
        int bottomRightY = GameMap.cameraY + y + this.halfHeight;
        if (worldCoords) {
            centerX = x;
            centerY = y;
            topLeftX = x - this.halfWidth;
            topLeftY = y - this.halfHeight;
            topRightX = x + this.halfWidth;
            topRightY = y - this.halfHeight;
            bottomLeftX = x - this.halfWidth;
            bottomLeftY = y + this.halfHeight;
            bottomRightX = x + this.halfWidth;
            bottomRightY = y + this.halfHeight;
        }

        return !GameMap.getInstance().isWalkable(centerX, centerY) ? false : GameMap.getInstance().isWalkable(topLeftX, topLeftY) && GameMap.getInstance().isWalkable(topRightX, topRightY) && GameMap.getInstance().isWalkable(bottomLeftX, bottomLeftY) && GameMap.getInstance().isWalkable(bottomRightX, bottomRightY);
    }


    // digits image holds 11 glyphs; the x offset is half the drawn width of the value
    public static void drawCentered(Graphics graphics, Image digits, int value, int x, int y) {
        // The image width divided by 11 is one glyph's width, and that division happens before the
        // multiply. For a 110-pixel image and value 123 the offset is 10 * 3 / 2 = 15.
        int offset = digits.getWidth() / 11 * digitCount(value) / 2;
        if (value < 0) {
            // A negative value counts one extra glyph for the sign: -45 gives 10 * (2 + 1) / 2 =
            // 15 for the same image.
            offset = digits.getWidth() / 11 * (digitCount(-value) + 1) / 2;
        }

        // DrawUtil.drawNumber receives the shifted x and a y raised by one glyph height.
        DrawUtil.drawNumber(graphics, digits, value, x + offset, y - digits.getHeight());
    }

    /**
     * Counts decimal digits for 0 to 99999, so 0 counts as 1 and 99999 as 5. Negative values
     * return 0, which is why drawCentered passes the negated value. Values of 100000 and above
     * return 1.
     */
    private static int digitCount(int value) {
        if (value < 0) {
            return 0;
        } else if (value < 10) {
            return 1;
        } else if (value < 100) {
            return 2;
        } else if (value < 1000) {
            return 3;
        } else if (value < 10000) {
            return 4;
        } else {
            return value < 100000 ? 5 : 1;
        }
    }


    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    // counts down every timer except those of states fourteen and fifteen
    public final void tickCooldowns() {
        // A nonzero timer whose counters flag is still 0 adds one to counters[index][1], and the
        // decrement below then sets the flag. So a timer starting at 3 goes to 2 with counters {1,
        // 1} on its first tick and afterwards only counts down. Nothing here clears the flag
        // again.
        for (short index = 0; index < this.cooldowns.length; ++index) {
            if (this.cooldowns[index] != 0 && this.counters[index][0] != 1) {
                ++this.counters[index][1];
            }

            // Timers 14 and 15 are never decremented here. Their flag is set on every tick, so
            // their tick count stops after the first tick.
            if (index != stateFifteen && index != stateFourteen) {
                // Zero and negative timers keep their value. A negative one never sets the flag,
                // so while its flag is 0 its counters[index][1] rises on every tick.
                if (this.cooldowns[index] > 0) {
                    --this.cooldowns[index];
                    this.counters[index][0] = 1;
                }
            } else {
                this.counters[index][0] = 1;
            }
        }

    }


    /**
     * Restarts the current sequence from its first frame but, unlike setSequence, keeps
     * sequenceIndex, frameTicks and sequenceWrapped.
     */
    public final void resetIdle() {
        this.sequenceFrame = 0;
    }


    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Draws one frame of an effect sequence and advances the shared animFrame and animTick
     * counters. A frame stays up for its duration plus one calls. With a duration of 2, animTick
     * reaches 1, 2 and then 3, and only the third call moves to the next frame.
     */
    private void drawAnim(Graphics graphics, int sequence, int x, int y, Animation animation, Image[] images, boolean mirror) {
        try {
            // animFrame is shared by every sequence, so one past the end of this one starts it over.
            if (this.animFrame >= animation.sequences[sequence].length) {
                this.animFrame = 0;
            }

            if (sequence > animation.sequences.length) {
                return;
            }

            // x and y arrive already converted to screen positions by paintFrame, and both flip
            // flags passed to Animation.draw are false.
            Animation.draw(graphics, images, animation, animation.sequences[sequence][this.animFrame], x, y, false, false);
            ++this.animTick;
            if (this.animTick > animation.durations[sequence][this.animFrame]) {
                ++this.animFrame;
                this.animTick = 0;
                if (this.animFrame >= animation.sequences[sequence].length) {
                    this.animFrame = 0;
                    // At the end of the sequence the frame wraps to 0, and frameAdvancePending
                    // tells paintFrame to count one finished pass against drawTicks.
                    this.frameAdvancePending = true;
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure, such as an index outside the animation tables, is printed and not
            // rethrown, so one bad overlay does not abort the rest of the paint pass.
            e.printStackTrace();
        }
    }
}
