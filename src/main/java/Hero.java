/*
 * Models one party member whose class branch is chosen by stage. update walks pathGrid toward
 * targetX/targetY while moving, runs moveAlongPath while pathing, or turns keys into steps; each
 * step passes through moveBy, which shortens it against other units and, for key steps, lets
 * newMove check walls and start detours. paint draws the battle view at the orbit point from
 * rotate or setPosition, and drawInWorld draws the field view. Stat getters combine growthTable
 * rows, Inventory bonuses and status cooldowns. update and tickHurt count popupTicks down, and
 * tickHurt reads the sequenceWrapped flag left by the last body draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player-controlled party member. The stage field selects the class branch (0, 1 or 2) and indexes
 * every growth-table lookup. Stats are packed into inherited fields: hitPoints is current HP,
 * skillPoints is the pool capped by getMaxSkillPoints, spellPoints is the pool capped by getMaxSpellPoints, and
 * heroLevel is the level.
 */
public final class Hero extends BaseActor {
    public byte state3 = -1;
    /**
     * Countdown for the number pop-up. update and tickHurt each subtract 1 per call while it is
     * above 0. paint and drawInWorld draw only for counts 1 to 10, each count at its own height,
     * so 0 hides the pop-up.
     */
    public short popupTicks = 0;
    /**
     * Number drawn by the pop-up. It is also the amount that heal, loseHp and gainMp add to or
     * take from the pools, so it must hold the right value before those calls.
     */
    public int popupValue = 0;
    /**
     * Frame images and animation table for this hero's branch, chosen by stage in initCharacter.
     * Every draw and frame helper reads animation, so initCharacter must run before any of them.
     */
    private Image[] frames = null;
    private Animation animation = null;
    /**
     * Written only by setFacing and read only by getFacing. The facing argument of initCharacter
     * goes to setDirection instead, so the two can differ.
     */
    public int facing = 0;
    public byte pose = -1;
    public static short[] offsetPair = {0, 0};
    DifficultyRoll inventory = new DifficultyRoll();
    DifficultyRoll equipment = new DifficultyRoll();
    DifficultyRoll belt = new DifficultyRoll();
    public boolean selected = false;
    private int[] pathPoints = new int[4];
    /**
     * Keys of group-0 entries (see slotGroup), with -1 marking an empty cell. Each key also
     * indexes cooldowns. The array starts with 0 in every cell; reset and setState(13) are what
     * set all four cells to -1.
     */
    int[] itemSlots = new int[4];
    /**
     * Keys of group-1 entries, kept like itemSlots. addItemSlot picks the array by
     * slotGroup(BattleCanvas.lastItemKey).
     */
    int[] skillSlots = new int[4];
    /**
     * Key of the icon that paint blinks above the hero, or -1 for none. Only the group-1 branch of
     * addItemSlot sets it.
     */
    private int blinkIconKey = -1;
    /**
     * Frame counter for the icon blink. paint resets it to 0 together with blinkIconKey.
     */
    private byte blinkTicks = 0;
    /**
     * True while a detour path built by newMove is being followed. States 1 and 20 then call
     * moveAlongPath instead of reading keys. moveBy clears it when another unit shortens a step.
     */
    public boolean pathing = false;
    /**
     * Tile column the hero stood in when newMove last hit a wall. moveAlongPath compares it with
     * the first path nodes to choose the axis for each of the first two legs.
     */
    private int snapTileCol = 0;
    /**
     * True while update walks pathGrid toward targetX/targetY, and all state and key handling is
     * skipped meanwhile. It clears on arrival, on an empty path, past the last node, or when
     * moveBy shortens a step.
     */
    public boolean moving = false;
    /**
     * Pixel destination for the moving walk. It replaces the centre of the last path node, so the
     * hero stops on an exact pixel rather than on a tile centre.
     */
    public int targetX = 0;
    public int targetY = 0;
    int pathCell = -1;
    /**
     * Cache written by getWeaponKind. It keeps -1 until a stage from 0 to 2 has been seen.
     */
    private short weaponKind = -1;
    boolean flagged = false;
    /**
     * In paint, makes phase 7 use the plain hero digit sheets even when a critical hit is flagged.
     */
    public boolean locked2 = false;
    /**
     * Together with effectId, records the one effect this hero has attached to its animation, so
     * setEffect can swap it and clearEffect can remove it.
     */
    private boolean effectActive = false;
    private short effectId = -1;
    private Inventory gameData = Inventory.getInstance();
    /**
     * Chance in percent that an enemy attack hits this hero: 100 - getEvasion(), so 1..99.
     */
    public short hitRate = 0;
    /**
     * Experience points, shown by the menu and copied from the leader to a joining companion.
     */
    public int exp = 0;

    /**
     * The class branch must be set before setupTransitions, which picks the animation rows by stage,
     * and before initDefaults, whose hit-box defaults depend on it. refreshStats must follow the level
     * assignment, since max HP and the other pools are computed from heroLevel.
     */
    public final void initCharacter(short stage, int tileX, int tileY, int level, byte facing) {
        this.stage = stage;
        partyLeader = false;
        // All three branches share a 22 by 12 pixel hit box (halfWidth 11, halfHeight 6) and
        // spriteTop 43. They differ in animation, frames, the value handed to Inventory.initSlot
        // for slot 0, and spawnCount, which stage 0 leaves untouched.
        switch (this.stage) {
            case 0:
                halfWidth = 11;
                halfHeight = 6;
                spriteTop = 43;
                // Only stage 0 sets partyLeader. For that stage inPlay becomes true below,
                // which lets paint, drawInWorld and update act at all. The other stages stay
                // inactive until something else sets inPlay, for example reset.
                partyLeader = true;
                animation = Game.warriorAnim;
                frames = Game.warriorFrames;
                Inventory.getInstance().initSlot(this.stage, (short) 0, (short) 4010);
                break;
            case 1:
                halfWidth = 11;
                halfHeight = 6;
                spriteTop = 43;
                animation = Game.mageAnim;
                frames = Game.mageFrames;
                Inventory.getInstance().initSlot(this.stage, (short) 0, (short) 4020);
                spawnCount = 1;
                break;
            case 2:
                halfWidth = 11;
                halfHeight = 6;
                spriteTop = 43;
                animation = Game.archerAnim;
                frames = Game.archerFrames;
                Inventory.getInstance().initSlot(this.stage, (short) 0, (short) 4040);
                spawnCount = 2;
                break;
        }
        // The level is stored in heroLevel. All growth-table formulas multiply by it.
        heroLevel = (short) level;
        inPlay = false;
        if (partyLeader) {
            inPlay = true;
        }
        // Row 0 of the speed table is used until something changes speedLevel.
        speedLevel = 0;
        setupTransitions();
        initDefaults();
        // Row 0 of spellList gets each branch's starting spell definition: 5, 0 or 10. tryPromote
        // treats indices below 5, from 5 to 9, and from 10 up as three families, so each branch
        // starts at the head of one family, with a use count of 0.
        switch (this.stage) {
            case 0:
                spellList[0][0] = 5;
                break;
            case 1:
                spellList[0][0] = 0;
                break;
            case 2:
                spellList[0][0] = 10;
                break;
        }
        spellList[0][1] = 0;
        // refreshStats does nothing while BattleCanvas.isFrozen() is true, which leaves HP and the
        // pools at whatever they held.
        refreshStats();
        // Placement, state, direction and the move queue come last. setState(0) also re-queues the
        // animation when Game.frameCount > 0.
        setTile(tileX, tileY);
        setState((byte) 0);
        setDirection(facing);
        queueMoves();
    }

    /**
     * Adds BattleCanvas.lastItemKey to the first empty cell of the array its group selects.
     * Nothing is added when the array is full, when the key is -1, or when the key sits before the
     * first empty cell. The scan stops at that empty cell, so a copy placed after it is not seen:
     * with {-1, 5, -1, -1}, key 5 goes into cell 0.
     */
    public final void addItemSlot() {
        if (slotGroup(BattleCanvas.lastItemKey) == 0) {
            // A group whose four slots are all filled has no free slot.
            if (itemSlots[0] != -1 && itemSlots[1] != -1 && itemSlots[2] != -1 && itemSlots[3] != -1) {
                return;
            }
            for (int slot = 0; slot < itemSlots.length; ++slot) {
                if (BattleCanvas.lastItemKey == itemSlots[slot]) {
                    return;
                }
                if (itemSlots[slot] == -1 && BattleCanvas.lastItemKey != -1) {
                    itemSlots[slot] = BattleCanvas.lastItemKey;
                    return;
                }
            }
        } else {
            if (skillSlots[0] != -1 && skillSlots[1] != -1 && skillSlots[2] != -1 && skillSlots[3] != -1) {
                return;
            }
            for (int slot = 0; slot < skillSlots.length; ++slot) {
                // blinkIconKey is set before the duplicate test, so re-adding a key that is
                // already in skillSlots still makes paint blink its icon.
                blinkIconKey = BattleCanvas.lastItemKey;
                if (BattleCanvas.lastItemKey == skillSlots[slot]) {
                    return;
                }
                if (skillSlots[slot] == -1 && BattleCanvas.lastItemKey != -1) {
                    skillSlots[slot] = BattleCanvas.lastItemKey;
                    return;
                }
            }
        }
    }

    /**
     * Clears every cell holding itemKey in the array its group selects, so all copies are removed.
     * A key that is not present leaves both arrays unchanged.
     */
    public final void removeItemSlot(int itemKey) {
        int group;
        if ((group = slotGroup(itemKey)) != -1 && group == 0) {
            for (int slot = 0; slot < itemSlots.length; ++slot) {
                if (itemSlots[slot] == itemKey) {
                    itemSlots[slot] = -1;
                }
            }
        } else {
            for (int slot = 0; slot < skillSlots.length; ++slot) {
                if (skillSlots[slot] == itemKey) {
                    skillSlots[slot] = -1;
                }
            }
        }
    }

    /**
     * Maps a slot key to its cell in the 17-cell BattleCanvas.statusIcons strip, giving 0 to 16.
     * Several keys share a cell (0, 16 and 25 all use 4). Any key not listed, such as 12, falls to
     * cell 0 together with 20 and 27.
     */
    private static int slotIconIndex(int skill) {
        int iconIndex = 0;
        switch (skill) {
        case 0:
        case 16:
        case 25:
            iconIndex = 4;
            break;
        case 1:
        case 17:
            iconIndex = 5;
            break;
        case 2:
        case 18:
            iconIndex = 6;
            break;
        case 3:
        case 19:
            iconIndex = 7;
            break;
        case 4:
            iconIndex = 8;
            break;
        case 5:
            iconIndex = 9;
            break;
        case 6:
            iconIndex = 10;
            break;
        case 7:
            iconIndex = 11;
            break;
        case 8:
            iconIndex = 12;
            break;
        case 9:
            iconIndex = 13;
            break;
        case 10:
            iconIndex = 14;
            break;
        case 11:
            iconIndex = 15;
            break;
        case 14:
            iconIndex = 16;
            break;
        case 20:
        case 27:
            iconIndex = 0;
            break;
        case 21:
            iconIndex = 1;
            break;
        case 22:
            iconIndex = 2;
            break;
        case 23:
            iconIndex = 3;
            break;
        case 28:
            iconIndex = 2;
            break;
        }
        return iconIndex;
    }

    /**
     * Keys 4 to 8 form group 1 (skillSlots). Every other key, listed or not, is group 0
     * (itemSlots). For example, key 20 has an icon in slotIconIndex but goes to itemSlots.
     */
    private static int slotGroup(int itemKey) {
        int group = 0;
        switch (itemKey) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            group = 0;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            group = 1;
        }
        return group;
    }

    /**
     * Draws the itemSlots icons in a row and empties any cell whose cooldown has reached 0, so
     * drawing is also what removes expired entries. The row starts at x 2, 80 or 160 by menuMode.
     * Mode 0 uses 80 only when the party has two or more members, and any other mode keeps 2.
     */
    public final void drawItemSlots(Graphics graphics, int menuMode) {
        int startX = 2;
        switch (menuMode) {
        case 0:
            startX = Game.party.length < 2 ? 2 : 80;
            break;
        case 1:
            startX = 2;
            break;
        case 2:
            startX = 160;
            break;
        }
        // The strip holds 17 equal cells, matching the 0..16 range of slotIconIndex. Slot n is
        // drawn n cell widths right of startX: for a 170-pixel strip each cell is 10 pixels wide,
        // so slot 2 starts 20 pixels right.
        int cellWidth = BattleCanvas.statusIcons.getWidth() / 17;
        int cellHeight = BattleCanvas.statusIcons.getHeight();
        for (int slot = 0; slot < itemSlots.length; ++slot) {
            // Icons are hidden while the hero's HP (hitPoints) is 0, but the slots are kept.
            if (itemSlots[slot] != -1 && hitPoints > 0 && cooldowns[itemSlots[slot]] != 0) {
                DrawUtil.drawRegion(slotIconIndex(itemSlots[slot]) * cellWidth, 0, cellWidth, cellHeight, startX + slot * cellWidth, '\u00f6', graphics, BattleCanvas.statusIcons, 0, 0);
            }
            // This runs whatever the HP, so a fallen hero's expired cells are still emptied.
            if (itemSlots[slot] != -1 && cooldowns[itemSlots[slot]] == 0) {
                itemSlots[slot] = -1;
            }
        }
    }

    /**
     * Same layout and pruning as drawItemSlots, applied to skillSlots and drawn on a different
     * fixed row.
     */
    public final void drawSkillSlots(Graphics graphics, int menuMode) {
        int startX = 2;
        switch (menuMode) {
        case 0:
            startX = Game.party.length < 2 ? 2 : 80;
            break;
        case 1:
            startX = 2;
            break;
        case 2:
            startX = 160;
            break;
        }
        int cellWidth = BattleCanvas.statusIcons.getWidth() / 17;
        int cellHeight = BattleCanvas.statusIcons.getHeight();
        for (int slot = 0; slot < skillSlots.length; ++slot) {
            if (skillSlots[slot] != -1 && hitPoints > 0 && cooldowns[skillSlots[slot]] != 0) {
                DrawUtil.drawRegion(slotIconIndex(skillSlots[slot]) * cellWidth, 0, cellWidth, cellHeight, startX + slot * cellWidth, '\u0133', graphics, BattleCanvas.statusIcons, 0, 0);
            }
            if (skillSlots[slot] != -1 && cooldowns[skillSlots[slot]] == 0) {
                skillSlots[slot] = -1;
            }
        }
    }

    /**
     * Draws the hero in the battle view. Inactive heroes (inPlay false) draw nothing.
     * frameCounter and slotIndex act as the on-screen x and y here; rotate and setPosition set
     * them.
     */
    public final void paint(Graphics graphics) {
        if (!inPlay) {
            return;
        }
        // The shadow is centred on the orbit position and drawn first, so the ring and body
        // overlap it.
        graphics.drawImage(BattleCanvas.shadowImage, frameCounter, slotIndex, Graphics.VCENTER | Graphics.HCENTER);
        if (visible) {
            // The ring cycles a strip of three 39 by 19 cells with Game.tick: tick 7 gives 7 % 3 =
            // 1, so the source x is 39. It is shifted 20 left and 7 up to sit around the feet.
            DrawUtil.drawRegion(graphics, BattleCanvas.heroRing, 39 * (Game.tick % 3), 0, 39, 19, frameCounter - 20, slotIndex - 7, 0);
        }
        if (locked) {
            // The marker sits above spriteTop and rises 0 to 3 pixels with Game.tick % 4, then
            // drops back.
            graphics.drawImage(Game.markerImage, frameCounter - Game.markerImage.getWidth() / 2, slotIndex - spriteTop - Game.markerImage.getHeight() - Game.tick % 4, 0);
        }
        this.mirrored = false;
        this.hasAlarm = false;
        // Direction 1 is the only direction drawn mirrored. hasAlarm is cleared on every draw.
        if (this.direction == 1) {
            this.mirrored = true;
        }
        Animation.draw(graphics, this.frames, this.animation, this.currentFrame(), this.frameCounter, this.slotIndex, this.mirrored, false);
        // sequenceWrapped becomes true on the tick the current animation row wraps back to frame 0.
        // tickHurt uses this to end state 7.
        this.sequenceWrapped = this.advanceFrame();
        BattleCanvas.getInstance();
        // No pop-up is drawn in phases 0 and 1, whatever popupTicks holds.
        if (BattleCanvas.getPhase() != 0) {
            BattleCanvas.getInstance();
            if (BattleCanvas.getPhase() != 1) {
                int digitCount = GameMenu.digitCount(this.popupValue);
                Image largeDigitImage;
                Image smallDigitImage;
                int digitH;
                // Pick the number sheets for the current battle phase
                pickSheets: {
                    // Order of choice: a critical, unguarded hit in phase 7 uses the crit sheets,
                    // digitH 60 and one extra digit of width. A guarded hit or locked2 in phase 7
                    // uses the hero sheets, and so does phase 15. Phases 42, 43 and 62 without
                    // boostActive use the heal sheets. Phase 44 or boostActive uses the glow
                    // sheets. Otherwise phase 7 uses the hit sheets and any other phase the hero
                    // sheets.
                    if (BaseActor.criticalHit && !BaseActor.guardedHit && !this.locked2) {
                        BattleCanvas.getInstance();
                        if (BattleCanvas.getPhase() == 7) {
                            largeDigitImage = BattleCanvas.critDigitFont;
                            smallDigitImage = BattleCanvas.critDigitFontBold;
                            // digitCount sets the x of the trailing glyph, so one more digit moves
                            // that glyph 6 pixels further left.
                            digitCount = GameMenu.digitCount(this.popupValue) + 1;
                            digitH = 60;
                            break pickSheets;
                        }
                    }
                    if (BaseActor.guardedHit || this.locked2) {
                        BattleCanvas.getInstance();
                        if (BattleCanvas.getPhase() == 7) {
                            largeDigitImage = BattleCanvas.heroDigitFont;
                            smallDigitImage = BattleCanvas.heroDigitFontBold;
                            digitH = 50;
                            break pickSheets;
                        }
                    }
                    BattleCanvas.getInstance();
                    if (BattleCanvas.getPhase() != 15) {
                        BattleCanvas.getInstance();
                        haloCheck: {
                            if (BattleCanvas.getPhase() != 62) {
                                BattleCanvas.getInstance();
                                if (BattleCanvas.getPhase() != 43) {
                                    BattleCanvas.getInstance();
                                    if (BattleCanvas.getPhase() != 42) {
                                        break haloCheck;
                                    }
                                }
                            }
                            if (!BattleCanvas.boostActive) {
                                largeDigitImage = BattleCanvas.healDigitFont;
                                smallDigitImage = BattleCanvas.healDigitFontBold;
                                digitH = 56;
                                break pickSheets;
                            }
                        }
                        BattleCanvas.getInstance();
                        if (BattleCanvas.getPhase() != 44 && !BattleCanvas.boostActive) {
                            BattleCanvas.getInstance();
                            if (BattleCanvas.getPhase() == 7) {
                                largeDigitImage = BattleCanvas.hitDigitFont;
                                smallDigitImage = BattleCanvas.hitDigitFontBold;
                                digitH = 56;
                            } else {
                                largeDigitImage = BattleCanvas.heroDigitFont;
                                smallDigitImage = BattleCanvas.heroDigitFontBold;
                                digitH = 50;
                            }
                        } else {
                            largeDigitImage = BattleCanvas.glowDigitFont;
                            smallDigitImage = BattleCanvas.glowDigitFontBold;
                            digitH = 56;
                        }
                    } else {
                        largeDigitImage = BattleCanvas.heroDigitFont;
                        smallDigitImage = BattleCanvas.heroDigitFontBold;
                        digitH = 50;
                    }
                }
                // popupTicks counts down once per update. The pop-up drifts upward as the count
                // falls: a count of 10 draws 2 pixels above the base line, and counts 1 and 2 draw
                // 20 pixels above it. Counts 7 to 10 use the larger digit sheet.
                if (this.popupTicks > 0) {
                    // Each sheet has 11 equal cells. After drawCentered draws the number, cell 10
                    // is drawn digitCount * 6 pixels left of centre, at digitH plus the same lift
                    // above slotIndex. With 3 digits, the hero sheet and count 5, that cell lands
                    // 18 pixels left and 68 up.
                    switch (this.popupTicks) {
                        case 1: 
                        case 2: {
                            BaseActor.drawCentered(graphics, smallDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 20);
                            BattleCanvas.drawRegion(graphics, smallDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 20, smallDigitImage.getWidth() / 11 * 10, 0, smallDigitImage.getWidth() / 11, smallDigitImage.getHeight());
                            break;
                        }
                        case 3: 
                        case 4: {
                            BaseActor.drawCentered(graphics, smallDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 19);
                            BattleCanvas.drawRegion(graphics, smallDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 19, smallDigitImage.getWidth() / 11 * 10, 0, smallDigitImage.getWidth() / 11, smallDigitImage.getHeight());
                            break;
                        }
                        case 5: 
                        case 6: {
                            BaseActor.drawCentered(graphics, smallDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 18);
                            BattleCanvas.drawRegion(graphics, smallDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 18, smallDigitImage.getWidth() / 11 * 10, 0, smallDigitImage.getWidth() / 11, smallDigitImage.getHeight());
                            break;
                        }
                        case 7: {
                            BaseActor.drawCentered(graphics, largeDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 16);
                            BattleCanvas.drawRegion(graphics, largeDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 16, largeDigitImage.getWidth() / 11 * 10, 0, largeDigitImage.getWidth() / 11, largeDigitImage.getHeight());
                            break;
                        }
                        case 8: {
                            BaseActor.drawCentered(graphics, largeDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 8);
                            BattleCanvas.drawRegion(graphics, largeDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 8, largeDigitImage.getWidth() / 11 * 10, 0, largeDigitImage.getWidth() / 11, largeDigitImage.getHeight());
                            break;
                        }
                        case 9: {
                            BaseActor.drawCentered(graphics, largeDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 4);
                            BattleCanvas.drawRegion(graphics, largeDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 4, largeDigitImage.getWidth() / 11 * 10, 0, largeDigitImage.getWidth() / 11, largeDigitImage.getHeight());
                            break;
                        }
                        case 10: {
                            BaseActor.drawCentered(graphics, largeDigitImage, this.popupValue, this.frameCounter, this.slotIndex - 40 - 2);
                            BattleCanvas.drawRegion(graphics, largeDigitImage, this.frameCounter - digitCount * 6, this.slotIndex - digitH - 2, largeDigitImage.getWidth() / 11 * 10, 0, largeDigitImage.getWidth() / 11, largeDigitImage.getHeight());
                        }
                    }
                }
            }
        }
        // While HP is above 0, the icon is drawn 60 pixels above slotIndex when blinkTicks is 0 to
        // 2 or 7 to 11, and hidden from 3 to 6. The call that sees 11 still draws, then falls
        // through to clear the key, so a blink spans twelve paints. At 0 HP the key is cleared at
        // once without drawing.
        int cellWidth = BattleCanvas.statusIcons.getWidth() / 17;
        int cellHeight = BattleCanvas.statusIcons.getHeight();
        if (this.blinkIconKey != -1) {
            if (this.hitPoints > 0) {
                if (this.blinkTicks < 3 || this.blinkTicks > 6) {
                    DrawUtil.drawRegion(slotIconIndex(this.blinkIconKey) * cellWidth, 0, cellWidth, cellHeight, this.frameCounter - 8, this.slotIndex - 60, graphics, BattleCanvas.statusIcons, 0, 0);
                }
                if (this.blinkTicks++ <= 10) {
                    return;
                }
            }
            this.blinkIconKey = -1;
            this.blinkTicks = 0;
        }
    }

    /**
     * Draws the hero on the field map, offset by the camera. The number pop-up here uses popupTicks
     * the same way as paint, but with fixed sheets and 5 pixels per digit.
     */
    public final void drawInWorld(Graphics graphics) {
        if (!inPlay) {
            return;
        }
        // The test is >= 0, but only counts 1 to 10 have a case, so 0 draws nothing. Counts 1 to 6
        // use the bold hero sheet and 7 to 10 the regular one. The trailing glyph always comes
        // from the regular sheet, digitCount * 5 pixels left of x, at y - 52 minus the lift.
        if (popupTicks >= 0) {
            int digitCount = GameMenu.digitCount(popupValue);
            // Field coordinates become screen coordinates by subtracting the camera, as in
            // drawBodyLayer.
            int x = pixelX - GameMap.cameraX;
            int y = pixelY - GameMap.cameraY;
            switch (popupTicks) {
                case 1: 
                case 2: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFontBold, popupValue, x, y - 40 - 30);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 30, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 3: 
                case 4: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFontBold, popupValue, x, y - 40 - 29);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 29, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 5: 
                case 6: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFontBold, popupValue, x, y - 40 - 28);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 28, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 7: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFont, popupValue, x, y - 40 - 26);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 26, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 8: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFont, popupValue, x, y - 40 - 16);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 16, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 9: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFont, popupValue, x, y - 40 - 8);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 8, graphics, BattleCanvas.heroDigitFont, 0, 0);
                    break;
                }
                case 10: {
                    BaseActor.drawCentered(graphics, BattleCanvas.heroDigitFont, popupValue, x, y - 40 - 4);
                    DrawUtil.drawRegion(BattleCanvas.heroDigitFont.getWidth() * 10 / 11, 0, BattleCanvas.heroDigitFont.getWidth() / 11, BattleCanvas.heroDigitFont.getHeight(), x - digitCount * 5, y - 52 - 4, graphics, BattleCanvas.heroDigitFont, 0, 0);
                }
            }
        }
        // Every listed state draws the same body layer. States not listed draw only paintFrame.
        switch (this.getState()) {
            case 0: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 1: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 3: 
            case 8: 
            case 30: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 16: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 17: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 18: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 20: {
                this.drawBodyLayer(graphics);
                break;
            }
            case 27: {
                this.drawBodyLayer(graphics);
            }
        }
        this.paintFrame(graphics);
    }

    /**
     * Draws the shadow, then the body, at the hero's camera-relative field position. drawBody
     * advances the body animation, so each call also moves it on by one tick.
     */
    private void drawBodyLayer(Graphics graphics) {
        int x = pixelX - GameMap.cameraX;
        int y = pixelY - GameMap.cameraY;
        graphics.drawImage(BattleCanvas.shadowImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
        drawBody(graphics, x, y);
    }

    /**
     * Plays row 0 at the fixed screen point (220, 95), ignoring row, x, y and flipped; mirroring
     * is whatever the last body draw left in mirrored. It keeps its own counters, animFrame and
     * animTick, so the body animation is not disturbed. A frame stays until animTick exceeds its
     * duration, so duration 2 shows for three calls. Nothing is drawn or advanced while the battle
     * canvas is inactive.
     */
    public final void drawIdleAnimation(Graphics graphics, int row, int x, int y, boolean flipped) {
        if (BattleCanvas.isInactive()) {
            return;
        }
        try {
            // animFrame is clamped before use, so a stale index past the end of row 0 restarts at
            // frame 0 instead of indexing out of range.
            if (animFrame >= this.animation.sequences[0].length) {
                animFrame = 0;
            }
            Animation.draw(graphics, this.frames, this.animation, this.animation.sequences[0][this.animFrame], 220, 95, this.mirrored, false);
            ++animTick;
            if (animTick > this.animation.durations[0][this.animFrame]) {
                ++animFrame;
                animTick = 0;
                if (animFrame >= this.animation.sequences[0].length) {
                    animFrame = 0;
                }
            }
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    /**
     * Plays the given row at (x, y) with the counters loopCount and cooldown, which are separate
     * from the body and idle counters; flipped is ignored in favour of mirrored. Switching rows
     * keeps loopCount, which is reset to 0 only when it is past the new row's end. Runtime
     * exceptions from drawing are printed, and the call then returns.
     */
    public final void drawAnimation(Graphics graphics, int row, int x, int y, boolean flipped) {
        try {
            if (loopCount >= animation.sequences[row].length) {
                loopCount = 0;
            }
            Animation.draw(graphics, this.frames, this.animation, this.animation.sequences[row][this.loopCount], x, y, this.mirrored, false);
            ++this.cooldown;
            if (this.cooldown > this.animation.durations[row][this.loopCount]) {
                ++this.loopCount;
                this.cooldown = 0;
                if (this.loopCount >= this.animation.sequences[row].length) {
                    this.loopCount = 0;
                }
            }
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    /**
     * Direction 1 is mirrored except in state 4, which is always drawn unmirrored. sequenceWrapped
     * receives the return of advanceFrame on each call, so it is true only on the call where the
     * row wraps; tickHurt reads it afterwards.
     */
    public final void drawBody(Graphics graphics, int x, int y) {
        this.mirrored = false;
        this.hasAlarm = false;
        if (this.direction == 1) {
            this.mirrored = true;
        }
        if (this.state == 4) {
            this.mirrored = false;
        }
        Animation.draw(graphics, this.frames, this.animation, this.currentFrame(), x, y, this.mirrored, false);
        this.sequenceWrapped = this.advanceFrame();
    }

    /**
     * Index of the frame for the current row (sequenceIndex) and frame (sequenceFrame). It returns
     * frame 0 while the battle canvas is inactive.
     */
    private int currentFrame() {
        if (BattleCanvas.isInactive()) {
            return 0;
        }
        return this.animation.sequences[this.sequenceIndex][this.sequenceFrame];
    }

    /**
     * Moves the body animation on by one tick. A frame is held until frameTicks exceeds its
     * duration; the next frame then starts at tick 0. It returns true only when the row wraps to
     * frame 0. For a three-frame row with durations of 1, each frame shows for two calls and the
     * sixth call returns true.
     */
    private boolean advanceFrame() {
        ++this.frameTicks;
        if (this.frameTicks > this.animation.durations[this.sequenceIndex][this.sequenceFrame]) {
            ++this.sequenceFrame;
            this.frameTicks = 0;
            if (this.sequenceFrame >= this.animation.sequences[this.sequenceIndex].length) {
                this.sequenceFrame = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Number of frames in the given animation row.
     */
    public final int frameCount(int row) {
        return this.animation.sequences[row].length;
    }

    /**
     * Per-tick field logic. It returns early when the hero is not in play; otherwise it counts
     * popupTicks down, then either walks the moving path or, when not moving, runs the key
     * handling for states 0, 1 and 20. Other states do nothing here.
     */
    public final void update() {
        if (!inPlay) {
            return;
        }
        if (popupTicks > 0) {
            --popupTicks;
        }
        if (moving) {
            // Reaching the exact target ends the walk before any step is taken.
            if (pixelX == targetX && pixelY == targetY) {
                moving = false;
                return;
            }
            if (this.pathGrid.length == 0) {
                this.pathStart = 0;
                moving = false;
                return;
            }
            // Node 0 is skipped whenever the path has more than one node, so the walk heads for
            // node 1 first.
            if (this.pathStart == 0 && this.pathGrid.length > 1) {
                this.pathStart = 1;
            }
            // Path nodes are tile coordinates on a 24-pixel grid, and the target is the tile
            // centre: tile (3, 5) gives pixel (84, 132).
            int targetPixelX = this.pathGrid[this.pathStart][0] * 24 + 12;
            int targetPixelY = this.pathGrid[this.pathStart][1] * 24 + 12;
            // On the last node, the exact targetX/targetY replaces the tile centre.
            if (this.pathStart == this.pathGrid.length - 1) {
                targetPixelX = targetX;
                targetPixelY = targetY;
            }
            // The step is the remaining distance capped at column 0 of the speed row, so the final
            // step lands on the target instead of overshooting it.
            int stepLength = MathUtil.sqrt((targetPixelX - pixelX) * (targetPixelX - pixelX) + (targetPixelY - pixelY) * (targetPixelY - pixelY));
            if (stepLength > speedTable[this.speedLevel][0]) {
                stepLength = BaseActor.speedTable[this.speedLevel][0];
            }
            int angle = MathUtil.atan2(targetPixelY - pixelY, targetPixelX - pixelX);
            // 25736 / 360 turns degrees into the fixed-point angle used by MathUtil.sin and
            // MathUtil.cos (25736 is about 2π × 4096). Dividing by 4096 removes the sine scale.
            // For example, 90 degrees becomes 6434, and a 3-pixel step gives moveY = -3.
            int moveX = stepLength * MathUtil.cos(25736 * angle / 360) / 4096;
            // Screen y grows downward, so the sine term is negated.
            int moveY = -(stepLength * MathUtil.sin(25736 * angle / 360) / 4096);
            // steer may turn the hero toward the step. The move queue is rebuilt only when the
            // direction actually changed.
            byte prevDirection = direction;
            this.steer(moveX, moveY);
            if (prevDirection != direction) {
                queueMoves();
            }
            this.moveBy((short)moveX, (short)moveY);
            // Integer rounding of sin and cos can leave the hero a pixel off. Within 1 pixel on
            // both axes, the hero is snapped to the node and the next node becomes the target;
            // passing the last node ends the walk.
            if (Math.abs(pixelX - targetPixelX) <= 1 && Math.abs(pixelY - targetPixelY) <= 1) {
                pixelX = targetPixelX;
                pixelY = targetPixelY;
                ++this.pathStart;
                if (this.pathStart >= this.pathGrid.length) {
                    this.pathStart = 0;
                    moving = false;
                }
            }
            this.syncTile();
            return;
        }
        switch (getState()) {
            case 0: {
                // Key pairs map to directions 0 (up), 2 (down), 3 (left) and 1 (right), tested in
                // that order, so when several are held the earlier one wins. A key for another
                // direction only turns the hero. A key for the direction already faced switches to
                // state 20 and takes one step.
                if (Game.isKeyDown(11) || Game.isKeyDown(2)) {
                    if (this.getDirection() != 0) {
                        this.setDirection((byte) 0);
                        this.queueMoves();
                        break;
                    }
                    this.setState((byte) 20);
                    this.queueMoves();
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(13) || Game.isKeyDown(8)) {
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.queueMoves();
                        break;
                    }
                    this.setState((byte) 20);
                    this.queueMoves();
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(10) || Game.isKeyDown(4)) {
                    if (this.getDirection() != 3) {
                        this.setDirection((byte) 3);
                        this.queueMoves();
                        break;
                    }
                    this.setState((byte) 20);
                    this.queueMoves();
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(12) || Game.isKeyDown(6)) {
                    if (this.getDirection() != 1) {
                        this.setDirection((byte) 1);
                        this.queueMoves();
                        break;
                    }
                    this.setState((byte) 20);
                    this.queueMoves();
                    this.stepForward();
                    break;
                }
                // With no key pressed in state 0, a confirm press flags the game for redraw
                // (Game.instance.examineRequested).
                if (!Game.confirmPressed()) break;
                Game.instance.examineRequested = true;
                break;
            }
            case 1: {
                // A detour path set by newMove takes priority over keys until moveAlongPath
                // finishes it.
                if (pathing) {
                    this.moveAlongPath();
                    break;
                }
                if (Game.isKeyDown(11) || Game.isKeyDown(2)) {
                    if (this.getDirection() != 0) {
                        this.setDirection((byte) 0);
                        this.queueMoves();
                        break;
                    }
                    // In state 1 a step keeps the state at 1; with no key held, the hero drops
                    // back to state 0.
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(13) || Game.isKeyDown(8)) {
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(10) || Game.isKeyDown(4)) {
                    if (this.getDirection() != 3) {
                        this.setDirection((byte) 3);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(12) || Game.isKeyDown(6)) {
                    if (this.getDirection() != 1) {
                        this.setDirection((byte) 1);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                this.setState((byte) 0);
                this.queueMoves();
                break;
            }
            // State 20 is the walking state entered from state 0. It steps while the facing key is
            // held and returns to state 0 on release.
            case 20: {
                if (pathing) {
                    this.moveAlongPath();
                    break;
                }
                if (Game.isKeyDown(11) || Game.isKeyDown(2)) {
                    if (this.getDirection() != 0) {
                        this.setDirection((byte) 0);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(13) || Game.isKeyDown(8)) {
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(10) || Game.isKeyDown(4)) {
                    if (this.getDirection() != 3) {
                        this.setDirection((byte) 3);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (Game.isKeyDown(12) || Game.isKeyDown(6)) {
                    if (this.getDirection() != 1) {
                        this.setDirection((byte) 1);
                        this.queueMoves();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                this.setState((byte) 0);
                this.queueMoves();
            }
        }
    }

    /**
     * Follows the detour in pathGrid one capped step per call, like the moving walk in update, but
     * with no exact final target and no skipping of node 0. On the first two legs one axis is held
     * at the current pixel, so the hero slides in straight lines. On leg 0, if the next node stays
     * in snapTileCol only x moves, otherwise only y. On leg 1, a node in snapTileCol moves only y,
     * otherwise only x.
     */
    private void moveAlongPath() {
        if (this.pathGrid.length == 0) {
            this.pathStart = 0;
            pathing = false;
            return;
        }
        int targetPixelX = this.pathGrid[this.pathStart][0] * 24 + 12;
        int targetPixelY = this.pathGrid[this.pathStart][1] * 24 + 12;
        if (this.pathStart == 0) {
            // Leg 0 reads node 1, so a path started at leg 0 needs at least two nodes.
            if (snapTileCol != this.pathGrid[this.pathStart + 1][0]) {
                targetPixelX = pixelX;
            } else {
                targetPixelY = pixelY;
            }
        } else if (this.pathStart == 1) {
            if (snapTileCol == this.pathGrid[this.pathStart][0]) {
                targetPixelX = pixelX;
            } else {
                targetPixelY = pixelY;
            }
        }
        int stepLength = MathUtil.sqrt((targetPixelX - pixelX) * (targetPixelX - pixelX) + (targetPixelY - pixelY) * (targetPixelY - pixelY));
        if (stepLength > speedTable[this.speedLevel][0]) {
            stepLength = BaseActor.speedTable[this.speedLevel][0];
        }
        int angle = MathUtil.atan2(targetPixelY - pixelY, targetPixelX - pixelX);
        int moveX = stepLength * MathUtil.cos(25736 * angle / 360) / 4096;
        int moveY = -(stepLength * MathUtil.sin(25736 * angle / 360) / 4096);
        byte prevDirection = direction;
        this.steer(moveX, moveY);
        if (prevDirection != direction) {
            queueMoves();
        }
        this.moveBy((short)moveX, (short)moveY);
        // The same 1-pixel snap as in update advances to the next node. Past the last node the
        // detour ends, and key control resumes on the next update.
        if (Math.abs(pixelX - targetPixelX) <= 1 && Math.abs(pixelY - targetPixelY) <= 1) {
            pixelX = targetPixelX;
            pixelY = targetPixelY;
            ++this.pathStart;
            if (this.pathStart >= this.pathGrid.length) {
                this.pathStart = 0;
                pathing = false;
            }
        }
        this.syncTile();
    }

    /**
     * Stops any automatic move or detour, so a map change does not carry an old path over.
     */
    public final void resetMovement() {
        pathing = false;
        moving = false;
        this.pathStart = 0;
    }

    /**
     * Takes one key-driven step in the facing direction. Column 0 of the speed row is the
     * horizontal step and column 1 the vertical one: with a row of {3, 2}, facing 1 moves +3 in x
     * and facing 0 moves -2 in y. Any other direction value gives a zero step.
     */
    private void stepForward() {
        short stepX = 0;
        short stepY = 0;
        switch (direction) {
            case 0:
                stepX = 0;
                stepY = (short) -BaseActor.speedTable[speedLevel][1];
                break;
            case 1:
                stepX = BaseActor.speedTable[speedLevel][0];
                stepY = 0;
                break;
            case 2:
                stepX = 0;
                stepY = BaseActor.speedTable[speedLevel][1];
                break;
            case 3:
                stepX = (short) -BaseActor.speedTable[speedLevel][0];
                stepY = 0;
                break;
        }
        this.moveBy(stepX, stepY);
        this.syncTile();
    }

    /**
     * Applies a step after checking other units. When Game.instance.unitCount > 0, each axis is
     * shortened by clampMove. If neither axis was shortened, the path and auto walks move the
     * pixels directly, while key steps go through moveDirection for wall checks. If an axis was
     * shortened, the shortened step is added straight to the pixels without a map check, and both
     * pathing and moving are cleared.
     */
    private void moveBy(short stepX, short stepY) {
        short[] delta = {0, 0};
        if (Game.instance.unitCount > 0) {
            // Shorten each axis so the step does not run into another unit
            short[] clamped = {0, 0};
            // Each axis is clamped separately from the current position. clampMove takes a
            // positive distance, so negative steps are negated on the way in and on the way out.
            if (stepX == 0) {
                if (stepY > 0) {
                    clamped[1] = this.clampMove(stepY, (byte) 2);
                } else if (stepY < 0) {
                    clamped[1] = (short) -this.clampMove((short) -stepY, (byte) 0);
                }
            } else if (stepY == 0) {
                if (stepX > 0) {
                    clamped[0] = this.clampMove(stepX, (byte) 1);
                } else if (stepX < 0) {
                    clamped[0] = (short) -this.clampMove((short) -stepX, (byte) 3);
                }
            } else if (Math.abs(stepX) <= Math.abs(stepY)) {
                if (stepX > 0) {
                    clamped[0] = this.clampMove(stepX, (byte) 1);
                } else if (stepX < 0) {
                    clamped[0] = (short) -this.clampMove((short) -stepX, (byte) 3);
                }
                if (stepY > 0) {
                    clamped[1] = this.clampMove(stepY, (byte) 2);
                } else if (stepY < 0) {
                    clamped[1] = (short) -this.clampMove((short) -stepY, (byte) 0);
                }
            } else {
                if (stepY > 0) {
                    clamped[1] = this.clampMove(stepY, (byte) 2);
                } else if (stepY < 0) {
                    clamped[1] = (short) -this.clampMove((short) -stepY, (byte) 0);
                }
                if (stepX > 0) {
                    clamped[0] = this.clampMove(stepX, (byte) 1);
                } else if (stepX < 0) {
                    clamped[0] = (short) -this.clampMove((short) -stepX, (byte) 3);
                }
            }
            delta = clamped;
        } else {
            delta[0] = stepX;
            delta[1] = stepY;
        }
        if (delta[0] == stepX && delta[1] == stepY) {
            if (pathing || moving) {
                pixelX += stepX;
                pixelY += stepY;
            } else {
                this.moveDirection(stepX, stepY);
            }
        } else {
            pixelX += delta[0];
            pixelY += delta[1];
            pathing = false;
            moving = false;
        }
    }

    /**
     * Returns the largest step, from distance down to 1, whose moved hit box overlaps no unit with
     * inPlay set, or 0 if every size overlaps. The box is 2·halfWidth by 2·halfHeight, shifted by
     * probe in the given direction (0 up, 1 right, 2 down, 3 left). Example: distance 3, with
     * units blocking at 3 and 2 but not at 1, returns 1. The cost is up to distance × unitCount
     * overlap tests.
     */
    private short clampMove(short distance, byte direction) {
        int testLeft = 0;
        int testTop = 0;
        short probe = distance;
        // Shrink the step until it no longer overlaps any active unit
        while (probe > 0) {
            boolean legal = true;
            for (int i = Game.instance.unitCount - 1; i >= 0; --i) {
                // Units with inPlay false are ignored, so they never block movement.
                if (!Game.instance.units[i].inPlay) {
                    continue;
                }
                // The test box depends only on probe and direction, so it is the same for every
                // unit in this inner loop.
                switch (direction) {
                    case 0: {
                        testLeft = pixelX - halfWidth;
                        testTop = pixelY - probe - halfHeight;
                        break;
                    }
                    case 1: {
                        testLeft = pixelX + probe - halfWidth;
                        testTop = pixelY - halfHeight;
                        break;
                    }
                    case 2: {
                        testLeft = pixelX - halfWidth;
                        testTop = pixelY + probe - halfHeight;
                        break;
                    }
                    case 3: {
                        testLeft = pixelX - probe - halfWidth;
                        testTop = pixelY - halfHeight;
                        break;
                    }
                }
                int testWidth = halfWidth << 1;
                int testHeight = halfHeight << 1;
                int actorLeft = Game.instance.units[i].pixelX - Game.instance.units[i].halfWidth;
                int actorTop = Game.instance.units[i].pixelY - Game.instance.units[i].halfHeight;
                int actorWidth = Game.instance.units[i].halfWidth << 1;
                int actorHeight = Game.instance.units[i].halfHeight << 1;
                GameMap.getInstance();
                if (GameMap.rectsOverlap(testLeft, testTop, testWidth, testHeight, actorLeft, actorTop, actorWidth, actorHeight)) {
                    legal = false;
                    break;
                }
            }
            if (legal) {
                return probe;
            }
            --probe;
        }
        return probe;
    }

    /**
     * Splits a step into axis moves for newMove. A pure axis step makes one call. For a diagonal
     * step the smaller axis goes first, x on a tie; newMove changes pixelX or pixelY, so the
     * second axis is tested from where the first one left the hero. A zero step does nothing.
     */
    public final void moveDirection(short stepX, short stepY) {
        if (stepX == 0) {
            if (stepY > 0) {
                this.newMove(stepY, (byte) 2);
            } else if (stepY < 0) {
                this.newMove((short) -stepY, (byte) 0);
            }
        } else if (stepY == 0) {
            if (stepX > 0) {
                this.newMove(stepX, (byte) 1);
            } else if (stepX < 0) {
                this.newMove((short) -stepX, (byte) 3);
            }
        } else if (Math.abs(stepX) <= Math.abs(stepY)) {
            if (stepX > 0) {
                this.newMove(stepX, (byte) 1);
            } else if (stepX < 0) {
                this.newMove((short) -stepX, (byte) 3);
            }
            if (stepY > 0) {
                this.newMove(stepY, (byte) 2);
            } else if (stepY < 0) {
                this.newMove((short) -stepY, (byte) 0);
            }
        } else {
            if (stepY > 0) {
                this.newMove(stepY, (byte) 2);
            } else if (stepY < 0) {
                this.newMove((short) -stepY, (byte) 0);
            }
            if (stepX > 0) {
                this.newMove(stepX, (byte) 1);
            } else if (stepX < 0) {
                this.newMove((short) -stepX, (byte) 3);
            }
        }
    }

    /**
     * Moves distance pixels in one direction if the three points on the leading edge (both corners
     * and the middle) are walkable. Otherwise the hero is pushed against the edge of its current
     * tile and, where the map allows, a short detour path starts. That detour goes straight into
     * the neighbour tile from leg 0, or diagonally round a corner from leg 1 when the side and
     * diagonal tiles are passable and the hero is on that side of the tile centre. If neither
     * applies, the hero just stays against the wall.
     */
    private void newMove(short distance, byte direction) {
        switch (direction) {
            case 0: {
                boolean top = GameMap.getInstance().isWalkable(pixelX - halfWidth, pixelY - distance - halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(pixelX, pixelY - distance - halfHeight);
                boolean bottom = GameMap.getInstance().isWalkable(pixelX + halfWidth, pixelY - distance - halfHeight);
                if (top && middle && bottom) {
                    pixelY -= distance;
                    break;
                }
                // snapTileCol keeps the column from before the snap, for moveAlongPath. The snap
                // puts the top edge one pixel inside the tile: row 4 with halfHeight 6 gives
                // pixelY 103 and a top edge at 97, while the tile spans 96 to 119.
                snapTileCol = tileCol;
                pixelY = tileRow * 24 + halfHeight + 1;
                // isPassable takes (row, column), while findPath takes (column, row, column, row).
                // The straight neighbour is tried first, with the path starting at leg 0.
                if (GameMap.getInstance().isPassable(tileRow - 1, tileCol)) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol, tileRow - 1);
                    this.pathStart = 0;
                    break;
                }
                // The left corner route needs the tile beside and the tile diagonally ahead to be
                // passable, and the hero at or left of the tile centre (tileCol * 24 + 12). The
                // right route needs the hero strictly right of that centre, so at most one corner
                // route applies.
                if (GameMap.getInstance().isPassable(tileRow, tileCol - 1) && GameMap.getInstance().isPassable(tileRow - 1, tileCol - 1) && pixelX <= tileCol * 24 + 12) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
                    this.pathStart = 1;
                    break;
                }
                if (!GameMap.getInstance().isPassable(tileRow, tileCol + 1) || !GameMap.getInstance().isPassable(tileRow - 1, tileCol + 1) || pixelX <= tileCol * 24 + 12) break;
                pathing = true;
                this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
                this.pathStart = 1;
                break;
            }
            case 1: {
                boolean top = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY - halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY);
                boolean bottom = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY + halfHeight);
                if (top && middle && bottom) {
                    pixelX += distance;
                    break;
                }
                snapTileCol = tileCol;
                // Right-hand snap: column 2 with halfWidth 11 gives pixelX 60, so the right edge
                // is at 71, the last pixel of a tile spanning 48 to 71.
                pixelX = (tileCol + 1) * 24 - halfWidth - 1;
                if (GameMap.getInstance().isPassable(tileRow, tileCol + 1)) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow);
                    this.pathStart = 0;
                    break;
                }
                // For horizontal moves the corner choice uses y. The upper route needs pixelY at
                // or above the tile centre, and the lower route needs it strictly below.
                if (GameMap.getInstance().isPassable(tileRow - 1, tileCol + 1) && GameMap.getInstance().isPassable(tileRow - 1, tileCol) && pixelY <= tileRow * 24 + 12) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
                    this.pathStart = 1;
                    break;
                }
                if (!GameMap.getInstance().isPassable(tileRow + 1, tileCol + 1) || !GameMap.getInstance().isPassable(tileRow + 1, tileCol) || pixelY <= tileRow * 24 + 12) break;
                pathing = true;
                this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
                this.pathStart = 1;
                break;
            }
            case 2: {
                boolean top = GameMap.getInstance().isWalkable(pixelX - halfWidth, pixelY + distance + halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(pixelX, pixelY + distance + halfHeight);
                boolean bottom = GameMap.getInstance().isWalkable(pixelX + halfWidth, pixelY + distance + halfHeight);
                if (top && middle && bottom) {
                    pixelY += distance;
                    break;
                }
                snapTileCol = tileCol;
                pixelY = (tileRow + 1) * 24 - halfHeight - 1;
                if (GameMap.getInstance().isPassable(tileRow + 1, tileCol)) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol, tileRow + 1);
                    this.pathStart = 0;
                    break;
                }
                if (GameMap.getInstance().isPassable(tileRow, tileCol - 1) && GameMap.getInstance().isPassable(tileRow + 1, tileCol - 1) && pixelX <= tileCol * 24 + 12) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
                    this.pathStart = 1;
                    break;
                }
                if (!GameMap.getInstance().isPassable(tileRow, tileCol + 1) || !GameMap.getInstance().isPassable(tileRow + 1, tileCol + 1) || pixelX <= tileCol * 24 + 12) break;
                pathing = true;
                this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
                this.pathStart = 1;
                break;
            }
            case 3: {
                boolean top = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY - halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY);
                boolean bottom = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY + halfHeight);
                if (top && middle && bottom) {
                    pixelX -= distance;
                    break;
                }
                snapTileCol = tileCol;
                pixelX = tileCol * 24 + halfWidth + 1;
                if (GameMap.getInstance().isPassable(tileRow, tileCol - 1)) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow);
                    this.pathStart = 0;
                    break;
                }
                if (GameMap.getInstance().isPassable(tileRow - 1, tileCol - 1) && GameMap.getInstance().isPassable(tileRow - 1, tileCol) && pixelY <= tileRow * 24 + 12) {
                    pathing = true;
                    this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
                    this.pathStart = 1;
                    break;
                }
                if (!GameMap.getInstance().isPassable(tileRow + 1, tileCol - 1) || !GameMap.getInstance().isPassable(tileRow + 1, tileCol) || pixelY <= tileRow * 24 + 12) break;
                pathing = true;
                this.pathGrid = Game.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
                this.pathStart = 1;
            }
        }
    }

    /**
     * Ignores its argument. It returns the value of the current body-animation step.
     */
    public final int getDirectionDelay(int unusedParam) {
        return Animation.frameValue(this.animation, this.sequenceIndex, this.sequenceFrame, 0);
    }

    /**
     * Refills HP and both pools to their maxima for the current level and recomputes hitRate;
     * nothing changes while BattleCanvas.isFrozen() is true. If the battle canvas is inactive,
     * getEvasion returns 0, so hitRate becomes 100.
     */
    public final void refreshStats() {
        if (BattleCanvas.isFrozen()) {
            return;
        }
        hitPoints = (short) this.getMaxHp();
        skillPoints = (short) this.getMaxSkillPoints();
        spellPoints = (short) this.getMaxSpellPoints();
        hitRate = (short) (100 - this.getEvasion());
    }

    /**
     * Sets the skillPoints pool, limited to 0..getMaxSkillPoints(). The value is cast to short before it is
     * compared.
     */
    public final void setSkillPoints(int amount) {
        // The cast comes first, so 40000 becomes -25536 and is then raised to 0 rather than capped
        // at the maximum.
        skillPoints = (short) amount;
        if (skillPoints > this.getMaxSkillPoints()) {
            skillPoints = (short) this.getMaxSkillPoints();
        }
        if (skillPoints <= 0) {
            skillPoints = 0;
        }
    }

    /**
     * Sets the spellPoints pool, limited to 0..getMaxSpellPoints().
     */
    public final void setSpellPoints(int mp) {
        // As in setSkillPoints, the value is narrowed to short before clamping. gainMp relies on
        // this method for both limits.
        spellPoints = (short) mp;
        if (spellPoints > this.getMaxSpellPoints()) {
            spellPoints = (short) this.getMaxSpellPoints();
        }
        if (spellPoints <= 0) {
            spellPoints = 0;
        }
    }

    public final int getCurrentMp() {
        return spellPoints;
    }

    /**
     * Moves the hero around an ellipse centred at (120, 210) with radii orbitRadiusX and orbitRadiusY. The
     * position is computed before the angle is wrapped back into range, so a large or negative
     * angle is still placed correctly. Angles strictly between 0 and 180 face direction 0; all
     * others face direction 2.
     */
    public final void rotate(int delta) {
        this.orbitAngle += delta;
        int x = this.orbitRadiusX * MathUtil.cos(25736 * this.orbitAngle / 360) / 4096;
        // Unlike update, sin is not negated here, so angles between 0 and 180 put the hero below
        // the centre. Example: radii 80 and 30 at angle 90 give cos 0 and sin 4096, so the hero is
        // drawn at (120, 240) and faces direction 0.
        int y = this.orbitRadiusY * MathUtil.sin(25736 * this.orbitAngle / 360) / 4096;
        this.frameCounter = x + 120;
        this.slotIndex = y + 210;
        // Only one 360 is added, so -30 becomes 330 but -400 only reaches -40. 360 itself is kept,
        // because the modulo applies only above 360.
        if (this.orbitAngle < 0) {
            this.orbitAngle += 360;
        }
        if (this.orbitAngle > 360) {
            this.orbitAngle %= 360;
        }
        if (this.orbitAngle > 0 && this.orbitAngle < 180) {
            this.setDirection((byte) 0);
        } else {
            this.setDirection((byte) 2);
        }
    }

    /**
     * Sets the orbit angle and radii outright, then places and turns the hero exactly as rotate
     * does; later rotate calls move relative to these values.
     */
    public final void setPosition(int angle, int radiusX, int radiusY) {
        this.orbitAngle = angle;
        this.orbitRadiusX = radiusX;
        this.orbitRadiusY = radiusY;
        int x = this.orbitRadiusX * MathUtil.cos(25736 * this.orbitAngle / 360) / 4096;
        int y = this.orbitRadiusY * MathUtil.sin(25736 * this.orbitAngle / 360) / 4096;
        this.frameCounter = x + 120;
        this.slotIndex = y + 210;
        if (this.orbitAngle < 0) {
            this.orbitAngle += 360;
        }
        if (this.orbitAngle > 360) {
            this.orbitAngle %= 360;
        }
        if (this.orbitAngle > 0 && this.orbitAngle < 180) {
            this.setDirection((byte) 0);
        } else {
            this.setDirection((byte) 2);
        }
    }

    /**
     * Empties both slot arrays to -1, hides the hero, puts it in play at speed row 0, and sets
     * state 4 facing direction 2. hitRate is recomputed but HP is not, so setState(4) may turn
     * into state 8 based on the current HP when Game.frameCount > 0.
     * Inventory.getInstance().reset() acts on the shared Inventory instance.
     */
    public final void reset() {
        for (int slot = 0; slot < itemSlots.length; ++slot) {
            itemSlots[slot] = -1;
        }
        for (int slot = 0; slot < skillSlots.length; ++slot) {
            skillSlots[slot] = -1;
        }
        this.setVisible(false);
        inPlay = true;
        speedLevel = 0;
        this.setState((byte) 4);
        this.setDirection((byte) 2);
        hitRate = (short) (100 - this.getEvasion());
        Inventory.getInstance().reset();
    }

    /**
     * Per-tick status handling while inactive in the field. It decrements the pop-up timer. State
     * 7 returns to state 4 once its animation row has wrapped (sequenceWrapped). At that point a pending
     * status of -1 becomes 0.
     */
    public final void tickHurt() {
        if (!inPlay) {
            return;
        }
        if (popupTicks > 0) {
            --popupTicks;
        }
        // Only state 7 acts here; states 4, 5 and all others leave the state as it is.
        switch (this.getState()) {
            case 4: {
                return;
            }
            case 5: {
                return;
            }
            case 7: {
                if (this.sequenceWrapped) {
                    if (this.cooldowns[BaseActor.STATUS_PENDING] == -1) {
                        this.cooldowns[BaseActor.STATUS_PENDING] = 0;
                    }
                    this.setState((byte) 4);
                }
                break;
            }
        }
    }

    /**
     * Attack is column 1 of the growth row times the level, plus column 2, equipment and the
     * buffs, minus two debuffs; hasCarry doubles the whole sum. With column 1 at 3, level 10,
     * column 2 at 5 and no other terms, that is 35, or 70 with hasCarry. There is no lower bound,
     * so debuffs can drive it below 0.
     */
    public final int getAttack() {
        if (hasCarry) {
            return (BattleCanvas.growthTable[this.stage][1] * this.heroLevel + BattleCanvas.growthTable[this.stage][2] + Inventory.getInstance().getAttackBonus(this.stage) + this.getAttackSkillBonus() + this.getAttackUpBonus() - this.getAttackDownPenalty() - this.getAttackDownMinorPenalty()) * 2;
        }
        return BattleCanvas.growthTable[this.stage][1] * this.heroLevel + BattleCanvas.growthTable[this.stage][2] + Inventory.getInstance().getAttackBonus(this.stage) + this.getAttackSkillBonus() + this.getAttackUpBonus() - this.getAttackDownPenalty() - this.getAttackDownMinorPenalty();
    }

    /**
     * Built like getAttack from columns 3 and 4, with one debuff; getDefenseDownPenalty returns 0
     * while the battle canvas is inactive.
     */
    public final int getDefense() {
        if (hasCarry) {
            return (BattleCanvas.growthTable[this.stage][3] * this.heroLevel + BattleCanvas.growthTable[this.stage][4] + Inventory.getInstance().getDefenseBonus(this.stage) + this.getDefenseSkillBonus() + this.getDefenseUpBonus() - this.getDefenseDownPenalty()) * 2;
        }
        return BattleCanvas.growthTable[this.stage][3] * this.heroLevel + BattleCanvas.growthTable[this.stage][4] + Inventory.getInstance().getDefenseBonus(this.stage) + this.getDefenseSkillBonus() + this.getDefenseUpBonus() - this.getDefenseDownPenalty();
    }

    /**
     * Column 5 is a flat base that is not scaled by level. hasBonus is tested second and replaces
     * the hasCarry result, so with both set the sum is multiplied by 3/2, not 2. The result is
     * clamped to 1..99: a sum of 40 gives 60 with hasBonus, and a sum of 60 with hasCarry gives
     * 120, cut to 99. The inactive-canvas return of 0 skips that clamp.
     */
    public final int getEvasion() {
        if (BattleCanvas.isInactive()) {
            return 0;
        }
        int evasion = -1;
        if (hasCarry) {
            evasion = (BattleCanvas.growthTable[this.stage][5] + Inventory.getInstance().getEvasionBonus(this.stage) + this.getEvasionSkillBonus() + this.getEvasionUpBonus() - this.getEvasionDownPenalty() - this.getEvasionDownMinorPenalty()) * 2;
        }
        if (hasBonus) {
            evasion = (BattleCanvas.growthTable[this.stage][5] + Inventory.getInstance().getEvasionBonus(this.stage) + this.getEvasionSkillBonus() + this.getEvasionUpBonus() - this.getEvasionDownPenalty() - this.getEvasionDownMinorPenalty()) * 3 / 2;
        }
        if (!hasCarry && !hasBonus) {
            evasion = BattleCanvas.growthTable[this.stage][5] + Inventory.getInstance().getEvasionBonus(this.stage) + this.getEvasionSkillBonus() + this.getEvasionUpBonus() - this.getEvasionDownPenalty() - this.getEvasionDownMinorPenalty();
        }
        if (evasion <= 0) {
            evasion = 1;
        }
        if (evasion >= 99) {
            evasion = 99;
        }
        return evasion;
    }

    /**
     * Speed is column 6 plus equipment. While STATUS_SP_UP runs, the speed effect amount
     * (multiplier × 10 + base) is added; while STATUS_SP_DOWN runs, the same amount is subtracted,
     * so the two cancel. The result is not clamped.
     */
    public final int getSpeed() {
        return BattleCanvas.growthTable[this.stage][6] + Inventory.getInstance().getSpeedBonus(this.stage) + (this.cooldowns[BaseActor.STATUS_SP_UP] > 0 ? Inventory.effectTable[Inventory.speedEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.speedEffectRow][Inventory.effectBaseColumn] : 0) - (this.cooldowns[BaseActor.STATUS_SP_DOWN] > 0 ? Inventory.effectTable[Inventory.speedEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.speedEffectRow][Inventory.effectBaseColumn] : 0);
    }

    /**
     * Linear in level: with column 7 at 12 and column 8 at 30, level 5 gives 90.
     */
    public final int getMaxHp() {
        return BattleCanvas.growthTable[this.stage][7] * this.heroLevel + BattleCanvas.growthTable[this.stage][8];
    }

    /**
     * Maximum skill points from columns 9 and 10; setSkillPoints uses it as the cap, and
     * refreshStats and setLevel as the refill value.
     */
    public final int getMaxSkillPoints() {
        return BattleCanvas.growthTable[this.stage][9] * this.heroLevel + BattleCanvas.growthTable[this.stage][10];
    }

    /**
     * Maximum spell points from columns 11 and 12, the cap for setSpellPoints and the refill value
     * in refreshStats and setLevel.
     */
    public final int getMaxSpellPoints() {
        return BattleCanvas.growthTable[this.stage][11] * this.heroLevel + BattleCanvas.growthTable[this.stage][12];
    }

    /**
     * Returns the first of columns 13, 14 and 15 whose value is above 10, checked in that order,
     * not the largest: values 11, 50 and 0 give 0. When none is above 10 the result is also 0.
     */
    public final int getStrongestElement() {
        if (BattleCanvas.growthTable[this.stage][13] > 10) {
            return 0;
        }
        if (BattleCanvas.growthTable[this.stage][14] > 10) {
            return 1;
        }
        if (BattleCanvas.growthTable[this.stage][15] > 10) {
            return 2;
        }
        return 0;
    }

    /**
     * Picks the branch's own element: stage 0 reads column 14 with the fire bonus, stage 1 column
     * 13 with thunder, and stage 2 column 15 with ice. Values are capped at 100 with no lower
     * bound, and any other stage gives 0.
     */
    public final int getOwnAffinity() {
        int affinity = 0;
        switch (this.stage) {
            case 0: {
                affinity = BattleCanvas.growthTable[this.stage][14] + Inventory.getInstance().getFireBonus(this.stage);
                break;
            }
            case 1: {
                affinity = BattleCanvas.growthTable[this.stage][13] + Inventory.getInstance().getThunderBonus(this.stage);
                break;
            }
            case 2: {
                affinity = BattleCanvas.growthTable[this.stage][15] + Inventory.getInstance().getIceBonus(this.stage);
            }
        }
        if (affinity >= 100) {
            affinity = 100;
        }
        return affinity;
    }

    /**
     * Unlike the fire and thunder versions, this returns 0 while the battle canvas is inactive.
     */
    public final int getIceAffinity() {
        if (BattleCanvas.isInactive()) {
            return 0;
        }
        int affinity = BattleCanvas.growthTable[this.stage][15] + Inventory.getInstance().getIceBonus(this.stage);
        if (affinity >= 100) {
            affinity = 100;
        }
        return affinity;
    }

    /**
     * Column 14 plus equipment fire bonus, capped at 100 with no lower bound; getOwnAffinity uses
     * the same sum for stage 0.
     */
    public final int getFireAffinity() {
        int affinity = BattleCanvas.growthTable[this.stage][14] + Inventory.getInstance().getFireBonus(this.stage);
        if (affinity >= 100) {
            affinity = 100;
        }
        return affinity;
    }

    /**
     * Column 13 plus equipment thunder bonus, capped at 100; getOwnAffinity uses the same sum for
     * stage 1.
     */
    public final int getThunderAffinity() {
        int affinity = BattleCanvas.growthTable[this.stage][13] + Inventory.getInstance().getThunderBonus(this.stage);
        if (affinity >= 100) {
            affinity = 100;
        }
        return affinity;
    }

    /**
     * Maps stage 0 to 1, stage 1 to 0 and stage 2 to 2, storing the result in weaponKind. Any
     * other stage returns whatever was stored last, which is -1 on a new hero.
     */
    public final int getWeaponKind() {
        switch (this.stage) {
            case 0: {
                this.weaponKind = 1;
                break;
            }
            case 1: {
                this.weaponKind = 0;
                break;
            }
            case 2: {
                this.weaponKind = 2;
            }
        }
        return this.weaponKind;
    }

    public final short getLevel() {
        return heroLevel;
    }

    /**
     * heroLevel is capped at maxLevel, then HP and both pools are refilled from that level.
     */
    public final void setLevel(short level) {
        // Only an upper cap is applied. A zero or negative level is stored as given, and the
        // maxima are computed from it.
        heroLevel = level;
        if (heroLevel >= maxLevel) {
            heroLevel = maxLevel;
        }
        hitPoints = (short) this.getMaxHp();
        spellPoints = (short) this.getMaxSpellPoints();
        skillPoints = (short) this.getMaxSkillPoints();
    }

    /**
     * Besides storing the state: state 5 adds 1 to skillPoints (clamped), and state 13 clears every
     * cooldown and both slot groups. When Game.frameCount > 0, state 4 becomes state 8 while HP is
     * below 20% of max, except in phase 6 or while STATUS_STEADFAST holds with hasCarry set. For
     * example, 15 of 100 HP gives 15 < 20.
     */
    public final void setState(byte state) {
        this.state = state;
        // The extra point goes through setSkillPoints, so at the maximum it is discarded.
        if (this.state == 5) {
            ++skillPoints;
            this.setSkillPoints(skillPoints);
        }
        // State 13 wipes every status timer and both slot arrays in one call.
        if (this.state == 13) {
            for (int i = 0; i < this.cooldowns.length; ++i) {
                this.cooldowns[i] = 0;
            }
            for (int i = 0; i < itemSlots.length; ++i) {
                itemSlots[i] = -1;
            }
            for (int i = 0; i < skillSlots.length; ++i) {
                skillSlots[i] = -1;
            }
        }
        if (Game.frameCount > 0) {
            if ((this.cooldowns[BaseActor.STATUS_STEADFAST] == 0 || !hasCarry) && this.state == 4 && hitPoints * 100 / this.getMaxHp() < 20) {
                BattleCanvas.getInstance();
                if (BattleCanvas.getPhase() != 6) {
                    this.state = 8;
                }
            }
            // The animation is re-queued only when Game.frameCount > 0.
            this.queueAnimation();
        }
    }

    /**
     * popupValue holds the amount from the last pop-up value. heal and loseHp apply it to HP with
     * clamping to 0..max.
     */
    public final void heal() {
        hitPoints += popupValue;
        this.setHpClamped(hitPoints);
    }

    /**
     * Does nothing while the battle canvas is inactive. Any positive amount ends
     * STATUS_BREAK_ON_HIT before HP changes.
     */
    public final void loseHp() {
        if (BattleCanvas.isInactive()) {
            return;
        }
        if (popupValue > 0 && this.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] > 0) {
            this.cooldowns[BaseActor.STATUS_BREAK_ON_HIT] = 0;
        }
        // The compound subtraction narrows to short before setHpClamped, so a result below -32768
        // wraps: 100 - 40000 becomes 25636, which is then capped at max HP.
        hitPoints -= popupValue;
        this.setHpClamped(hitPoints);
    }

    /**
     * Adds popupValue to spellPoints and clamps the result through setSpellPoints.
     */
    public final void gainMp() {
        spellPoints += popupValue;
        this.setSpellPoints(spellPoints);
    }

    /**
     * Narrows to short, then clamps to 0..getMaxHp(); every value of 0 or below becomes exactly 0.
     */
    public final void setHpClamped(int hp) {
        hitPoints = (short) hp;
        if (hitPoints > this.getMaxHp()) {
            hitPoints = (short) this.getMaxHp();
        }
        if (hitPoints <= 0) {
            hitPoints = 0;
        }
    }

    /**
     * Looks up the skill id in column 0 of Inventory.skillDefs and appends a row {definition
     * index, 1} to skillList; an unknown id adds nothing. The stored value is the index, not the
     * id, and the same skill can be appended twice.
     */
    public final void addSkill(short skill) {
        int index = 0;
        while (index < Inventory.skillDefs.length) {
            if (Inventory.skillDefs[index][0] == skill) {
                skillList = Hero.appendRow(skillList, (short) skillList.length, new short[]{(short) index, 1});
                return;
            }
            ++index;
        }
    }

    /**
     * Same lookup against Inventory.spellDefs, appending {definition index, 0} to spellList, so a
     * new spell starts with a use count of 0.
     */
    public final void addItem(short item) {
        int index = 0;
        while (index < Inventory.spellDefs.length) {
            if (Inventory.spellDefs[index][0] == item) {
                spellList = Hero.appendRow(spellList, (short) spellList.length, new short[]{(short) index, 0});
                return;
            }
            ++index;
        }
    }

    /**
     * Returns a new array one longer, with row inserted at position count and the later rows
     * shifted down; the inner rows are shared, not copied. Both callers pass the current length,
     * which appends. count must lie in 0..rows.length, or arraycopy throws.
     */
    private static short[][] appendRow(short[][] rows, short count, short[] row) {
        int srcLen = rows.length;
        short[][] rowsCopy = new short[srcLen + 1][];
        System.arraycopy(rows, 0, rowsCopy, 0, count);
        System.arraycopy(rows, count, rowsCopy, count + 1, srcLen - count);
        rowsCopy[count] = row;
        return rowsCopy;
    }

    /**
     * skillList row 0 is the class's base skill: definition index stage * 6 (0, 6 or 12) with count
     * 1.
     */
    private void initDefaults() {
        this.skillList[0][0] = (short) (stage * 6);
        this.skillList[0][1] = 1;
    }

    /**
     * Spends the selected skill's cost (column 3) from skillPoints and returns the remainder. A
     * negative cost drains the pool to 0 instead.
     */
    public final int spendSkillCost() {
        // The row is chosen by BattleCanvas.skillCursor, and its column 0 is the skillDefs index
        // stored by addSkill. The subtraction has no lower clamp; canAffordSkill checks the same
        // cost.
        short skillId = this.skillList[BattleCanvas.skillCursor][0];
        if (Inventory.skillDefs[skillId][3] < 0) {
            skillPoints = 0;
            return 0;
        }
        return skillPoints -= Inventory.skillDefs[skillId][3];
    }

    /**
     * Affordability check for the same cost that spendSkillCost subtracts.
     */
    public final boolean canAffordSkill() {
        short skillId = this.skillList[BattleCanvas.skillCursor][0];
        // A negative cost always passes, matching the drain-to-0 case in spendSkillCost.
        if (skillPoints >= Inventory.skillDefs[skillId][3]) {
            return true;
        }
        return false;
    }

    /**
     * Spends the selected passive's cost (column 4) from spellPoints. A negative cost drains the
     * pool to 0.
     */
    public final int consumeMp() {
        // The row comes from BattleCanvas.spellCursor. As in spendSkillCost, the subtraction has
        // no lower clamp.
        short passiveId = this.spellList[BattleCanvas.spellCursor][0];
        if (Inventory.spellDefs[passiveId][4] < 0) {
            spellPoints = 0;
            return 0;
        }
        return spellPoints -= Inventory.spellDefs[passiveId][4];
    }

    /**
     * Affordability check for the column-4 cost that consumeMp spends; a negative cost always
     * passes.
     */
    public final boolean canConsumeMp() {
        short passiveId = this.spellList[BattleCanvas.spellCursor][0];
        if (spellPoints >= Inventory.spellDefs[passiveId][4]) {
            return true;
        }
        return false;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Returns a cumulative total: column 16 × L + column 17, summed over every level L from 1 to
     * heroLevel. With column 16 at 10, column 17 at 5 and level 3, that is 15 + 25 + 35 = 75. At
     * level 0 or below the loop does not run, and only the single term for that level is returned.
     */
    public final int getExpToNextLevel() {
        int total = BattleCanvas.growthTable[this.stage][16] * heroLevel + BattleCanvas.growthTable[this.stage][17];
        for (int level = 1; level < heroLevel; ++level) {
            total += BattleCanvas.growthTable[this.stage][16] * level + BattleCanvas.growthTable[this.stage][17];
        }
        return total;
    }

    /**
     * While status 0 runs, this adds (spellDefs[6][2] + skill level) × attack multiplier + attack
     * base. getSkillLevel reads the spell under BattleCanvas.spellCursor, so the bonus follows the
     * cursor rather than the spell that started the status.
     */
    private int getAttackSkillBonus() {
        if (this.cooldowns[0] > 0) {
            return (Inventory.spellDefs[6][2] + this.getSkillLevel()) * Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectMultiplierColumn] + Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Defense counterpart, built from spell definition 12 and the defense effect row while
     * STATUS_DEFENSE_SKILL runs.
     */
    private int getDefenseSkillBonus() {
        if (this.cooldowns[BaseActor.STATUS_DEFENSE_SKILL] > 0) {
            return (Inventory.spellDefs[12][2] + this.getSkillLevel()) * Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectMultiplierColumn] + Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Evasion counterpart, built from spell definition 2 and the evasion effect row while
     * STATUS_EVASION_SKILL runs.
     */
    private int getEvasionSkillBonus() {
        if (this.cooldowns[BaseActor.STATUS_EVASION_SKILL] > 0) {
            return (Inventory.spellDefs[2][2] + this.getSkillLevel()) * Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectMultiplierColumn] + Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Adds one use to the spell under BattleCanvas.spellCursor, capped at 99.
     */
    public final void gainSpellExp() {
        this.spellList[BattleCanvas.spellCursor][1]++;
        if (this.spellList[BattleCanvas.spellCursor][1] > 99) {
            this.spellList[BattleCanvas.spellCursor][1] = 99;
        }
    }

    /**
     * Use count / 10 + 1: counts 0 to 9 give 1, and 99 gives 10.
     */
    public final int getSkillLevel() {
        return this.spellList[BattleCanvas.spellCursor][1] / 10 + 1;
    }

    /**
     * Finds the family of the cursor spell (indices below 5, from 5 to 9, or from 10 up) and sums
     * the use counts of all owned spells in it. If the sum is at most 40, it grants the family
     * member at offset sum / 10, unless that member is already owned. Example: owned 5..9 spells
     * with counts 12 and 9 sum to 21, so index 7 is granted and its name goes to
     * BattleCanvas.statusText. A sum above 40, or a target already owned, returns false.
     */
    public final boolean tryPromote() {
        int sum = 0;
        if (this.spellList[BattleCanvas.spellCursor][0] < 5) {
            int i = 0;
            while (i < this.spellList.length) {
                if (this.spellList[i][0] < 5) {
                    sum += this.spellList[i][1];
                }
                ++i;
            }
            if (sum <= 40) {
                i = 0;
                while (i < this.spellList.length) {
                    if (this.spellList[i][0] == sum / 10) {
                        return false;
                    }
                    ++i;
                }
                // addItem receives the definition's id from column 0, so it appends the first
                // definition carrying that id.
                this.addItem(Inventory.spellDefs[sum / 10][0]);
                BattleCanvas.statusText = Inventory.spellInfo[sum / 10][0];
                return true;
            }
            return false;
        }
        if (this.spellList[BattleCanvas.spellCursor][0] >= 5 && this.spellList[BattleCanvas.spellCursor][0] < 10) {
            int i = 0;
            while (i < this.spellList.length) {
                if (this.spellList[i][0] >= 5 && this.spellList[i][0] < 10) {
                    sum += this.spellList[i][1];
                }
                ++i;
            }
            if (sum <= 40) {
                i = 0;
                while (i < this.spellList.length) {
                    if (this.spellList[i][0] == sum / 10 + 5) {
                        return false;
                    }
                    ++i;
                }
                this.addItem(Inventory.spellDefs[sum / 10 + 5][0]);
                BattleCanvas.statusText = Inventory.spellInfo[sum / 10 + 5][0];
                return true;
            }
            return false;
        }
        if (this.spellList[BattleCanvas.spellCursor][0] >= 10) {
            int i = 0;
            while (i < this.spellList.length) {
                if (this.spellList[i][0] >= 10) {
                    sum += this.spellList[i][1];
                }
                ++i;
            }
            if (sum <= 40) {
                i = 0;
                while (i < this.spellList.length) {
                    if (this.spellList[i][0] == sum / 10 + 10) {
                        return false;
                    }
                    ++i;
                }
                this.addItem(Inventory.spellDefs[sum / 10 + 10][0]);
                BattleCanvas.statusText = Inventory.spellInfo[sum / 10 + 10][0];
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Each up or down status adds or removes its effect row's multiplier × 10 + base while its
     * cooldown is above 0; a multiplier of 2 and a base of 3 give 23.
     */
    private int getAttackUpBonus() {
        if (this.cooldowns[BaseActor.STATUS_ATTACK_UP] > 0) {
            return Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Same multiplier × 10 + base form on the defense row, while STATUS_DEFENSE_UP runs.
     */
    private int getDefenseUpBonus() {
        if (this.cooldowns[BaseActor.STATUS_DEFENSE_UP] > 0) {
            return Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Same form on the evasion row, while STATUS_EVASION_UP runs.
     */
    private int getEvasionUpBonus() {
        if (this.cooldowns[BaseActor.STATUS_EVASION_UP] > 0) {
            return Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Subtracted in getAttack. It equals the attack-up amount, so the two statuses cancel when
     * both run.
     */
    private int getAttackDownPenalty() {
        if (this.cooldowns[BaseActor.STATUS_ATTACK_DOWN] > 0) {
            return Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * The minor form drops the × 10: a multiplier of 2 and a base of 3 give 5.
     */
    private int getAttackDownMinorPenalty() {
        if (this.cooldowns[BaseActor.STATUS_ATTACK_DOWN_MINOR] > 0) {
            return Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectMultiplierColumn] + Inventory.effectTable[Inventory.attackEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Returns 0 while the battle canvas is inactive, before the status is checked.
     */
    private int getDefenseDownPenalty() {
        if (BattleCanvas.isInactive()) {
            return 0;
        }
        if (this.cooldowns[BaseActor.STATUS_DEFENSE_DOWN] > 0) {
            return Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.defenseEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Mirrors the evasion-up amount, so the two cancel when both run.
     */
    private int getEvasionDownPenalty() {
        if (this.cooldowns[BaseActor.STATUS_EVASION_DOWN] > 0) {
            return Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectMultiplierColumn] * 10 + Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Minor form on the evasion row, without the × 10.
     */
    private int getEvasionDownMinorPenalty() {
        if (this.cooldowns[BaseActor.STATUS_EVASION_DOWN_MINOR] > 0) {
            return Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectMultiplierColumn] + Inventory.effectTable[Inventory.evasionEffectRow][Inventory.effectBaseColumn];
        }
        return 0;
    }

    /**
     * Returns the name text for the highest level band reached, via Inventory.nameIndex and column
     * 0 of skillInfo. Bands start at 15, 20 and 25 for stage 0; at 6, 15, 20 and 26 for stage 1;
     * and at 6, 12, 20 and 25 for stage 2. Below the lowest band, or for another stage, the result
     * is the empty string.
     */
    public final String getDescription() {
        String result = "";
        switch (this.stage) {
            case 0: {
                if (this.heroLevel >= 25) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2011)][0];
                    break;
                }
                if (this.heroLevel >= 20) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2010)][0];
                    break;
                }
                if (this.heroLevel < 15) break;
                result = Inventory.skillInfo[Inventory.nameIndex((short) 2020)][0];
                break;
            }
            case 1: {
                if (this.heroLevel >= 26) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2112)][0];
                    break;
                }
                if (this.heroLevel >= 20) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2111)][0];
                    break;
                }
                if (this.heroLevel >= 15) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2110)][0];
                    break;
                }
                if (this.heroLevel < 6) break;
                result = Inventory.skillInfo[Inventory.nameIndex((short) 2100)][0];
                break;
            }
            case 2: {
                if (this.heroLevel >= 25) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2202)][0];
                    break;
                }
                if (this.heroLevel >= 20) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2211)][0];
                    break;
                }
                if (this.heroLevel >= 12) {
                    result = Inventory.skillInfo[Inventory.nameIndex((short) 2210)][0];
                    break;
                }
                if (this.heroLevel < 6) break;
                result = Inventory.skillInfo[Inventory.nameIndex((short) 2201)][0];
            }
        }
        return result;
    }

    /**
     * Grants the single skill for the current level band, unless the slot id for that band already
     * appears in skillList. It uses the same thresholds as getDescription.
     */
    public final void unlockBranchSkill() {
        switch (this.stage) {
            case 0: {
                int index = 0;
                // skillList holds skillDefs indices, and getSkillSlotId returns the index for the
                // current band, so a match means the band's skill is already learned. Below the
                // lowest band the id is -1, nothing matches, and the level tests below add
                // nothing.
                while (index < this.skillList.length) {
                    if (this.skillList[index][0] == this.getSkillSlotId()) {
                        return;
                    }
                    ++index;
                }
                if (this.heroLevel >= 25) {
                    this.addSkill((short) 2011);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2010);
                    break;
                }
                if (this.heroLevel < 15) break;
                this.addSkill((short) 2020);
                break;
            }
            case 1: {
                int index = 0;
                while (index < this.skillList.length) {
                    if (this.skillList[index][0] == this.getSkillSlotId()) {
                        return;
                    }
                    ++index;
                }
                if (this.heroLevel >= 26) {
                    this.addSkill((short) 2112);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2111);
                    break;
                }
                if (this.heroLevel >= 15) {
                    this.addSkill((short) 2110);
                    break;
                }
                if (this.heroLevel < 6) break;
                this.addSkill((short) 2100);
                break;
            }
            case 2: {
                int index = 0;
                while (index < this.skillList.length) {
                    if (this.skillList[index][0] == this.getSkillSlotId()) {
                        return;
                    }
                    ++index;
                }
                if (this.heroLevel >= 25) {
                    this.addSkill((short) 2202);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2211);
                    break;
                }
                if (this.heroLevel >= 12) {
                    this.addSkill((short) 2210);
                    break;
                }
                if (this.heroLevel < 6) break;
                this.addSkill((short) 2201);
            }
        }
    }

    /**
     * Rebuilds skillList from scratch: row 0 comes from initDefaults, then every band skill up to
     * the current level, highest band first. Stage 1 uses 25 here for its top list and adds id
     * 2121, which the band-by-band methods, with their threshold of 26, do not.
     */
    public final void initSkills() {
        this.skillList = new short[1][2];
        this.initDefaults();
        switch (this.stage) {
            case 0: {
                if (this.heroLevel >= 25) {
                    this.addSkill((short) 2020);
                    this.addSkill((short) 2010);
                    this.addSkill((short) 2011);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2020);
                    this.addSkill((short) 2010);
                    break;
                }
                if (this.heroLevel < 15) break;
                this.addSkill((short) 2020);
                break;
            }
            case 1: {
                if (this.heroLevel >= 25) {
                    this.addSkill((short) 2112);
                    this.addSkill((short) 2111);
                    this.addSkill((short) 2121);
                    this.addSkill((short) 2100);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2111);
                    this.addSkill((short) 2121);
                    this.addSkill((short) 2100);
                    break;
                }
                if (this.heroLevel >= 15) {
                    this.addSkill((short) 2121);
                    this.addSkill((short) 2100);
                    break;
                }
                if (this.heroLevel < 6) break;
                this.addSkill((short) 2100);
                break;
            }
            case 2: {
                if (this.heroLevel >= 25) {
                    this.addSkill((short) 2202);
                    this.addSkill((short) 2211);
                    this.addSkill((short) 2210);
                    this.addSkill((short) 2201);
                    break;
                }
                if (this.heroLevel >= 20) {
                    this.addSkill((short) 2211);
                    this.addSkill((short) 2210);
                    this.addSkill((short) 2201);
                    break;
                }
                if (this.heroLevel >= 12) {
                    this.addSkill((short) 2210);
                    this.addSkill((short) 2201);
                    break;
                }
                if (this.heroLevel < 6) break;
                this.addSkill((short) 2201);
            }
        }
    }

    /**
     * Keeps one effect on the animation. The same id again does nothing; a different id replaces
     * the current one through Animation.replaceEffect; with none active, the effect is added.
     * effectId and effectActive record the result for clearEffect.
     */
    public final void setEffect(int effect) {
        if (this.effectId == effect) {
            return;
        }
        if (this.effectActive) {
            Animation.replaceEffect(this.animation, this.effectId, effect);
            this.effectId = (short) effect;
        } else {
            Animation.addEffect(this.animation, effect);
            this.effectId = (short) effect;
        }
        this.effectActive = true;
    }

    /**
     * Removes the recorded effect and resets the record; with no effect recorded (-1), it does
     * nothing.
     */
    public final void clearEffect() {
        if (this.effectId == -1) {
            return;
        }
        Animation.removeEffect(this.animation, this.effectId);
        this.effectActive = false;
        this.effectId = -1;
    }

    /**
     * Returns false when DrawUtil.random(100) is below 5, and true otherwise.
     */
    public static boolean rollChance() {
        if (DrawUtil.random(100) < 5) {
            return false;
        }
        return true;
    }

    /**
     * Scales an enemy's reward by how far this hero's level is above the enemy's. A gap of 3 or
     * less, including a lower-level hero, gives the full reward; 4 gives 70% and 5 gives 30%.
     * Above 5 the result is BattleCanvas.units.length instead. A reward of 50 gives 35 at gap 4
     * and 15 at gap 5. A hero at 0 HP, or any call while BattleCanvas.isFrozen(), gets 0.
     */
    public final int getExpReward(int reward, int level) {
        if (BattleCanvas.isFrozen()) {
            return 0;
        }
        int gain = 0;
        if (this.hitPoints > 0) {
            if (this.heroLevel - level <= 3) {
                gain = reward;
            } else if (this.heroLevel - level == 4) {
                gain = reward * 7 / 10;
            } else if (this.heroLevel - level == 5) {
                gain = reward * 3 / 10;
            } else if (this.heroLevel - level > 5) {
                gain = BattleCanvas.units.length;
            }
        }
        return gain;
    }

    /**
     * Returns the skillDefs index of the current band's skill. Stage 0 gives 2, 3 and 4 from
     * levels 15, 20 and 25. Stage 1 gives 7, 8, 10 and 11 from 6, 15, 20 and 26. Stage 2 gives 13,
     * 14, 15 and 16 from 6, 12, 20 and 25. Below the first band, or for another stage, it returns
     * -1.
     */
    private int getSkillSlotId() {
        int slot = -1;
        short lvl = this.heroLevel;
        switch (this.stage) {
            case 0: {
                if (lvl >= 25) {
                    slot = 4;
                } else if (lvl >= 20) {
                    slot = 3;
                } else if (lvl >= 15) {
                    slot = 2;
                }
                break;
            }
            case 1: {
                if (lvl >= 26) {
                    slot = 11;
                } else if (lvl >= 20) {
                    slot = 10;
                } else if (lvl >= 15) {
                    slot = 8;
                } else if (lvl >= 6) {
                    slot = 7;
                }
                break;
            }
            case 2: {
                if (lvl >= 25) {
                    slot = 16;
                } else if (lvl >= 20) {
                    slot = 15;
                } else if (lvl >= 12) {
                    slot = 14;
                } else if (lvl >= 6) {
                    slot = 13;
                }
            }
        }
        return slot;
    }

    /**
     * True when the band's slot id is not yet in skillList, a band exists, and the level meets the
     * skill definition's requirement (column 4). The second loop decides on its first pass, so it
     * only matters that skillList is not empty.
     */
    public final boolean canLearnSkill() {
        short lvl = this.heroLevel;
        int i = 0;
        while (i < this.skillList.length) {
            if (this.skillList[i][0] == this.getSkillSlotId()) {
                return false;
            }
            ++i;
        }
        i = 0;
        while (i < this.skillList.length) {
            if (this.getSkillSlotId() == -1) {
                return false;
            }
            // Column 4 of the band's skill definition is compared with the level; reaching it is
            // what makes the skill learnable.
            if (lvl >= Inventory.skillDefs[this.getSkillSlotId()][4]) {
                return true;
            }
            ++i;
        }
        return false;
    }
}
