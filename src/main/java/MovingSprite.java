import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character entity with tile-collision movement, tick-driven sprite
 * animation, orbit positioning, held item slots and target selection.
 *
 * @see BaseActor
 */
public final class MovingSprite extends BaseActor {
    /** {@code true} while {@link #renderEffects} draws this actor. */
    public boolean onField;

    /** Sprite images passed to {@link Animation#draw}. */
    public Image[] frames;

    /** Animation data: frame sequences and per-frame durations. */
    public Animation animation;

    /** Step used by {@link #heal} and {@link #loseHp}; also the number drawn above the actor. */
    public short popupValue;

    /** Selects the font and height of the number drawn above the actor; 0 hides it. */
    public short effectLevel;

    public short state2;

    public short rank;

    public short[] stats;

    public int[][] slots;

    public byte facing;

    public short level;

    public byte tier;

    public byte lastChoice;

    public short bonus;

    private int[] cooldowns2;

    /** Held item keys; {@code -1} marks a free slot. */
    int[] itemIds;

    public MovingSprite() {
        this.onField = false;
        this.frames = null;
        this.animation = null;
        this.popupValue = 0;
        this.effectLevel = 0;
        this.state2 = 0;
        this.rank = 0;
        this.stats = new short[6];
        this.slots = new int[4][2];
        this.facing = 0;
        this.level = 0;
        this.tier = 0;
        this.lastChoice = -1;
        this.bonus = 0;
        this.cooldowns2 = new int[11];
        this.itemIds = new int[11];
        for (int idx = 0; idx < this.itemIds.length; idx++) {
            this.itemIds[idx] = -1;
        }
    }

    /**
     * Render this actor at its map position, then paint its frame overlay.
     * Skipped entirely when {@code inPlay} is clear or the actor lies off-screen.
     */
    public final void paint(Graphics graphics) {
        if (!this.inPlay) {
            return;
        }
        // The sprite box starts halfWidth left of the anchor and spriteTop pixels above it, so
        // the off-screen test covers the full drawn area.
        int left = this.pixelX - GameMap.cameraX - this.halfWidth;
        int top = this.pixelY - GameMap.cameraY - this.spriteTop;
        int spriteWidth = 2 * this.halfWidth;
        // Height is spriteTop plus twice halfHeight, matching the offset subtracted for top.
        int spriteHeight = this.spriteTop + (this.halfHeight << 1);
        int screenWidth = Game.screenWidth;
        int screenHeight = Game.screenHeight;
        if (!GameMap.rectsOverlap(left, top, spriteWidth, spriteHeight,
                0, 0, screenWidth, screenHeight)) {
            return;
        }
        switch (this.getState()) {
            // Both render modes draw the same way; any other mode value still falls through to
            // paintFrame without drawing the unit.
            case 0:
                this.drawUnit(graphics);
                break;
            case 1:
                this.drawUnit(graphics);
                break;
        }
        this.paintFrame(graphics);
    }

    /**
     * Draw the shadow and the current animation frame at the actor's
     * camera-relative position, then advance the animation.
     */
    private void drawUnit(Graphics graphics) {
        int screenX = this.pixelX - GameMap.cameraX;
        int screenY = this.pixelY - GameMap.cameraY;
        // Anchor 3 centres the shadow on the actor's position; the frame is drawn over it
        // afterwards.
        graphics.drawImage(BattleCanvas.shadowImage, screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
        this.mirrored = false;
        this.hasAlarm = false;
        if (this.direction == 1) {
            this.mirrored = true;
        }
        Animation.draw(graphics, this.frames, this.animation,
                this.currentFrameIndex(), screenX, screenY, this.mirrored, false);
        // sequenceWrapped becomes true only on the tick the sequence wraps back to frame 0.
        this.sequenceWrapped = this.advanceFrame();
    }

    /**
     * Read the current frame index from the animation clock.
     *
     * @return frame index within {@code animation.sequences[sequenceIndex]}
     */
    private int currentFrameIndex() {
        // sequenceIndex picks the sequence and sequenceFrame the position in it; both must stay in
        // range of the animation arrays or this throws.
        return this.animation.sequences[this.sequenceIndex][this.sequenceFrame];
    }

    /**
     * Advance the animation clock: steps {@code frameTicks} forward and
     * moves to the next frame when it exceeds the current frame's duration.
     *
     * @return {@code true} when the animation has looped
     */
    private boolean advanceFrame() {
        this.frameTicks++;
        // A frame with duration d is shown for d + 1 ticks, because the counter must exceed d
        // before advancing; for example, a duration of 2 shows the frame on three ticks.
        if (this.frameTicks > this.animation.durations[this.sequenceIndex][this.sequenceFrame]) {
            this.sequenceFrame++;
            this.frameTicks = 0;
            // On wrap the clock restarts at frame 0 and reports a loop once.
            if (this.sequenceFrame >= this.animation.sequences[this.sequenceIndex].length) {
                this.sequenceFrame = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Move by ({@code dx}, {@code dy}) one axis at a time, the axis with the
     * shorter distance first. Nothing moves while the battle canvas is frozen.
     */
    void move(short dx, short dy) {
        if (BattleCanvas.isFrozen()) {
            return;
        }
        // A pure vertical or horizontal move is one step; a zero vector on both axes does nothing.
        if (dx == 0) {
            if (dy > 0) {
                this.step(dy, (byte) 2);
                return;
            }
            if (dy < 0) {
                this.step((short) -dy, (byte) 0);
                return;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                this.step(dx, (byte) 1);
                return;
            }
            if (dx < 0) {
                this.step((short) -dx, (byte) 3);
                return;
            }
        } else if (Math.abs(dx) <= Math.abs(dy)) {
            // A smaller x distance is taken before y, so the actor slides along a wall rather than
            // stopping on the longer axis.
            if (dx > 0) {
                this.step(dx, (byte) 1);
            } else if (dx < 0) {
                this.step((short) -dx, (byte) 3);
            }
            if (dy > 0) {
                this.step(dy, (byte) 2);
                return;
            }
            if (dy < 0) {
                this.step((short) -dy, (byte) 0);
                return;
            }
        } else {
            // With a shorter y distance, y is stepped first and then x.
            if (dy > 0) {
                this.step(dy, (byte) 2);
            } else if (dy < 0) {
                this.step((short) -dy, (byte) 0);
            }
            if (dx > 0) {
                this.step(dx, (byte) 1);
                return;
            }
            if (dx < 0) {
                this.step((short) -dx, (byte) 3);
            }
        }
    }

    /**
     * Move {@code distance} pixels in {@code dir} (0 up, 1 right, 2 down,
     * 3 left) when the three points on the leading edge are walkable;
     * otherwise snap to the edge of the current 24-pixel tile.
     */
    private void step(short distance, byte dir) {
        switch (dir) {
            case 0: {
                // The three probe points span the leading edge from -halfWidth to +halfWidth, so a
                // wall narrower than halfWidth between probes is not seen.
                boolean left = GameMap.getInstance().isWalkable(this.pixelX - this.halfWidth, this.pixelY - distance - this.halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(this.pixelX, this.pixelY - distance - this.halfHeight);
                boolean right = GameMap.getInstance().isWalkable(this.pixelX + this.halfWidth, this.pixelY - distance - this.halfHeight);
                if (left && middle && right) {
                    this.pixelY -= distance;
                    return;
                }
                // When blocked, the actor snaps to one pixel inside the top of its tile; for
                // example, tileRow 3 and halfHeight 8 give 3 * 24 + 8 + 1 = 81.
                this.pixelY = this.tileRow * 24 + this.halfHeight + 1;
                return;
            }
            case 1: {
                boolean top = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY - this.halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY);
                boolean bottom = GameMap.getInstance().isWalkable(this.pixelX + distance + this.halfWidth, this.pixelY + this.halfHeight);
                if (top && middle && bottom) {
                    this.pixelX += distance;
                    return;
                }
                // Snaps to one pixel short of the right tile edge; for example, tileCol 2 and
                // halfWidth 8 give 3 * 24 - 8 - 1 = 63.
                this.pixelX = (this.tileCol + 1) * 24 - this.halfWidth - 1;
                break;
            }
            case 2: {
                boolean left = GameMap.getInstance().isWalkable(this.pixelX - this.halfWidth, this.pixelY + distance + this.halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(this.pixelX, this.pixelY + distance + this.halfHeight);
                boolean right = GameMap.getInstance().isWalkable(this.pixelX + this.halfWidth, this.pixelY + distance + this.halfHeight);
                if (left && middle && right) {
                    this.pixelY += distance;
                    return;
                }
                // Snaps to one pixel short of the bottom tile edge, mirroring the upward case.
                this.pixelY = (this.tileRow + 1) * 24 - this.halfHeight - 1;
                return;
            }
            case 3: {
                boolean top = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY - this.halfHeight);
                boolean middle = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY);
                boolean bottom = GameMap.getInstance().isWalkable(this.pixelX - distance - this.halfWidth, this.pixelY + this.halfHeight);
                if (top && middle && bottom) {
                    this.pixelX -= distance;
                    return;
                }
                // Snaps to one pixel inside the left tile edge.
                this.pixelX = this.tileCol * 24 + this.halfWidth + 1;
                return;
            }
        }
    }

    /**
     * Render the actor at its orbit position, the marker above it when
     * {@code locked}, and the {@code popupValue} number selected by
     * {@code effectLevel}.
     */
    public final void renderEffects(Graphics graphics) {
        if (!this.onField) {
            return;
        }
        // Here frameCounter and slotIndex hold the screen position set by rotate and setOrbit, not
        // map coordinates, so no camera offset applies.
        graphics.drawImage(BattleCanvas.shadowImage, this.frameCounter, this.slotIndex, Graphics.VCENTER | Graphics.HCENTER);
        // The clip is reset to the full screen before drawing, so earlier clipping from
        // BattleCanvas.drawRegion does not cut the sprite.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        this.mirrored = false;
        this.hasAlarm = false;
        if (this.direction == 1) {
            this.mirrored = true;
        }
        Animation.draw(graphics, this.frames, this.animation,
                this.currentFrameIndex(), this.frameCounter, this.slotIndex, this.mirrored, false);
        this.sequenceWrapped = this.advanceFrame();
        if (this.locked) {
            // Stages 13 and 16 raise the marker 66 pixels instead of 40; tick % 4 bobs it
            // through 4 pixel rows.
            if ((this.stage != 13) && (this.stage != 16)) {
                graphics.drawImage(Game.markerImage, this.frameCounter - Game.markerImage.getWidth() / 2,
                        this.slotIndex - 40 - Game.markerImage.getHeight() - Game.tick % 4, 0);
            } else {
                graphics.drawImage(Game.markerImage, this.frameCounter - Game.markerImage.getWidth() / 2,
                        this.slotIndex - 66 - Game.markerImage.getHeight() - Game.tick % 4, 0);
            }
        }
        // Phases 0 and 1 show no number.
        if ((BattleCanvas.getInstance().getPhase() == 0) || (BattleCanvas.getInstance().getPhase() == 1)) {
            return;
        }
        // Each digit is treated as 6 pixels wide from centre, so the trailing glyph sits at
        // frameCounter - digitCount * 6.
        int digitCount = GameMenu.digitCount(this.popupValue);
        Image font = BattleCanvas.digitFont;
        Image fontBold = BattleCanvas.digitFontBold;
        int yOffset = 50;
        if (BaseActor.criticalHit && (BattleCanvas.getInstance().getPhase() == 6)) {
            font = BattleCanvas.critDigitFont;
            fontBold = BattleCanvas.altDigitFont;
            // This font adds one to the digit count, shifting the trailing glyph a further 6
            // pixels left.
            digitCount = GameMenu.digitCount(this.popupValue) + 1;
            yOffset = 60;
        } else if (BaseActor.skillHit && (BattleCanvas.getInstance().getPhase() == 6)) {
            font = BattleCanvas.hitDigitFont;
            fontBold = BattleCanvas.hitDigitFontBold;
            yOffset = 56;
        } else if (BattleCanvas.actionType == 1) {
            font = BattleCanvas.modeDigitFont;
            fontBold = BattleCanvas.modeDigitFontBold;
            yOffset = 56;
        }
        // The last of the 11 glyphs in each font image is drawn after the number.
        if (this.effectLevel > 0) {
            // Levels 1 to 6 use the bold font and 7 to 10 the plain one; higher levels sit closer
            // to 40 pixels above the actor, from 60 down to 42, and values above 10 draw nothing.
            switch (this.effectLevel) {
                default:
                    break;
                case 1:
                case 2:
                    BaseActor.drawCentered(graphics, fontBold, this.popupValue, this.frameCounter, this.slotIndex - 40 - 20);
                    BattleCanvas.drawRegion(graphics, fontBold, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 20,
                            fontBold.getWidth() / 11 * 10, 0, fontBold.getWidth() / 11, fontBold.getHeight());
                    break;
                case 3:
                case 4:
                    BaseActor.drawCentered(graphics, fontBold, this.popupValue, this.frameCounter, this.slotIndex - 40 - 19);
                    BattleCanvas.drawRegion(graphics, fontBold, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 19,
                            fontBold.getWidth() / 11 * 10, 0, fontBold.getWidth() / 11, fontBold.getHeight());
                    return;
                case 5:
                case 6:
                    BaseActor.drawCentered(graphics, fontBold, this.popupValue, this.frameCounter, this.slotIndex - 40 - 18);
                    BattleCanvas.drawRegion(graphics, fontBold, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 18,
                            fontBold.getWidth() / 11 * 10, 0, fontBold.getWidth() / 11, fontBold.getHeight());
                    return;
                case 7:
                    BaseActor.drawCentered(graphics, font, this.popupValue, this.frameCounter, this.slotIndex - 40 - 16);
                    BattleCanvas.drawRegion(graphics, font, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 16,
                            font.getWidth() / 11 * 10, 0, font.getWidth() / 11, font.getHeight());
                    return;
                case 8:
                    BaseActor.drawCentered(graphics, font, this.popupValue, this.frameCounter, this.slotIndex - 40 - 8);
                    BattleCanvas.drawRegion(graphics, font, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 8,
                            font.getWidth() / 11 * 10, 0, font.getWidth() / 11, font.getHeight());
                    return;
                case 9:
                    BaseActor.drawCentered(graphics, font, this.popupValue, this.frameCounter, this.slotIndex - 40 - 4);
                    BattleCanvas.drawRegion(graphics, font, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 4,
                            font.getWidth() / 11 * 10, 0, font.getWidth() / 11, font.getHeight());
                    return;
                case 10:
                    BaseActor.drawCentered(graphics, font, this.popupValue, this.frameCounter, this.slotIndex - 40 - 2);
                    BattleCanvas.drawRegion(graphics, font, this.frameCounter - digitCount * 6, this.slotIndex - yOffset - 2,
                            font.getWidth() / 11 * 10, 0, font.getWidth() / 11, font.getHeight());
                    return;
            }
        }
    }

    /**
     * Store {@code BattleCanvas.lastItemKey} in the first free slot of
     * {@code itemIds} and clear it. Does nothing while pickups are blocked,
     * when slot 10 is occupied, or when the key is already held.
     */
    public final void collectItem() {
        if (BattleCanvas.isPickupBlocked()) {
            return;
        }
        // Slot 10 being taken counts as full even if earlier slots are free.
        if (this.itemIds[10] != -1) {
            return;
        }
        // A duplicate key leaves lastItemKey set, so it is not consumed.
        for (int idx = 0; idx < this.itemIds.length; idx++) {
            if (BattleCanvas.lastItemKey == this.itemIds[idx]) {
                return;
            }
        }
        for (int idx = 0; idx < this.itemIds.length; idx++) {
            if (this.itemIds[idx] == -1) {
                this.itemIds[idx] = BattleCanvas.lastItemKey;
                break;
            }
        }
        // The key is cleared even when no free slot was found.
        BattleCanvas.lastItemKey = -1;
    }

    /**
     * Remove a collected item from the slot array.
     *
     * @param key item key to remove
     */
    public final void removeItem(int key) {
        for (int idx = 0; idx < this.itemIds.length; idx++) {
            if (this.itemIds[idx] == key) {
                // Every slot holding the key is freed, not just the first.
                this.itemIds[idx] = -1;
            }
        }
    }

    /**
     * Look up the animation value of the current frame.
     *
     * @param row unused
     * @return value from {@link Animation#frameValue}
     */
    public final int sampleFrame(int row) {
        return Animation.frameValue(this.animation, this.sequenceIndex, this.sequenceFrame, 0);
    }

    /**
     * Set {@code hitPoints} clamped to {@code [0, getMaxHp()]}.
     */
    private void setHpClamped(int hp) {
        // The short cast happens before clamping, so an int outside the short range wraps first
        // and may then clamp to the wrong end.
        this.hitPoints = (short) hp;
        // getMaxHp returns 0 while frozen, so any value is clamped down to 0 then.
        if (this.hitPoints > this.getMaxHp()) {
            this.hitPoints = (short) this.getMaxHp();
        }
        if (this.hitPoints < 0) {
            this.hitPoints = 0;
        }
    }

    /**
     * Advance the orbit angle by {@code delta} degrees and place the actor
     * on the ellipse around (120, 210); faces 0 for angles in (0, 180), else 2.
     */
    public final void rotate(int delta) {
        // Position is computed from the unnormalised angle, and normalisation only affects the
        // facing test below.
        this.orbitAngle += delta;
        // 25736 / 360 converts degrees to the 4096-scaled angle unit
        int offX = this.orbitRadiusX * MathUtil.cos(25736 * this.orbitAngle / 360) / 4096;
        int offY = this.orbitRadiusY * MathUtil.sin(25736 * this.orbitAngle / 360) / 4096;
        this.frameCounter = offX + 120;
        this.slotIndex = offY + 210;
        // Adding 360 once only corrects angles down to -360; a value of exactly 360 is kept and
        // faces 2.
        if (this.orbitAngle < 0) {
            this.orbitAngle += 360;
        }
        if (this.orbitAngle > 360) {
            this.orbitAngle %= 360;
        }
        // Angles of 0 and 180 themselves face 2.
        if ((this.orbitAngle > 0) && (this.orbitAngle < 180)) {
            this.setDirection((byte) 0);
            return;
        }
        this.setDirection((byte) 2);
    }

    /**
     * Set the orbit angle and radii and place the actor on the ellipse
     * around (120, 210); faces 0 for angles in (0, 180), else 2.
     */
    public final void setOrbit(int orbitAngle, int radiusX, int radiusY) {
        this.orbitAngle = orbitAngle;
        this.orbitRadiusX = radiusX;
        this.orbitRadiusY = radiusY;
        int offX = radiusX * MathUtil.cos(25736 * this.orbitAngle / 360) / 4096;
        int offY = radiusY * MathUtil.sin(25736 * this.orbitAngle / 360) / 4096;
        this.frameCounter = offX + 120;
        this.slotIndex = offY + 210;
        if (this.orbitAngle < 0) {
            this.orbitAngle += 360;
        }
        if (this.orbitAngle > 360) {
            this.orbitAngle %= 360;
        }
        if ((this.orbitAngle > 0) && (this.orbitAngle < 180)) {
            this.setDirection((byte) 0);
            return;
        }
        this.setDirection((byte) 2);
    }

    /** Subtract {@code popupValue} from {@code hitPoints} and clamp. */
    public final void loseHp() {
        // hitPoints is a short, so this subtraction can wrap before the clamp sees it.
        this.hitPoints -= this.popupValue;
        this.setHpClamped(this.hitPoints);
    }

    /** Add {@code popupValue} to {@code hitPoints} and clamp. */
    public final void heal() {
        this.hitPoints += this.popupValue;
        this.setHpClamped(this.hitPoints);
    }

    /**
     * Pick the index of a unit in {@code Game.party} with a positive
     * {@code hitPoints}: 1 random, 2 lowest and 3 highest {@code hitPoints},
     * 4 lowest and 5 highest {@code getAttack()}, 6 highest {@code getDefense()},
     * 7 element match (random otherwise).
     *
     * @return unit index, or {@code -1} when none qualifies
     */
    public final short pickTarget(int strategy) {
        short target = -1;
        switch (strategy) {
            case 1: {
                int pick = DrawUtil.random(Game.party.length);
                // Scans downward, wrapping, from a random start to the nearest unit with positive
                // hitPoints; after every unit has been looked at, none qualifies.
                for (int tries = Game.party.length; Game.party[pick].hitPoints <= 0; ) {
                    if (--tries == 0) {
                        pick = -1;
                        break;
                    }
                    pick--;
                    if (pick < 0) {
                        pick = Game.party.length - 1;
                    }
                }
                target = (short) pick;
                break;
            }
            case 2: {
                short min = -1;
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    if (hp > 0) {
                        // min == -1 marks that no candidate has been found yet.
                        if (min == -1) {
                            min = hp;
                            target = idx;
                        } else if (min > hp) {
                            min = hp;
                            target = idx;
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starting max at 1 with <= means ties go to the later index.
                short max = 1;
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    if (hp > 0) {
                        if (max <= hp) {
                            max = hp;
                            target = idx;
                        }
                    }
                }
                break;
            }
            case 4: {
                int min = -1;
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    int metric = Game.party[idx].getAttack();
                    if (hp > 0) {
                        if (min == -1) {
                            min = metric;
                            target = idx;
                        } else if (min > metric) {
                            min = metric;
                            target = idx;
                        }
                    }
                }
                break;
            }
            case 5: {
                // Strict < here means ties keep the earlier index, and a power below 2 is never
                // chosen.
                int max = 1;
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    int metric = Game.party[idx].getAttack();
                    if (hp > 0 && max < metric) {
                        max = metric;
                        target = idx;
                    }
                }
                break;
            }
            case 6: {
                int max = 1;
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    int metric = Game.party[idx].getDefense();
                    if (hp > 0 && max <= metric) {
                        max = metric;
                        target = idx;
                    }
                }
                break;
            }
            case 7: {
                // A match ends the scan; a mismatch rolls a random live unit for now, or -1 if none
                // is alive.
                for (short idx = 0; idx < Game.party.length; idx++) {
                    short hp = Game.party[idx].hitPoints;
                    int element = this.getElementType();
                    int weaponKind = Game.party[idx].getWeaponKind();
                    // Element 0 matches 1, 1 matches 2 and 2 matches 0.
                    if (hp > 0 && (element == 0 && weaponKind == 1 || element == 1 && weaponKind == 2 || element == 2 && weaponKind == 0)) {
                        target = idx;
                        break;
                    } else {
                        int pick = DrawUtil.random(Game.party.length);
                        for (int tries = Game.party.length; Game.party[pick].hitPoints <= 0; ) {
                            if (--tries == 0) {
                                pick = -1;
                                break;
                            }
                            pick--;
                            if (pick < 0) {
                                pick = Game.party.length - 1;
                            }
                        }
                        target = (short) pick;
                    }
                }
                break;
            }
        }
        return target;
    }

    /** Attack value from the unit table adjusted by active effects, clamped to {@code [1, 99]}. */
    public final int computeDamage() {
        // Unit rows are indexed by stage - 3, so stage must be at least 3.
        int dmg = BattleCanvas.unitTable[this.stage - 3][5];
        if (this.cooldowns[BaseActor.stateTwo] > 0) {
            dmg += ((Inventory.spellDefs[2][2] + 1)
                    * Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectMultiplierColumn])
                    + Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectBaseColumn];
        }
        if (this.cooldowns[BaseActor.stateTwentyTwo] > 0) {
            dmg -= (10 * Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectMultiplierColumn])
                    + Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectBaseColumn];
        }
        if (this.cooldowns[BaseActor.stateTwentyEight] > 0) {
            dmg -= Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectMultiplierColumn]
                    + Inventory.effectTable[Inventory.enemyAttackEffectRow][Inventory.effectBaseColumn];
        }
        int key = BattleCanvas.unitTable[this.stage - 3][0];
        int idx = Math.abs(BattleCanvas.unitTable[this.stage - 3][17]);
        int tierMul = Inventory.effectTable[idx][1];
        int tierBase = Inventory.effectTable[idx][2];
        int bonus = 0;
        if (this.cooldowns[BaseActor.stateTwentySix] > 0) {
            if (key == 10) {
                bonus = BattleCanvas.unitTable[this.stage - 3][18] * tierMul + tierBase;
            }
        }
        dmg += bonus;
        // The result is always in [1, 99].
        if (dmg <= 0) {
            dmg = 1;
        }
        if (dmg >= 99) {
            dmg = 99;
        }
        return dmg;
    }

    /**
     * Maximum value from the unit table: column 7 times {@code lastTileCode}
     * plus column 8; 0 while the battle canvas is frozen.
     */
    public final int getMaxHp() {
        if (BattleCanvas.isFrozen()) {
            return 0;
        }
        // For example, column 7 = 5, lastTileCode = 4 and column 8 = 10 give 30.
        return BattleCanvas.unitTable[this.stage - 3][7] * this.lastTileCode
                + BattleCanvas.unitTable[this.stage - 3][8];
    }

    /** Random element kind from {@code DrawUtil.randomInt(0, 2)}. */
    private static int randomKind() {
        return (byte) DrawUtil.randomInt(0, 2);
    }

    /**
     * Element bonus: 70 for a random element when column 9 of the unit row
     * is negative, otherwise the first positive value of columns 9 to 11.
     */
    public final int getElementBonus() {
        int kind = randomKind();
        // A negative column 9 means random element, but all three kinds return the same 70.
        if (BattleCanvas.unitTable[this.stage - 3][9] < 0) {
            if (kind == 0) {
                return 70;
            }
            if (kind == 1) {
                return 70;
            }
            if (kind == 2) {
                return 70;
            }
        } else {
            // The columns are checked in order 9, 10, 11; if all are 0 the result is 0.
            if (BattleCanvas.unitTable[this.stage - 3][9] > 0) {
                return BattleCanvas.unitTable[this.stage - 3][9];
            }
            if (BattleCanvas.unitTable[this.stage - 3][10] > 0) {
                return BattleCanvas.unitTable[this.stage - 3][10];
            }
            if (BattleCanvas.unitTable[this.stage - 3][11] > 0) {
                return BattleCanvas.unitTable[this.stage - 3][11];
            }
        }
        return 0;
    }

    /**
     * Element type: random when column 9 of the unit row is negative,
     * otherwise the index (0 to 2) of the first positive column of 9 to 11.
     */
    public final int getElementType() {
        // With all three columns 0 the type defaults to 0.
        int result = 0;
        int kind = randomKind();
        if (BattleCanvas.unitTable[this.stage - 3][9] < 0) {
            if (kind == 0) {
                result = 0;
            } else if (kind == 1) {
                result = 1;
            } else if (kind == 2) {
                result = 2;
            }
        } else if (BattleCanvas.unitTable[this.stage - 3][9] > 0) {
            result = 0;
        } else if (BattleCanvas.unitTable[this.stage - 3][10] > 0) {
            result = 1;
        } else if (BattleCanvas.unitTable[this.stage - 3][11] > 0) {
            result = 2;
        }
        return result;
    }

    /** Returns column 16 of the unit row about half the time, otherwise 1. */
    public final int rollValue() {
        short value = BattleCanvas.unitTable[this.stage - 3][16];
        int dice = DrawUtil.random(100);
        // Only dice 51 to 99 pass, which is 49 of the 100 values.
        if (50 < dice) {
            return value;
        }
        return 1;
    }

    /** Returns {@code false} with a 5% chance, {@code true} otherwise. */
    public static boolean rollChance() {
        int critCheck = DrawUtil.random(100);
        // Values 0 to 4 fail, which is exactly 5 of 100.
        if (critCheck < 5) {
            return false;
        }
        return true;
    }
}
