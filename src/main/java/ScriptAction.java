/*
 * Interprets one script command at a time and runs it frame by frame. load stores a short array
 * whose element 0 is a delay or completion code and element 1 picks the command kind. execute is
 * then called once per frame: it does one-time setup while firstRun is set, then per-frame
 * drawing, input or countdown work until done becomes true. Commands drive dialogue and choice
 * boxes, actors, the camera, fades and transitions, rewards, battles, party changes, shops,
 * puzzles and map flags through the Game, MessagePanel, GameMap and Inventory singletons. On
 * completion the delay code decides how the script continues, then clear drops the per-command
 * references.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptAction {
    /**
     * Call counter for the picture display mode; it is capped so it stays inside byte range once
     * the confirm lock-out has passed.
     */
    public byte counter;
    /**
     * Two slots of frame data read by the dialogue mode to decide when to show the continue arrow;
     * the rows start null and this class never assigns them, so slot 0 must be set before a
     * dialogue frame whose slot 1 is empty.
     */
    public byte[] animFrames[];
    /**
     * Current position in each animFrames slot; the arrow can show once this reaches the slot's
     * last index.
     */
    public byte[] animIndex;
    /**
     * Used length of each animFrames slot; a positive slot 1 length makes slot 1 the one checked,
     * otherwise slot 0 is checked.
     */
    public byte[] animLengths;
    /**
     * Per-command point data: the path from findPath in the walk mode, a single destination or
     * saved camera point in the pan and shake modes, and one row of four reward ids or amounts in
     * the item mode.
     */
    public int targetPos[][];
    /**
     * Transition style for the screen-transition mode, chosen once per command and used by both
     * the drawing and the counting switch.
     */
    public byte pattern;
    /**
     * Shared count: typewriter progress in the choice mode, hold calls in the popup and panel
     * modes, rest calls in the tavern mode. load does not reset it, so a command starts from
     * whatever the previous one left; the modes that count to 24 set it back to 0 when they
     * finish.
     */
    public short timer;
    /**
     * True until the first execute call for the loaded command; each mode uses it to run its setup
     * once.
     */
    private boolean firstRun;
    /**
     * Actor found through the args[2]/args[3] pair in actor modes; null when that lookup finds
     * nothing.
     */
    BaseActor target;
    /**
     * Choice labels in the choice mode, reward names in the item mode, and the lines shown by the
     * popup and picture modes.
     */
    public String[] options;
    /**
     * Countdown in the timed actor and shake modes, and the amount removed from each 16-pixel
     * block in the transition mode.
     */
    public short duration;
    /**
     * Direction of the bouncing scroll of the selected option: true moves the label left, false
     * moves it back right.
     */
    public boolean scrollLeft;
    public boolean portraitOnLeft;
    /**
     * Speaker name in the dialogue mode, prompt in the choice mode, and panel title in the item
     * mode.
     */
    public String text;
    public byte optionCount;
    /**
     * Chosen option in the choice mode, read by the -2 completion code to pick a jump index; the
     * map event mode stores the event's array index here instead.
     */
    public byte selectedIndex;
    /**
     * Portrait frame for the dialogue box; -1 means none, which sends drawing to the right-hand
     * branch.
     */
    public short portraitId;
    /**
     * Current x of the selected choice label while it scrolls; it is reset to baseX whenever the
     * selection changes.
     */
    public short scrollX;
    /**
     * Rest x of the choice labels, computed once per choice command and used as the right-hand
     * scroll limit.
     */
    public short baseX;
    /**
     * Command array: element 0 is the delay or completion code, element 1 the mode, and the rest
     * are read per mode as noted in each case.
     */
    public short args[];
    /**
     * Set once a command's work is finished; the completion block then runs and later calls return
     * at once until load installs a new command.
     */
    public boolean done;
    /**
     * Positive values count down calls before asking the script to advance; negative values select
     * the script step taken on completion.
     */
    private short delay;
    public byte cellsPerLine;
    /**
     * Static grow-in counter shared by the popup, item and lost-item modes: only the popup mode
     * decrements it in this class, and all three wait for it to reach 1 or less and put it back to
     * 4 when they finish.
     */
    public static byte transitionSpeed = 4;

    /**
     * Sets defaults: portraitId -1 marks no portrait, and each animation array gets the two slots
     * the dialogue arrow test reads.
     */
    public ScriptAction() {
        this.cellsPerLine = 0;
        this.args = null;
        this.done = false;
        this.firstRun = true;
        this.delay = 0;
        this.duration = 0;
        this.options = null;
        this.text = "";
        this.portraitOnLeft = false;
        this.portraitId = -1;
        this.optionCount = 0;
        this.selectedIndex = 0;
        this.scrollX = 0;
        this.baseX = 0;
        this.scrollLeft = true;
        this.target = null;
        this.targetPos = null;
        this.pattern = 0;
        this.timer = 0;
        this.animLengths = new byte[2];
        this.animIndex = new byte[2];
        this.animFrames = new byte[2][];
    }

    /**
     * Installs a command for execute to run; while BattleCanvas reports busy the call is ignored
     * and the previous command stays in place. Only per-command references and flags are reset
     * here, so text, timer, selectedIndex, counter and the portrait fields keep their old values
     * until a mode overwrites them. args must hold at least two elements, since execute reads
     * args[1] on every call before the command is done.
     */
    public final void load(short[] args) {
        if (BattleCanvas.isBusy()) {
            return;
        }

        this.args = args;
        this.done = false;
        this.firstRun = true;
        this.options = null;
        this.target = null;
        this.targetPos = null;
        // args[0] serves as a start-up countdown when positive and as the completion code when
        // negative; see the end of execute.
        this.delay = this.args[0];
    }

    /**
     * Core Controller Logic.
     * Maps gameplay state to the correct MessagePanel drawing call and input handling.
     */
    public final void execute(boolean skip) {
        // The whole call runs inside one catch, so a RuntimeException is printed and the call ends
        // without reaching the completion block; done keeps its value, and a command not yet done
        // runs again next call with firstRun already cleared.
        try {
            // After completion, calls return here until load installs a new command, which also
            // keeps the nulled args from being read.
            if (this.done) {
                return;
            }

            // Example: args[0] = 3 becomes 2, 1 and 0 on three calls, and the third call asks the
            // script to advance whether or not this command's own work has finished. Zero and
            // negative values skip this block.
            if (this.delay > 0) {
                --this.delay;
                if (this.delay == 0) {
                    Game.instance.getScript().advance();
                }
            }

            // args[1] selects the command kind; an unknown value does nothing and never sets done.
            switch (this.args[1]) {
                // ---------------------------------------------------------
                // MODE 0: STANDARD STORY DIALOGUE
                // ---------------------------------------------------------
                case 0:
                    // Setup reads args[5] as the speaker name id, args[2]/args[3] as the actor
                    // lookup and args[4] as the portrait id.
                    if (this.firstRun) {
                        this.firstRun = false;
                        MessagePanel.initTextPages(this);
                        this.text = Game.instance.getScript().getName(this.args[5]);
                        this.target = Game.findActor(this.args[2], this.args[3]);
                        if (this.target != null) {
                            // portraitOnLeft and portraitId are only updated when the actor exists;
                            // otherwise values from a prior command remain, since load does not
                            // reset them.
                            this.portraitOnLeft = this.target.isTurning();
                            this.portraitId = this.args[4];
                        }
                    }

                    MessagePanel msgPanel = Game.instance.messagePanel;
                    Graphics g = Game.instance.graphics;

                    // Calculate Dialog Box Position & Dimensions
                    int screenH = Game.screenHeight;
                    // The box fits two text lines plus 10 pixels of padding.
                    int boxH = (Game.lineHeight << 1) + 10;
                    int paddingB = 10;
                    int statusBarH = Game.statusBar.getHeight();
                    // textTop is the top of the text area: screen height minus box height,
                    // bottom padding and status bar. With height 320, boxH 42 and a 20-pixel bar:
                    // 320-42-10-20 = 248.
                    int textTop = screenH - boxH - paddingB - statusBarH;
                    byte charW = Game.charWidth;

                    // Draw Main Dialog Background
                    MessagePanel.drawFrame(g, 0, textTop - 4, 240, boxH + 14, false);

                    // Draw Character Portrait
                    if (this.portraitOnLeft && this.portraitId != -1) {
                        // Portrait on the left
                        Animation.draw(g, Game.portraitSheet, Game.portraitFrames, this.portraitId, 3, textTop - 4, false, false);
                        // Speaker name box on the right
                        int speakerBoxW = this.text.length() * charW + 8;
                        // The name box is right-aligned: with screen width 240, a 3-character name
                        // and charWidth 12, the box is 44 wide at x = 240 - 42 - 6 = 192, so it
                        // ends at 236.
                        int speakerBoxX = Game.screenWidth - (this.text.length() * charW + 6) - 6;

                        // The name box sits directly on top of the dialog frame: its top is one
                        // box height, lineHeight + 8, above textTop - 4.
                        MessagePanel.drawFrame(g, speakerBoxX, textTop - 4 - (Game.lineHeight + 8), speakerBoxW, Game.lineHeight + 8, false);

                        // Draw Speaker Name
                        g.setColor(0xFFDB8C);
                        // The name is drawn 6 pixels below the name box's top edge and 4 pixels in
                        // from its left edge.
                        g.drawString(this.text, speakerBoxX + 4, textTop - (Game.lineHeight + 6), 0);
                    } else {
                        // Mirrored portrait on the right
                        Animation.draw(g, Game.portraitSheet, Game.portraitFrames, this.portraitId, Game.screenWidth, textTop - 4, true, false);

                        // This branch runs both for a portrait on the right and when portraitId is
                        // -1; the name box is then pinned to the left edge at x = 3, with the name
                        // 4 pixels inside at x = 7.
                        int speakerBoxW = this.text.length() * charW + 8;
                        MessagePanel.drawFrame(g, 3, textTop - 4 - (Game.lineHeight + 8), speakerBoxW, Game.lineHeight + 8, false);

                        // Draw Speaker Name
                        g.setColor(0xFFDB8C);
                        g.drawString(this.text, 7, textTop - (Game.lineHeight + 6), 0);
                    }

                    // Draw Body Text (Typewriter Effect)
                    MessagePanel.drawMarkupText(this, g, charW, textTop + paddingB, 0xFFDB8C);

                    // Draw Continue Arrow Indicator
                    boolean showArrow = false;
                    // The arrow shows only when the active slot has reached its last index and
                    // that last frame value is at least 3; slot 1 is the active slot whenever its
                    // length is positive.
                    if (this.animLengths[1] > 0) {
                        if (this.animIndex[1] >= this.animLengths[1] - 1 && this.animFrames[1][this.animLengths[1] - 1] >= 3) {
                            showArrow = true;
                        }
                    } else if (this.animIndex[0] >= this.animLengths[0] - 1 && this.animFrames[0][this.animLengths[0] - 1] >= 3) {
                        showArrow = true;
                    }

                    if (showArrow) {
                        // Game.tick % 3 adds 0, 1 or 2 pixels to the arrow's y so it bobs; x
                        // leaves one character width at the right edge.
                        g.drawImage(Game.continueArrow, Game.screenWidth - charW, screenH - Game.lineHeight - 10 - Game.statusBar.getHeight() + (Game.tick % 3), 0);
                    }

                    // Logic: Advance Text or Close
                    if (!skip) {
                        // This case never sets done itself; advanceText is the only call handed
                        // this action each non-skip frame.
                        msgPanel.advanceText(this);
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 1: MULTIPLE CHOICE DIALOGUE
                // ---------------------------------------------------------
                case 1: // Choice Logic
                    // Expected args layout: args[3] is the prompt name id, then from args[4] come
                    // pairs of option name id and jump index; the jump index at args[5 + 2 *
                    // choice] is read by the -2 completion code.
                    if (this.firstRun) {
                        this.firstRun = false;
                        // Determine number of options based on array size
                        this.optionCount = (byte) ((this.args.length - 4) / 2);
                        this.options = new String[this.optionCount];

                        // Shift binds looser than subtraction, so this is ((screenWidth - 11 *
                        // charWidth) >> 1) + charWidth; with width 240 and charWidth 12 that is 54
                        // + 12 = 66, the same x the unselected options get after px is advanced
                        // below.
                        this.baseX = (short) ((Game.screenWidth - (Game.charWidth << 3) - Game.charWidth * 3 >> 1) + Game.charWidth);
                        this.scrollX = this.baseX;
                        this.selectedIndex = 0;
                        this.scrollLeft = true;

                        int argIdx = 4;
                        // One option is filled per pair, so the loop relies on args.length being 4
                        // plus twice optionCount.
                        for (short i = 0; argIdx < this.args.length; i++) {
                            this.options[i] = Game.instance.getScript().getName(this.args[argIdx]);
                            argIdx += 2;
                        }

                        this.text = Game.instance.getScript().getName(this.args[3]);
                    }

                    MessagePanel mp = Game.instance.messagePanel;
                    Graphics graphics = Game.instance.graphics;

                    // Eleven character widths: one for the left margin added to px below and ten
                    // for the clipped option column.
                    int boxWidth = Game.charWidth * 11;
                    // Height depends on option count
                    int boxHeight = Game.lineHeight * (this.optionCount + 4);

                    // Center the box
                    int px = Game.screenWidth - boxWidth >> 1;
                    // The box sits 5 pixels below the vertically centred position.
                    int py = (Game.screenHeight - boxHeight >> 1) + 5;

                    MessagePanel.drawFrame(graphics, px, py, boxWidth, boxHeight, false);

                    // Draw Prompt Text
                    py += Game.lineHeight;
                    graphics.setColor(0xFFDB8C);
                    // Clip width charWidth * timer reveals the centred prompt one character per
                    // call, starting from its left edge at the centre minus half the string's
                    // width in character cells.
                    graphics.setClip((Game.screenWidth >> 1) - this.text.length() * Game.charWidth / 2, py + 5, Game.charWidth * this.timer, Game.lineHeight);
                    graphics.drawString(this.text, Game.screenWidth >> 1, py + 5, Graphics.TOP | Graphics.HCENTER);

                    // Draw Options
                    py += Game.lineHeight << 1;
                    px += Game.charWidth;
                    // The option area is 10 character widths minus 5 pixels wide and one line per
                    // option tall, hiding the overflow of long labels while they scroll.
                    graphics.setClip(px, py, Game.charWidth * 10 - 5, Game.lineHeight * this.optionCount);

                    // Options are drawn only once the prompt is fully revealed.
                    if (this.timer == this.text.length()) {
                        for (int j = 0; j < this.optionCount; ++j) {
                            graphics.setColor(0xFFDB8C);
                            if (this.selectedIndex == j) {
                                // Scrolling Text for Selected Option
                                graphics.drawString(this.options[j], 5 + this.scrollX, py + Game.lineHeight * j, 0);
                            } else {
                                // Static Text for Unselected
                                graphics.setColor(0xB99867);
                                graphics.drawString(this.options[j], px, py + Game.lineHeight * j, 0);
                            }
                        }
                    }

                    // Reset Clip
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                    if (!skip) {
                        // While revealing, timer rises by one per call and confirm completes the
                        // prompt at once; the break skips scrolling and input for that call, so a
                        // single confirm press cannot both finish the prompt and pick an option.
                        if (this.timer < this.text.length()) {
                            // Prompt TypeWriter Effect
                            ++this.timer;
                            if (Game.confirmPressed()) {
                                this.timer = (short) this.text.length();
                            }
                            break;
                        }

                        // Horizontal Scrolling for Long Options
                        if (this.options[this.selectedIndex].length() > 10 && Game.tick % 2 == 0) {
                            if (this.scrollLeft) {
                                --this.scrollX;
                                // Leftward scrolling stops once the label's right end passes left
                                // of baseX + 10 character widths; rightward scrolling stops on
                                // reaching baseX, so the label bounces between showing its start
                                // and its end.
                                if (this.scrollX + Game.font.stringWidth(this.options[this.selectedIndex]) < this.baseX + Game.charWidth * 10) {
                                    this.scrollLeft = false;
                                }
                            } else {
                                ++this.scrollX;
                                if (this.scrollX >= this.baseX) {
                                    this.scrollLeft = true;
                                }
                            }
                        }

                        // Input Handling (Up/Down/Select)
                        if (Game.keyPressed(11) || Game.keyPressed(2)) {
                            // Move Selection Up
                            --this.selectedIndex;
                            // Wraps round: with 3 options, moving up from 0 gives -1 and then 2.
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = (byte) (this.optionCount - 1);
                            }
                            // A new selection always restarts its scroll from the rest position,
                            // moving left.
                            this.scrollX = this.baseX;
                            this.scrollLeft = true;
                        } else if (Game.keyPressed(13) || Game.keyPressed(8)) {
                            // Move Selection Down
                            ++this.selectedIndex;
                            // Moving down past the last index returns to 0.
                            if (this.selectedIndex >= this.optionCount) {
                                this.selectedIndex = 0;
                            }
                            this.scrollX = this.baseX;
                            this.scrollLeft = true;
                        } else if (!Game.keyPressed(10) && !Game.keyPressed(4) && !Game.keyPressed(12) && !Game.keyPressed(6) && Game.confirmPressed()) {
                            // Confirm selection
                            this.timer = 0;
                            // Confirm counts only when none of key codes 10, 4, 12 or 6 is down in
                            // the same call; timer was zeroed just before so the next command
                            // using it starts from 0, and the -2 completion code then reads
                            // selectedIndex.
                            this.done = true;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 2: TIMED ACTOR STATE
                // ---------------------------------------------------------
                case 2:
                    // Expected args: [2]/[3] actor lookup, [4] start state or -1/-99, [5] count,
                    // [6] final state, [7] drawMode, [8] drawTicks. This inner catch prints an
                    // exception and breaks normally, so the completion block after the switch
                    // still runs.
                    try {
                        if (this.firstRun) {
                            this.firstRun = false;
                            // An exception during setup is printed and the per-call part below
                            // still runs with whatever was set before it.
                            try {
                                this.target = Game.findActor(this.args[2], this.args[3]);
                                if (this.target != null) {
                                    // Animation counters are zeroed so the loop count below starts
                                    // from the beginning of the animation.
                                    this.target.animTick = 0;
                                    this.target.animFrame = 0;
                                    // -1 leaves the state unchanged, -99 switches to the blink
                                    // mode that toggles inPlay instead of setting a state.
                                    if (this.args[4] != -1 && this.args[4] != -99) {
                                        this.target.setState((byte) this.args[4]);
                                        this.target.queueMoves();
                                    }

                                    if (this.args[4] == -99) {
                                        this.target.inPlay = false;
                                    }

                                    this.target.drawMode = (byte) this.args[7];
                                    this.target.drawTicks = (byte) this.args[8];
                                } else {
                                    // As in mode 3, a missing actor ends the command.
                                    this.done = true;
                                }

                                // duration is read from args[5] even when no actor was found.
                                this.duration = this.args[5];
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!skip && !this.done) {
                            // The count means calls in blink mode and completed animation loops
                            // otherwise, as reported by hasSequenceWrapped. Example: args[5] = 4
                            // in blink mode toggles inPlay four times and ends on the fourth
                            // non-skip call.
                            if (this.duration > 0) {
                                if (this.args[4] == -99) { // Alternating state flag
                                    if (this.target.inPlay) {
                                        this.target.inPlay = false;
                                    } else {
                                        this.target.inPlay = true;
                                    }
                                    --this.duration;
                                } else if (this.target.hasSequenceWrapped()) {
                                    --this.duration;
                                }
                            }

                            // A starting count of 0 ends the command on the first non-skip call.
                            if (this.duration == 0) {
                                // Ending blink mode always leaves inPlay true; the other path
                                // applies args[6] as the final state.
                                if (this.args[4] == -99) {
                                    this.target.inPlay = true;
                                } else {
                                    this.target.setState((byte) this.args[6]); // Revert state
                                    this.target.queueMoves();
                                }
                                this.done = true;
                            }
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 3: ACTOR STATE
                // ---------------------------------------------------------
                case 3:
                    // Instant command: setup only, and done is set on the first call in every
                    // branch, including when the actor is missing.
                    if (this.firstRun) {
                        this.firstRun = false;
                        this.target = Game.findActor(this.args[2], this.args[3]);

                        if (this.target != null) {
                            // -100 sets hasCarry and writes -1 into four cooldown entries: index 0
                            // and those at stateOne, stateTwo and stateTwelve.
                            if (this.args[4] == -100) {
                                // Clear the actor's cooldown slots
                                this.target.hasCarry = true;
                                this.target.cooldowns[BaseActor.stateTwelve] = -1;
                                this.target.cooldowns[0] = -1;
                                this.target.cooldowns[BaseActor.stateOne] = -1;
                                this.target.cooldowns[BaseActor.stateTwo] = -1;
                                this.done = true;

                                this.target.queueMoves();
                            } else {
                                if (this.args[4] == -99) {
                                    // Clear the flag unless the actor is alerted
                                    if (!this.target.partyLeader) {
                                        this.target.inPlay = false;
                                    }
                                } else if (this.args[4] == 99) {
                                    // 99 puts the actor back in play and breaks out early,
                                    // skipping queueMoves; done is already set.
                                    this.done = true;
                                    this.target.inPlay = true;
                                    break;
                                } else {
                                    // Set specific state
                                    this.target.setState((byte) this.args[4]);
                                    // Any other value is taken as a state number and cast to byte.
                                    this.target.queueMoves();
                                }
                            }
                        }
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 4: ACTOR WALK TO POINT
                // ---------------------------------------------------------
                case 4:
                    // Expected args: [2]/[3] actor lookup, [4] 0 for a tile target or 1 for a
                    // pixel target, [5]/[6] the target, [7] 1 to keep the camera on the actor.
                    if (this.firstRun) {
                        this.firstRun = false;
                        int targetX;
                        int targetY;
                        switch (this.args[4]) {
                            case 0:
                                // Tile mode reads args[6] as the column and args[5] as the row of
                                // 24-pixel tiles, adding 12 to reach the tile centre: row 3,
                                // column 5 gives (132, 84). Other args[4] values aim at (0, 0).
                                targetX = this.args[6] * 24 + 12;
                                targetY = this.args[5] * 24 + 12;
                                break;
                            case 1:
                                targetX = this.args[5];
                                targetY = this.args[6];
                                break;
                            default:
                                targetX = 0;
                                targetY = 0;
                                break;
                        }

                        this.target = Game.findActor(this.args[2], this.args[3]);
                        if (this.target != null) {
                            // The path is computed once here and kept in targetPos for every later
                            // call.
                            this.targetPos = this.target.findPath(targetX, targetY);
                            this.target.pathStep = 1;
                            this.target.setState((byte) 1);
                            // State 1 is set first and then replaced by 20 for an actor whose
                            // stage is 1.
                            if (this.target.stage == 1) {
                                this.target.setState((byte) 20);
                            }

                            this.target.queueMoves();
                        }
                    }

                    if (!skip) {
                        // The target point is recomputed each call by the same rules as setup,
                        // instead of being stored, and passed with the stored path to
                        // moveAlongPath.
                        int targetX;
                        int targetY;
                        switch (this.args[4]) {
                            case 0:
                                targetX = this.args[6] * 24 + 12;
                                targetY = this.args[5] * 24 + 12;
                                break;
                            case 1:
                                targetX = this.args[5];
                                targetY = this.args[6];
                                break;
                            default:
                                targetX = 0;
                                targetY = 0;
                                break;
                        }

                        // moveAlongPath returns true on arrival; the actor then goes back to state
                        // 0 and the command ends.
                        boolean arrived = this.target.moveAlongPath(this.targetPos, targetX, targetY);
                        // With args[7] = 1 the camera snaps to the actor on each call, including
                        // the arrival call.
                        if (this.args[7] == 1) {
                            Game.instance.focusX = this.target.pixelX;
                            Game.instance.focusY = this.target.pixelY;
                            Game.instance.snapCamera();
                        }
                        if (arrived) {
                            this.target.setState((byte) 0);
                            this.target.queueMoves();
                            this.done = true;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 5: ACTOR FACING
                // ---------------------------------------------------------
                case 5:
                    if (this.firstRun) {
                        this.firstRun = false;

                        // args[4] = -1 uses args[5] as the direction; otherwise args[4]/args[5]
                        // identify a second actor.
                        this.target = Game.findActor(this.args[2], this.args[3]);
                        if (this.args[4] == -1) {
                            this.target.setDirection((byte) this.args[5]);
                        } else {
                            // Face the other actor
                            BaseActor otherActor = Game.findActor(this.args[4], this.args[5]);
                            // The actor takes the reverse of the other actor's facing, swapping 0
                            // with 2 and 1 with 3; any other value leaves the direction as it was.
                            switch (otherActor.getDirection()) {
                                case 0:
                                    this.target.setDirection((byte) 2);
                                    break;
                                case 1:
                                    this.target.setDirection((byte) 3);
                                    break;
                                case 2:
                                    this.target.setDirection((byte) 0);
                                    break;
                                case 3:
                                    this.target.setDirection((byte) 1);
                                    break;
                            }
                        }

                        // Instant command: always done after the first call.
                        this.target.queueMoves();
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 6: CAMERA PAN
                // ---------------------------------------------------------
                case 6:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // One point is enough here; targetPos holds the pan destination for every
                        // later call.
                        this.targetPos = new int[1][2];

                        switch (this.args[4]) {
                            case 0: // Tile coordinates
                                // Tile mode reads args[3] as the column and args[2] as the row:
                                // row 2, column 4 gives (108, 60).
                                this.targetPos[0][0] = 24 * this.args[3] + 12; // X
                                this.targetPos[0][1] = 24 * this.args[2] + 12; // Y
                                break;
                            case 1: // Pixel coordinates
                                this.targetPos[0][0] = this.args[2];
                                this.targetPos[0][1] = this.args[3];
                                break;
                            case 2: // Actor
                                // A missing actor, like an unknown args[4], leaves the destination
                                // at (0, 0).
                                this.target = Game.findActor(this.args[2], this.args[3]);
                                if (this.target != null) {
                                    this.targetPos[0][0] = this.target.pixelX;
                                    this.targetPos[0][1] = this.target.pixelY;
                                }
                                break;
                            case 3: // Player
                                this.targetPos[0][0] = Game.hero.pixelX;
                                this.targetPos[0][1] = Game.hero.pixelY;
                                break;
                            default:
                                break;
                        }

                        // Snap the camera focus to a map corner when it lies in that corner's region
                        if (DrawUtil.inRect(Game.instance.focusX, Game.instance.focusY, 0, 0, Game.screenWidth >> 1, Game.screenHeight >> 1)) {
                            // Top-left
                            Game.instance.focusX = Game.screenWidth >> 1;
                            // Each corner region is half a screen wide and tall; a focus inside it
                            // moves to the point half a screen from both map edges. With a 240x320
                            // screen, a focus of (50, 60) becomes (120, 160).
                            Game.instance.focusY = Game.screenHeight >> 1;
                        } else if (DrawUtil.inRect(Game.instance.focusX, Game.instance.focusY, GameMap.getInstance().layers[0].colCount * 24 - (Game.screenWidth >> 1), 0, Game.screenWidth >> 1, Game.screenHeight >> 1)) {
                            // Top-right
                            Game.instance.focusX = GameMap.getInstance().layers[0].colCount * 24 - (Game.screenWidth >> 1);
                            // The top-right region starts half a screen left of the map's right
                            // edge at colCount * 24, and a focus there gets x = colCount * 24 -
                            // screenWidth / 2.
                            Game.instance.focusY = Game.screenHeight >> 1;
                        } else if (DrawUtil.inRect(Game.instance.focusX, Game.instance.focusY, GameMap.getInstance().layers[0].colCount * 24 - (Game.screenWidth >> 1), GameMap.getInstance().layers[0].rowCount * 24 - (Game.screenHeight >> 1), Game.screenWidth >> 1, Game.screenHeight >> 1)) {
                            // Bottom-right
                            Game.instance.focusX = GameMap.getInstance().layers[0].colCount * 24 - (Game.screenWidth >> 1);
                            // The bottom-right region uses rowCount * 24 for the bottom edge in
                            // the same way.
                            Game.instance.focusY = GameMap.getInstance().layers[0].rowCount * 24 - (Game.screenHeight >> 1);
                        } else if (DrawUtil.inRect(Game.instance.focusX, Game.instance.focusY, 0, GameMap.getInstance().layers[0].rowCount * 24 - (Game.screenHeight >> 1), Game.screenWidth >> 1, Game.screenHeight >> 1)) {
                            // Bottom-left
                            Game.instance.focusX = Game.screenWidth >> 1;
                            // Only the four corners are checked; a focus near just one edge is
                            // left unchanged before panning.
                            Game.instance.focusY = GameMap.getInstance().layers[0].rowCount * 24 - (Game.screenHeight >> 1);
                        }
                    }

                    // Camera Movement Interpolation
                    if (!skip && Game.instance.panCameraTo(this.targetPos[0][0], this.targetPos[0][1], this.args[5])) {
                        // panCameraTo moves toward the destination at speed args[5] and returns
                        // true on arrival; while skip is set the pan does not move and this case
                        // cannot finish.
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 7: SCREEN SHAKE
                // ---------------------------------------------------------
                case 7:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // targetPos keeps the camera position from before the shake, so the camera
                        // returns there at the end.
                        this.targetPos = new int[1][2];
                        this.targetPos[0][0] = GameMap.cameraX;
                        this.targetPos[0][1] = GameMap.cameraY;
                        // args[4] is the number of shake calls.
                        this.duration = this.args[4];
                    }

                    if (skip) {
                        break;
                    }

                    if (this.duration > 0) {
                        --this.duration;

                        // Apply Jitter
                        int newX = this.targetPos[0][0] + DrawUtil.random() % this.args[2];
                        // Offsets use Java's %, whose result is smaller in magnitude than args[2]
                        // or args[3] and takes the sign of random()'s result.
                        int newY = this.targetPos[0][1] + DrawUtil.random() % this.args[3];
                        GameMap.cameraX = newX;
                        GameMap.cameraY = newY;
                    }

                    // The last decrement and the restore happen in the same call, so args[4] = 3
                    // leaves the camera jittered after two calls and restored on the third;
                    // args[4] = 0 restores and ends at once.
                    if (this.duration == 0) {
                        // Reset Camera
                        GameMap.cameraX = this.targetPos[0][0];
                        GameMap.cameraY = this.targetPos[0][1];
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 8: SCREEN DARKNESS / FADE
                // ---------------------------------------------------------
                case 8:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // args[2] picks the direction (0 clears toward level 0, anything else
                        // darkens toward 10) and args[3] = 0 means the level is set at once.
                        if (this.args[2] == 0) {
                            // Fade In: start dark unless immediate
                            if (this.args[3] != 0) {
                                Game.instance.fadeLevel = 10;
                            } else {
                                Game.instance.fadeLevel = 0;
                            }
                        } else if (this.args[3] == 0) {
                            // Immediate darkness
                            Game.instance.fadeLevel = 10;
                        } else {
                            // Fade Out: start clear
                            Game.instance.fadeLevel = 0;
                        }
                    }

                    if (skip) {
                        break;
                    }

                    // Immediate mode ends on the first non-skip call with the level set during
                    // setup.
                    if (this.args[3] == 0) { // Immediate Set
                        this.done = true;
                        break;
                    }

                    if (this.args[2] == 0) { // Fade In (Remove Darkness)
                        // Steps of 4 go 10, 6, 2, and then -2 is clamped to 0, so a fade takes
                        // three calls.
                        Game.instance.fadeLevel -= 4;
                        if (Game.instance.fadeLevel <= 0) {
                            Game.instance.fadeLevel = 0;
                            this.done = true;
                        }
                        break;
                    }

                    // Fade Out (Add Darkness)
                    Game.instance.fadeLevel += 4;
                    // Likewise 0, 4, 8, and then 12 is clamped to 10.
                    if (Game.instance.fadeLevel >= 10) {
                        Game.instance.fadeLevel = 10;
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 9: SCREEN TRANSITION
                // ---------------------------------------------------------
                case 9:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // The pattern is drawn from randomInt(0, 5); the switches handle only 0
                        // to 5, others draw nothing and, on cover, still count down.
                        this.pattern = (byte) DrawUtil.randomInt(0, 5);
                        // screenCovered is cleared when a transition starts and set only when a
                        // cover finishes.
                        Game.instance.screenCovered = false;
                        // duration is the amount removed from each 16-pixel block: a reveal starts
                        // at 0 with blocks fully black and counts up, while a cover starts at the
                        // pattern's maximum with nothing drawn and counts down.
                        if (this.args[2] == 0) {
                            this.duration = 0;
                        } else {
                            switch (this.pattern) {
                                case 0:
                                    this.duration = 16;
                                    break;
                                case 1:
                                    this.duration = 16;
                                    break;
                                case 2:
                                    // The staggered patterns need one extra step per 16-pixel
                                    // column or row; a 240-pixel width gives 16 + 15 = 31.
                                    this.duration = (short) (16 + Game.screenWidth / 16);
                                    break;
                                case 3:
                                    this.duration = 16;
                                    break;
                                case 4:
                                    this.duration = (short) (16 + Game.screenHeight / 16);
                                    break;
                                case 5:
                                    this.duration = 16;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Draw Transition
                    g = Game.instance.graphics;
                    // Drawing happens on every call, skipped or not, in black with the clip reset
                    // to the whole screen.
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    g.setColor(0);

                    switch (this.pattern) {
                        case 0:
                            for (int row = 0; row < Game.screenHeight / 16; row++) {
                                for (int col = 0; col < Game.screenWidth / 16; col++) {
                                    // Pattern 0 puts a square of side 16 - duration in each 16x16
                                    // cell, centred by the duration / 2 offset; fillRect draws
                                    // nothing for a side of zero or less.
                                    g.fillRect((col << 4) + this.duration / 2, (row << 4) + this.duration / 2, 16 - this.duration,
                                            16 - this.duration);
                                }
                            }
                            break;
                        case 1:
                            for (int row = 0; row < Game.screenHeight / 16; row++) {
                                for (int col = 0; col < Game.screenWidth / 16; col++) {
                                    // Pattern 1 draws the same squares anchored at each cell's
                                    // top-left corner.
                                    g.fillRect(col << 4, row << 4, 16 - this.duration, 16 - this.duration);
                                }
                            }
                            break;
                        case 2:
                            for (int col = 0; col < Game.screenWidth / 16; col++) {
                                // Pattern 2 draws full-height stripes whose width also gains
                                // (columns - col), so left stripes are wider and the wipe moves in
                                // from the left. With 15 columns and duration 16, column 0 is 15
                                // wide and column 14 is 1 wide; stripes wider than 16 overlap
                                // their neighbours.
                                g.fillRect(col << 4, 0, 16 - this.duration + Game.screenWidth / 16 - col, Game.screenHeight);
                            }
                            break;
                        case 3:
                            for (int col = 0; col < Game.screenWidth / 16; col++) {
                                // Pattern 3 draws full-height stripes centred in each 16-pixel
                                // column.
                                g.fillRect((col << 4) + this.duration / 2, 0, 16 - this.duration, Game.screenHeight);
                            }
                            break;
                        case 4:
                            for (int row = 0; row < Game.screenHeight / 16; row++) {
                                // Pattern 4 is the row form of pattern 2, growing down from the
                                // top.
                                g.fillRect(0, row << 4, Game.screenWidth, 16 - this.duration + Game.screenHeight / 16 - row);
                            }
                            break;
                        case 5:
                            for (int row = 0; row < Game.screenHeight / 16; row++) {
                                // Pattern 5 draws full-width bars centred in each 16-pixel row.
                                g.fillRect(0, (row << 4) + this.duration / 2, Game.screenWidth, 16 - this.duration);
                            }
                            break;
                        default:
                            break;
                    }

                    if (!skip) {
                        if (this.args[2] == 0) {
                            // Reveal: shrink the blocks until the screen is clear
                            switch (this.pattern) {
                                case 0:
                                case 1:
                                case 3:
                                case 5:
                                    // The last frame drawn used duration 16, which draws nothing;
                                    // the count then passes 16, is clamped, and the reveal ends.
                                    ++this.duration;
                                    if (this.duration > 16) {
                                        this.duration = 16;
                                        this.done = true;
                                        Game.instance.screenCovered = false;
                                    }
                                    break;
                                case 2:
                                    ++this.duration;
                                    if (this.duration > 16 + Game.screenWidth / 16) {
                                        this.duration = (short) (16 + Game.screenWidth / 16);
                                        this.done = true;
                                        Game.instance.screenCovered = false;
                                    }
                                    break;
                                case 4:
                                    ++this.duration;
                                    if (this.duration > 16 + Game.screenHeight / 16) {
                                        this.duration = (short) (16 + Game.screenHeight / 16);
                                        this.done = true;
                                        Game.instance.screenCovered = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Cover: grow the blocks until the screen is black
                            --this.duration;
                            if (this.duration < 0) {
                                this.duration = 0;
                                this.done = true;
                                Game.instance.screenCovered = true;
                            }
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 10: ACTOR TELEPORT
                // ---------------------------------------------------------
                case 10:
                    if (this.firstRun) {
                        this.firstRun = false;

                        this.target = Game.findActor(this.args[2], this.args[3]);
                        // inPlay is forced on only for actors whose stage is 0, 1 or 2.
                        if (this.target != null && this.target.stage < 3 && this.target.stage >= 0) {
                            this.target.inPlay = true;
                        }

                        if (this.target != null) {
                            // Placement: args[4]/args[5] go to setTile, args[6] is the facing, and
                            // args[7] = 1 snaps the camera to the actor.
                            this.target.setTile(this.args[4], this.args[5]);
                            this.target.setDirection((byte) this.args[6]);
                            this.target.queueMoves();
                            if (this.args[7] == 1) {
                                Game.instance.focusX = this.target.pixelX;
                                Game.instance.focusY = this.target.pixelY;
                                Game.instance.snapCamera();
                            }
                        }

                        // Instant; the command ends even when the actor was not found.
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 11: ENTITY DATA UPDATE
                // ---------------------------------------------------------
                case 11:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // Writes 30 into column 10 of the eventTable row chosen by args[2];
                        // instant.
                        Game.instance.eventTable[this.args[2]][10] = 30;
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 12: MAP EVENT ACTIVATION
                // ---------------------------------------------------------
                case 12:
                    if (this.firstRun) {
                        this.firstRun = false;
                        boolean eventFound = false;
                        // The search runs from the last event down, so among events with the same
                        // stage and spawnCount the highest index wins.
                        for (int i = Game.instance.mapEvents.length - 1; i >= 0; --i) {
                            if (Game.instance.mapEvents[i].stage == this.args[2] && Game.instance.mapEvents[i].spawnCount == this.args[3]) {
                                // The event index is kept in selectedIndex, a byte, so this
                                // expects fewer than 128 events.
                                this.selectedIndex = (byte) i;
                                // onTrigger decides whether the command is already finished; otherwise
                                // it keeps running, updating that event each frame.
                                this.done = Game.instance.mapEvents[i].onTrigger(this.args[4], this.args[5]);
                                eventFound = true;
                                break;
                            }
                        }

                        if (!eventFound) {
                            // With no matching event, setCell is called straight away with
                            // args[2], args[3] and args[5], and the command ends.
                            PathActor.setCell(this.args[2], this.args[3], this.args[5]);
                            this.done = true;
                        }
                    }

                    if (skip || this.done) {
                        break;
                    }

                    // On each non-skip call until done, the stored event's state is read,
                    // updateState is called, and the state is read again.
                    byte previousState = Game.instance.mapEvents[this.selectedIndex].state;
                    Game.instance.mapEvents[this.selectedIndex].updateState();

                    // The command ends the first frame updateState() changes the event's state.
                    if (previousState != Game.instance.mapEvents[this.selectedIndex].state) {
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 13: MAP EVENT COUNTDOWN
                // ---------------------------------------------------------
                case 13:
                    if (this.firstRun) {
                        this.firstRun = false;
                        for (int i = Game.instance.mapEvents.length - 1; i >= 0; --i) {
                            if (Game.instance.mapEvents[i].stage == this.args[2] && Game.instance.mapEvents[i].spawnCount == this.args[3]) {
                                // Sets stepMode to 30 on the last matching event; the command ends
                                // whether or not a match was found.
                                Game.instance.mapEvents[i].stepMode = 30;
                                break;
                            }
                        }
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 14: MAP CHANGE
                // ---------------------------------------------------------
                case 14:
                    // Unlike most setup blocks, this one waits for a non-skip call, so a skipped
                    // call delays the map change.
                    if (this.firstRun && !skip) {
                        this.firstRun = false;
                        Game.currentMap = this.args[2];  // Target Map ID
                        // Hero spawn uses args[4] as the column and args[3] as the row: column 2,
                        // row 5 gives pixel (60, 132).
                        Game.hero.pixelX = this.args[4] * 24 + 12;  // Player X (tile to pixel)
                        Game.hero.pixelY = this.args[3] * 24 + 12;  // Player Y (tile to pixel)
                        Game.hero.resetMovement();
                        Game.hero.setState((byte) 0);
                        Game.hero.setDirection((byte) this.args[5]);  // Direction
                        Game.hero.queueMoves();
                        Game.frameCount = 0;
                        Game.setState((byte) 9);

                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 15: EVENT ITEM ROUTINE
                // ---------------------------------------------------------
                case 15: // Item Routine
                    if (this.firstRun) {
                        this.firstRun = false;
                        // text holds the panel title; options and targetPos row 0 hold up to four
                        // reward names and ids or amounts, with slot 0 for the main reward and
                        // slots 1 to 3 for extras.
                        this.text = "获得物品";
                        this.options = new String[4];
                        this.targetPos = new int[1][4];

                        int index;
                        // Only slots 1 to 3 are cleared here; slot 0 is written by the reward
                        // branches below.
                        for (index = 1; index < 4; ++index) {
                            // Initialize
                            this.options[index] = "";
                            this.targetPos[0][index] = 0;
                        }

                        // args[2] != 0 takes the reward from the map event matched by
                        // args[3]/args[4]; otherwise args[3] picks item (0) or money, args[4] is
                        // the id or amount, and extra item ids come from args[5] to args[7].
                        if (this.args[2] != 0) {  // Item from a map event
                            // Find the map event with the given type and id
                            index = Game.instance.mapEvents.length - 1;

                            while (true) {
                                if (index < 0) {
                                    break;
                                }

                                if (Game.instance.mapEvents[index].stage == this.args[3] && Game.instance.mapEvents[index].spawnCount == this.args[4]) {
                                    // The matched event gets state 1 and its cell is set to 1
                                    // before the reward is granted.
                                    Game.instance.mapEvents[index].state = 1;
                                    PathActor.setCell(this.args[3], this.args[4], 1);
                                    // args[4] selects item or money; args[5] is the item id or
                                    // amount.
                                    if (Game.instance.mapEvents[index].args[4] == 0) {  // Physical Item
                                        this.targetPos[0][0] = Game.instance.mapEvents[index].args[5]; // Item ID
                                        this.options[0] = Inventory.getInstance().getItemInfo(Game.instance.mapEvents[index].args[5])[0];
                                        // Each granted item is added with a quantity of 1.
                                        Inventory.getInstance().addItem((short) this.targetPos[0][0], (short) 1);
                                    } else {  // Money
                                        this.targetPos[0][0] = Game.instance.mapEvents[index].args[5];  // Money Amount
                                        this.options[0] = "金钱";  // Money label
                                        // Money rewards add the amount straight to Inventory.money
                                        // and show a fixed label instead of an item name.
                                        Inventory.money += this.targetPos[0][0];
                                    }

                                    if (Game.instance.mapEvents[index].stage == 5) {  // Type 5 events carry extra items
                                        // Extras come from args[6] and args[7] only, so slot 3
                                        // stays empty here.
                                        for (int i = 1; i < 3; ++i) {
                                            if (Game.instance.mapEvents[index].args[i + 5] > 0) {  // Has item
                                                this.targetPos[0][i] = Game.instance.mapEvents[index].args[i + 5];  // Item ID
                                                this.options[i] = Inventory.getInstance().getItemInfo(Game.instance.mapEvents[index].args[i + 5])[0];
                                                Inventory.getInstance().addItem((short) this.targetPos[0][i], (short) 1);
                                            }
                                        }
                                    }
                                    break;
                                }

                                --index;
                            }
                        } else {
                            if (this.args[3] == 0) { // Normal Item
                                this.targetPos[0][0] = this.args[4];
                                this.options[0] = Inventory.getInstance().getItemInfo(this.args[4])[0];
                                Inventory.getInstance().addItem((short) this.targetPos[0][0], (short) 1);
                            } else { // Give Gold
                                this.targetPos[0][0] = this.args[4];
                                this.options[0] = "金钱";  // Money
                                Inventory.money += this.targetPos[0][0];
                            }

                            index = 1;
                            // Extra items for direct rewards (args[5-7])
                            while (index < 4) {
                                // Only positive ids count: with args[5] = 0, args[6] = 7 and
                                // args[7] = 0, just slot 2 receives item 7.
                                if (this.args[index + 4] > 0) {
                                    this.targetPos[0][index] = this.args[index + 4];
                                    this.options[index] = Inventory.getInstance().getItemInfo(this.args[index + 4])[0];
                                    Inventory.getInstance().addItem((short) this.targetPos[0][index], (short) 1);
                                }
                                ++index;
                            }
                        }
                    }

                    // The panel is drawn on every call; completion waits for the static
                    // transitionSpeed to reach 1 or less, then for 24 counted calls.
                    Game.instance.messagePanel.drawItemPanel(this, Game.instance.graphics);

                    if (transitionSpeed <= 1 && !skip) {
                        if (this.timer < 24) {
                            ++this.timer;
                        }

                        // On finishing, timer returns to 0 and transitionSpeed to 4 so the next
                        // popup or panel starts its own grow-in.
                        if (this.timer == 24) {
                            this.done = true;
                            this.timer = 0;
                            transitionSpeed = 4;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 16: TAVERN EVENT
                // ---------------------------------------------------------
                case 16:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // args[3] is the cost and args[2] the script index used when money is
                        // short; with 50 money and a cost of 30, 20 remains and the rest screen
                        // starts.
                        if (Inventory.money - this.args[3] >= 0) { // enough for Tavern Cost
                            Inventory.money -= this.args[3];  // Tavern Cost
                            // Heal All Party Members
                            for (short i = 0; i < Game.party.length; ++i) {
                                // refreshStats is called on every current party member.
                                Game.party[i].refreshStats();
                            }

                            // The rest screen then lasts 24 non-skip calls.
                            this.timer = 24;
                        } else {
                            this.timer = 0;
                            // With too little money the script jumps to args[2] and the command
                            // ends at once; timer 0 means the rest screen is never drawn.
                            Game.instance.getScript().setIndex(this.args[2]);
                            this.done = true;
                        }
                    }

                    g = Game.instance.graphics;
                    // While timer is positive, the whole display is filled black with a centred
                    // message.
                    if (this.timer > 0) {
                        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        g.setColor(0xFFDB8C);
                        g.drawString("休息中.....", Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }

                    if (!skip && this.timer > 0) {
                        --this.timer;
                        if (this.timer == 0) {
                            // skipGroup runs before done, and the callback in args[0] may
                            // advance the script again.
                            Game.instance.getScript().skipGroup();
                            this.done = true;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 17: CAMERA JUMP
                // ---------------------------------------------------------
                case 17:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // args[2] = 0 takes pixel coordinates args[3]/args[4]; 1 takes tile row
                        // args[3] and column args[4]; other values move nothing but still finish.
                        switch (this.args[2]) {
                            case 0:
                                Game.instance.focusX = this.args[3];
                                Game.instance.focusY = this.args[4];
                                Game.instance.snapCamera();
                                break;
                            case 1:
                                Game.instance.focusX = this.args[4] * 24 + 12;
                                Game.instance.focusY = this.args[3] * 24 + 12;
                                Game.instance.snapCamera();
                                break;
                            default:
                                break;
                        }
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 18: BATTLE SETUP
                // ---------------------------------------------------------
                case 18:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // battleResult is reset to -1 before the battle starts.
                        Game.battleResult = -1;
                        byte enemyCount = 0;
                        Game.partySize = (byte) this.args[2];  // Number of party members

                        // Each value from args[3] on is sorted: 2 or less creates a party member,
                        // 3 to 49 is an enemy id, and anything above 49 is ignored. Example {...,
                        // 0, 5, 7, 60}: one member is created and enemyIds becomes {5, 7}.
                        for (short i = 3; i < this.args.length; ++i) {
                            if (this.args[i] <= 2) {
                                Game.instance.createPartyMember(this.args[i]);
                            }

                            if (this.args[i] >= 3 && this.args[i] <= 49) {
                                ++enemyCount;
                            }
                        }

                        // The first pass only counts, so the enemy array is sized exactly before
                        // the second pass fills it.
                        Game.instance.enemyIds = new byte[enemyCount];
                        byte j = 0;

                        for (short i = 3; i < this.args.length; ++i) {
                            if (this.args[i] >= 3 && this.args[i] <= 49) {
                                Game.instance.enemyIds[j] = (byte) this.args[i];
                                ++j;
                            }
                        }

                        // battleState 1 starts the battle; the command then finishes on the first
                        // non-skip call that finds battleState back at 0.
                        Game.battleState = 1;
                    }

                    if (!skip && Game.battleState == 0) {
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 19: NOTICE POPUP
                // ---------------------------------------------------------
                case 19:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // loadItemText fills options with the lines to show, and keys are cleared
                        // once at the start.
                        MessagePanel.loadItemText(this, this.args[2]);
                        Game.clearKeys();
                    }

                    msgPanel = Game.instance.messagePanel;
                    g = Game.instance.graphics;
                    // The box is one line per option plus one tall, 10 characters wide, and
                    // centred.
                    int h = Game.lineHeight * (this.options.length + 1);
                    int w = Game.charWidth * 10;
                    int bY = Game.screenHeight / 2 - h / 2;
                    int bX = Game.screenWidth / 2 - w / 2;

                    // Grow the popup from the screen center
                    if (transitionSpeed > 1) {
                        // Grow-in: transitionSpeed goes 4 to 3 to 2 to 1 over three calls, and the
                        // size and the distance from the centre are divided by it. With a 240
                        // screen and w = 120, speed 3 gives a 40-wide box at x = 120 - 60 / 3 =
                        // 100, and speed 1 the full box at x = 60. This also runs on skipped
                        // calls.
                        --transitionSpeed;
                        bX = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - bX) / transitionSpeed;
                        bY = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - bY) / transitionSpeed;
                        w /= transitionSpeed;
                        h /= transitionSpeed;
                    }

                    // The frame is widened to (line count + 2) character widths when that is not
                    // smaller than the computed width; x is kept, so the extra width extends to
                    // the right.
                    if ((this.options.length + 2) * Game.charWidth >= w) {
                        MessagePanel.drawFrame(g, bX, bY, (this.options.length + 2) * Game.charWidth, h, false);
                    } else {
                        MessagePanel.drawFrame(g, bX, bY, w, h, false);
                    }

                    // Text appears only after the grow-in ends, centred on the screen and starting
                    // 10 pixels below the box top.
                    if (transitionSpeed <= 1) {
                        g.setColor(0xFFDB8C);

                        for (short i = 0; i < this.options.length; ++i) {
                            g.drawString(this.options[i], Game.screenWidth / 2, bY + 10 + Game.lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (transitionSpeed <= 1 && !skip) {
                        if (this.timer < 24) {
                            ++this.timer;
                        }

                        // The same 24-call hold and reset as the item panel.
                        if (this.timer == 24) {
                            this.done = true;
                            this.timer = 0;
                            transitionSpeed = 4;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 20: ACTOR JOINING / LEAVING PARTY
                // ---------------------------------------------------------
                case 20:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // args[4] = 0 adds the companion chosen by args[2] (1 or 2) and args[4] =
                        // 1 removes it; partySize changes for any args[2], even a value that
                        // matches no companion.
                        if (this.args[4] == 0) {
                            switch (this.args[2]) {
                                case 1:
                                    // A companion not yet created is made by createPartyMember; an
                                    // existing one has its stored object appended to the party
                                    // array.
                                    if (Game.instance.companionOne == null) {
                                        Game.instance.createPartyMember((short) 1);
                                    } else {
                                        Game.party = DrawUtil.append(Game.party, (short) Game.party.length, Game.instance.companionOne);
                                    }

                                    // A companion below the leader's level copies the leader's
                                    // level and exp; one at or above it keeps its own.
                                    if (Game.instance.companionOne.heroLevel < Game.instance.leader.heroLevel) {
                                        Game.instance.companionOne.heroLevel = Game.instance.leader.heroLevel;
                                        Game.instance.companionOne.exp = Game.instance.leader.exp;
                                    }

                                    // Stats and skills are rebuilt after any level change;
                                    // companionOne must be non-null here.
                                    Game.instance.companionOne.refreshStats();
                                    Game.instance.companionOne.initSkills();
                                    break;
                                case 2:
                                    if (Game.instance.companionTwo == null) {
                                        Game.instance.createPartyMember((short) 2);
                                    } else {
                                        Game.party = DrawUtil.append(Game.party, (short) Game.party.length, Game.instance.companionTwo);
                                    }

                                    if (Game.instance.companionTwo.heroLevel < Game.instance.leader.heroLevel) {
                                        Game.instance.companionTwo.heroLevel = Game.instance.leader.heroLevel;
                                        Game.instance.companionTwo.exp = Game.instance.leader.exp;
                                    }

                                    // As for the first companion, stats and skills are rebuilt and
                                    // companionTwo must be non-null.
                                    Game.instance.companionTwo.refreshStats();
                                    Game.instance.companionTwo.initSkills();
                                    break;
                                default:
                                    break;
                            }

                            ++Game.partySize;
                        }

                        if (this.args[4] == 1) {
                            switch (this.args[2]) {
                                case 1:
                                    Game.removePartyMember((short) 1);
                                    break;
                                case 2:
                                    Game.removePartyMember((short) 2);
                                    break;
                                default:
                                    break;
                            }

                            --Game.partySize;
                        }

                        // refreshParty runs once after either change, and the command ends in the
                        // same call.
                        Game.instance.refreshParty();
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 21: FOG CONTROL
                // ---------------------------------------------------------
                case 21:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // 0 enables fog, 1 disables it, and other values leave it as it is.
                        switch (this.args[2]) {
                            case 0:
                                GameMap.fogEnabled = true;
                                break;
                            case 1:
                                GameMap.fogEnabled = false;
                                break;
                            default:
                                break;
                        }

                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 22: PICTURE DISPLAY
                // ---------------------------------------------------------
                case 22:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // The picture is loaded only when none is held; its path is built from
                        // args[2].
                        if (MessagePanel.banner == null) {
                            MessagePanel.banner = ImageLoader.loadImage("/chatu" + this.args[2] + "_1.mpng");
                        }

                        MessagePanel.initItemText(this);
                        Game.showingPicture = true;
                        // counter starts at 0 and gates the confirm key below.
                        this.counter = 0;
                    }

                    MessagePanel.drawPages(this, Game.instance.graphics);

                    if (!skip) {
                        ++this.counter;
                        // counter is a byte; sending it from above 100 back to 20 keeps it below
                        // 127 and above the 15-call lock-out.
                        if (this.counter > 100) {
                            this.counter = 20;
                        }

                        // The first 15 non-skip calls ignore confirm; closing clears the banner,
                        // options and picture flag so the next picture is loaded fresh.
                        if (this.counter > 15 && Game.confirmPressed()) {
                            MessagePanel.banner = null;
                            this.options = null;
                            Game.showingPicture = false;
                            this.done = true;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 23: LOST ITEMS
                // ---------------------------------------------------------
                case 23:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // loadLostItems prepares this action once; the panel and its timing then
                        // follow the item reward mode.
                        MessagePanel.loadLostItems(this);
                    }

                    Game.instance.messagePanel.drawItemPanel(this, Game.instance.graphics);

                    if (transitionSpeed <= 1 && !skip) {
                        if (this.timer < 24) {
                            ++this.timer;
                        }

                        if (this.timer == 24) {
                            this.timer = 0;
                            this.done = true;
                            transitionSpeed = 4;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 24: SKILL ALERT
                // ---------------------------------------------------------
                case 24:
                    if (this.firstRun) {
                        this.firstRun = false;
                        MessagePanel.loadSkillList(this);
                    }

                    Game.instance.messagePanel.drawGainPanel(this, Game.instance.graphics);

                    // Unlike the item panel and popup, the 24-call hold starts at once, and
                    // transitionSpeed is neither read nor reset.
                    if (!skip) {
                        if (this.timer < 24) {
                            ++this.timer;
                        }

                        if (this.timer == 24) {
                            this.done = true;
                            this.timer = 0;
                        }
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 25: HERO VALUE ADJUST
                // ---------------------------------------------------------
                case 25:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // args[2] is a 1-based slot number in Hero.offsetPair: args[2] = 1 adds
                        // args[3] to element 0.
                        Hero.offsetPair[this.args[2] - 1] += this.args[3];
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 26: EVENT TARGET
                // ---------------------------------------------------------
                case 26:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // This case never sets done itself; its setup is a single selectTarget
                        // call with this action.
                        MessagePanel.selectTarget(this);
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 27: NO-OP
                // ---------------------------------------------------------
                case 27:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // Finishes on the first call, so only the completion code in args[0] has
                        // an effect.
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 28: MAP MODE
                // ---------------------------------------------------------
                case 28:
                    if (this.firstRun) {
                        this.firstRun = false;
                        if (this.args[2] == 1) {
                            // args[2] = 1 sets mapId to 0 and args[2] = 0 sets it to 4; other
                            // values leave mapId unchanged.
                            GameMap.mapId = 0;
                        }

                        if (this.args[2] == 0) {
                            GameMap.mapId = 4;
                        }

                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 29: OPEN SHOP
                // ---------------------------------------------------------
                case 29:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // The battle canvas state is reset before the shop stock is chosen.
                        BattleCanvas.getInstance().resetState();
                        // Stock depends on the map and on questProgress[0]: on map 20 the cut is 13,
                        // elsewhere 22.
                        if (Game.currentMap == 20) {
                            if (Game.instance.questProgress[0] <= 13) {
                                GameMenu.currentShopStock = GameMenu.shopStockA;
                            } else {
                                GameMenu.currentShopStock = GameMenu.shopStockB;
                            }
                        } else if (Game.instance.questProgress[0] <= 22) {
                            GameMenu.currentShopStock = GameMenu.shopStockC;
                        } else {
                            GameMenu.currentShopStock = GameMenu.shopStockD;
                        }

                        // Opens the menu on tab 0 in menu state 30 and ends the command in the
                        // same call.
                        Game.menuActive = true;
                        Game.instance.gameMenu.tabIndex = 0;
                        GameMenu.setState((byte) 30);
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 30: DAY AND NIGHT
                // ---------------------------------------------------------
                case 30:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // nightMode is cleared first, so any args[2] other than 0 gives day.
                        GameMap.getInstance().nightMode = 0;
                        if (this.args[2] == 0) {
                            GameMap.getInstance().nightMode = 1;
                        }

                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 31: SWITCH TO ACTIVE PUZZLE MODE
                // ---------------------------------------------------------
                case 31:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // The puzzle view is prepared in this order: resources, finished flag,
                        // mode 0, one update, then a flag clear; after that puzzleSolved is
                        // cleared and puzzleActive set.
                        MainCanvasView.getInstance().loadResources();
                        MainCanvasView.getInstance().finished = false;
                        MainCanvasView.getInstance().setMode((byte) 0);
                        MainCanvasView.getInstance().update();
                        MainCanvasView.getInstance().clearFlags();
                        Game.instance.puzzleSolved = false;
                        Game.instance.puzzleActive = true;
                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 32: ACTIVE PUZZLE CONDITIONS
                // ---------------------------------------------------------
                case 32:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // Branches the script: a solved puzzle sets cell (7, 6) to 1, jumps to
                        // args[2] and releases the puzzle view and its instance; otherwise the
                        // script jumps to args[3].
                        if (Game.instance.puzzleSolved) {
                            PathActor.setCell(7, 6, 1);
                            Game.instance.getScript().setIndex(this.args[2]);
                            MainCanvasView.getInstance().releaseResources();
                            MainCanvasView.instance = null;
                        } else {
                            Game.instance.getScript().setIndex(this.args[3]);
                        }

                        this.done = true;
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 33: SELECT
                // ---------------------------------------------------------
                case 33:
                    if (this.firstRun) {
                        this.firstRun = false;
                        // As in the target mode, setup is one MessagePanel call and this case
                        // never sets done.
                        MessagePanel.applyTarget(this);
                    }
                    break;

                // ---------------------------------------------------------
                // MODE 34: ACTOR MONSTER MOVEMENT
                // ---------------------------------------------------------
                case 34:
                    // *continuous*
                    if (this.firstRun) {
                        // firstRun is never cleared here, so moveMonsters runs on every call, with
                        // the skip flag passed through.
                        MessagePanel.moveMonsters(this, skip);
                    }
                    break;

                default:
                    break;
            }

            // Completion and Callback Block
            if (this.done) {
                // The delay field now acts as the completion code: -5 jumps to args[7], -3 skips
                // the current group, -2 follows a choice and -1 advances; zero, positive and other
                // values add no script step.
                switch (this.delay) {
                    case -5:
                        Game.instance.getScript().setIndex(this.args[7]);
                        break;
                    case -3:
                        Game.instance.getScript().skipGroup();
                        break;
                    case -2:
                        // For choices, args[2] = 1 skips the group; otherwise the jump index
                        // paired with the chosen option is used, so choice 1 reads args[7].
                        // setMode receives the choice in both cases.
                        if (this.args[2] == 1) {
                            Game.instance.getScript().skipGroup();
                        } else {
                            Game.instance.getScript().setIndex(this.args[5 + (this.selectedIndex << 1)]);
                        }

                        Game.instance.getScript().setMode(this.selectedIndex);
                        break;
                    case -1:
                        Game.instance.getScript().advance();
                    default:
                        break;
                }

                // clear runs after the callbacks because they read args; done stays true, so later
                // calls return at the top without touching the nulled fields.
                this.clear();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the per-command arrays and actor; text, timer, selectedIndex, duration and the
     * portrait fields are kept.
     */
    private void clear() {
        this.args = null;
        this.options = null;
        this.target = null;
        this.targetPos = null;
    }
}
