/*
 * Sets up, steps and draws one scene object whose kind is chosen by its first parameter. Kinds
 * include a platform that carries the hero along a path, a three-tile block that moves up and
 * down, two-tile barriers that open when triggered, switches, boxes, walls and fire, and looping
 * animations, some of which hurt the hero or walk between two points. applyState copies the
 * parameters, loads the kind's shared images, places the object on the 24-pixel tile grid,
 * restores saved progress through queryCell and marks map tiles. After that, updateState runs one
 * tick of the kind's state machine, paint draws it and advances its animation, onTrigger starts an
 * action, and isFinished reports when that action is over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance position, state and animation counters are inherited from BaseActor. The fields
 * declared here add the parameter copy and the path data that kinds 4, 216 and 217 use.
 */
public final class PathActor extends BaseActor {
    /** Pixel positions walked between by kinds 216 and 217: [0] start, [1] target. */
    private int[][] targets = new int[2][2];
    /**
     * All image and animation fields are static, so every object of one kind shares a single set.
     * Kinds whose case tests for null load their set once. Kinds 0, 6, 200 and 203 to 208 load
     * again on every applyState call and replace the shared reference.
     */
    private static Image fireFrame;
    private static Image boxFrame;
    private static Image boxAltFrame;
    private static Image wallFrame;
    private static Image wallFrameA;
    private static Image wallFrameB;
    private static Image futaiFrame1;
    private static Image futaiFrame2;
    private static Image ftfFrame;
    private static Image jiguanmenFrame;
    private static Image jiguanmenAltFrame;
    /**
     * Each frames array is paired with the Animation loaded alongside it, and paint passes both to
     * Animation.draw. The Animation's sequences and durations tables drive the frame counters.
     */
    private static Image[] huobaFrames = null;
    private static Animation huobaAnim = null;
    private static Image[] lazhuFrames = null;
    private static Animation lazhuAnim = null;
    private static Image[] menFrames = null;
    private static Animation menAnim = null;
    private static Image[] jiguanFrames = null;
    private static Animation jiguanAnim = null;
    private static Image[] penghuoFrames = null;
    private static Animation penghuoAnim = null;
    private static Image[] yanjiangFrames = null;
    private static Animation yanjiangAnim = null;
    private static Image[] kuangkenFrames = null;
    private static Animation kuangkenAnim = null;
    private static Image[] qipaoFrames = null;
    private static Animation qipaoAnim = null;
    private static Image[] shikuaiFrames = null;
    private static Animation shikuaiAnim = null;
    private static Image[] pubuFrames = null;
    private static Animation pubuAnim = null;
    private static Image[] hehuaFrames = null;
    private static Animation hehuaAnim = null;
    private static Image[] huaFrames = null;
    private static Animation huaAnim = null;
    private static Image[] hudieFrames = null;
    private static Animation hudieAnim = null;
    private static Image[] gouFrames = null;
    private static Animation gouAnim = null;
    private static Image[] jiFrames = null;
    private static Animation jiAnim = null;
    /** Parameters this object was created with; args[0] selects the kind. */
    public short[] args;
    /** Row offsets cycled through by kind 4: 0 stays, 1 one row lower, 2 one row higher. */
    private byte[] pathDirs = null;
    /** Kind 217: 0 waiting, 1 walking right, 2 walking left. */
    private byte moveMode = 0;
    /** Kind 216: index into targets of the current destination. */
    private byte targetIndex = 0;
    /**
     * Builds this object from e, which is copied element by element into a new args array. Kinds
     * below 200 take their tile row and column from args[2] and args[3], and every one of them
     * except kind 10 also takes args[1] as the index of its saved cell. Kinds 200 and up take the
     * row and column from args[1] and args[2] and keep no saved cell. Any exception, such as a
     * missing image resource or an args array too short for its kind, is caught and ends setup
     * silently, leaving whatever fields were already set.
     */
    public final void applyState(short[] e) {
        try {
            args = new short[e.length];
            System.arraycopy(e, 0, args, 0, args.length);
            stage = args[0];
            // paint draws nothing until inPlay is true. state is cleared before the kind's case
            // runs, and that case may then replace it with a saved value.
            inPlay = true;
            state = 0;
            switch(stage) {
            case 0:
                // Kind 0 moves along row and column pairs held in args from index 2 onwards, and
                // it carries the hero with it.
                futaiFrame1 = Image.createImage("/futai1.png");
                futaiFrame2 = Image.createImage("/futai2.png");
                spawnCount = args[1];
                state = 0;
                // The saved cell records which end of the path the platform last stopped at. A
                // value of 0 places it on the first pair, with pathStart 4 aiming at the second
                // pair. Any other value places it on the last pair, with pathStart aiming at the
                // pair before that one. Example: with ten args the pairs start at 2, 4, 6 and 8,
                // so the far end is at args[8], args[9] and pathStart is 6.
                if(queryCell(stage, spawnCount) == 0)
                {
                    placeAtTile(args[2], args[3]);
                    pathStart = 4;
                } else
                {
                    placeAtTile(args[args.length - 2], args[args.length - 1]);
                    pathStart = (short)(args.length - 4);
                }
                // The platform's own tile is set to 0. updateState keeps this pattern as it moves,
                // writing 1 on each tile it leaves and 0 on each tile it enters.
                GameMap.getInstance().setTile(tileRow, tileCol, (short)0);
                break;

            case 1:
                if(menAnim == null)
                {
                    menFrames = Animation.loadFrames(menAnim = Animation.load("/men.ct"), "/men.pkg", "men");
                }
                // stepMode is set to 0 here, so isFinished reports kind 1 as done from the moment
                // it is created.
                stepMode = 0;
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                // A saved 0 means the open action has not run yet. In that case sequence 1 is
                // shown and both this tile and the one to its right are set to 1. Otherwise the
                // object goes straight to the end state 1 with sequence 2, and those two tiles are
                // not written.
                if(queryCell(stage, spawnCount) == 0)
                {
                    setSequence((short)1);
                    state = 0;
                    GameMap.getInstance().setTile(tileRow, tileCol, (short)1);
                    GameMap.getInstance().setTile(tileRow, tileCol + 1, (short)1);
                } else
                {
                    state = 1;
                    setSequence((short)2);
                }
                break;

            case 2:
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                // Kinds 2, 3 and 5 take their state directly from the saved cell, cast to byte, so
                // a stored 1 comes back already switched.
                state = (byte)queryCell(stage, spawnCount);
                break;

            case 3:
                if(fireFrame == null)
                {
                    fireFrame = ImageLoader.loadImage("/fire_1.mpng");
                }
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                // A saved 1 puts the fire straight into state 1, the only state in which paint and
                // updateState animate it.
                state = (byte)queryCell(stage, spawnCount);
                break;

            case 4:
                // The saved cell for kind 4 holds a code from pathDirs, not an index, and the
                // branches below map it back to an index: code 0 gives index 0, code 1 gives index
                // 1 and code 2 gives index 3. Code 0 is also stored when the block arrives at
                // index 2. Because that code always reloads as index 0, the first move after
                // reloading from the middle row goes down.
                pathDirs = new byte[] {
                    0, 1, 0, 2
                };
                spawnCount = args[1];
                state = (byte)queryCell(stage, spawnCount);
                if(state == 0)
                {
                    pathStart = 0;
                    placeAtTile(args[2], args[3]);
                } else
                if(state == 1)
                {
                    pathStart = 1;
                    placeAtTile(args[2] + 1, args[3]);
                } else
                {
                    pathStart = 3;
                    placeAtTile(args[2] - 1, args[3]);
                }
                // state is reset to 0 after it has been used as the saved code, so the block
                // always starts idle and waits for a trigger.
                state = 0;
                frameLeft = 0;
                // The block fills three tiles in one column, starting at its own row. This matches
                // the 24 by 72 rectangle that paint fills.
                GameMap.getInstance().setTile(tileRow, tileCol, (short)1);
                GameMap.getInstance().setTile(tileRow + 1, tileCol, (short)1);
                GameMap.getInstance().setTile(tileRow + 2, tileCol, (short)1);
                break;

            case 5:
                if(boxFrame == null)
                {
                    boxFrame = ImageLoader.loadImage("/box_1.mpng");
                    boxAltFrame = ImageLoader.loadImage("/box1_1.mpng");
                }
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                state = (byte)queryCell(stage, spawnCount);
                // The box sets its tile to 1 on every load, whatever its saved state is.
                GameMap.getInstance().setTile(tileRow, tileCol, (short)1);
                break;

            case 6:
                // When args[4] is 0, args[5] chooses the wall image, and only the values 5000 and
                // 5001 load one. Any other args[4] loads wallFrame. paint makes the same choice,
                // so an args[5] other than those two draws nothing.
                if(args[4] == 0)
                {
                    switch(args[5])
                    {
                    case 5000:
                        wallFrameA = ImageLoader.loadImage("/w_2_1.mpng");
                        break;

                    case 5001:
                        wallFrameB = ImageLoader.loadImage("/w_3_1.mpng");
                        break;
                    }
                } else
                {
                    wallFrame = ImageLoader.loadImage("/w_1_1.mpng");
                }
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                // Kind 6 reads its cell through slot 2 in queryCell. onTrigger stores the variant
                // state 1, 2 or 3 there, and that value is restored as state here.
                state = (byte)queryCell(stage, spawnCount);
                break;

            case 7:
                if(jiguanAnim == null)
                {
                    jiguanFrames = Animation.loadFrames(jiguanAnim = Animation.load("/jiguan.ct"), "/jiguan.pkg", "jiguan");
                }
                spawnCount = args[1];
                // placeAtTileOffset anchors the object at the bottom-right corner of its tile. A
                // saved 0 gives sequence 1 in state 0. Otherwise it gives sequence 2 in state 1,
                // the same pair that updateState sets once the trigger sequence has wrapped.
                placeAtTileOffset(args[2], args[3]);
                if(queryCell(stage, spawnCount) == 0)
                {
                    setSequence((short)1);
                    state = 0;
                } else
                {
                    setSequence((short)2);
                    state = 1;
                }
                break;

            case 8:
                if(lazhuAnim == null)
                {
                    lazhuFrames = Animation.loadFrames(lazhuAnim = Animation.load("/lazhu.ct"), "/lazhu.pkg", "lazhu");
                }
                spawnCount = args[1];
                // Kind 8 does not read its cell here, so state stays 0 until a trigger arrives,
                // whatever value was saved.
                placeCentered(args[2], args[3]);
                break;

            case 9:
                if(jiguanmenFrame == null)
                {
                    jiguanmenFrame = ImageLoader.loadImage("/jiguanmen_1.mpng");
                }
                if(jiguanmenAltFrame == null)
                {
                    jiguanmenAltFrame = ImageLoader.loadImage("/jiguanmen1_1.mpng");
                }
                stepMode = 0;
                spawnCount = args[1];
                placeAtTile(args[2], args[3]);
                // While its cell is 0, kind 9 blocks its tile and the tile to the right, as kind 1
                // does, but it uses still images. In state 1, paint draws nothing at all.
                if(queryCell(stage, spawnCount) == 0)
                {
                    state = 0;
                    GameMap.getInstance().setTile(tileRow, tileCol, (short)1);
                    GameMap.getInstance().setTile(tileRow, tileCol + 1, (short)1);
                } else
                {
                    state = 1;
                }
                break;

            case 10:
                if(huobaAnim == null)
                {
                    huobaFrames = Animation.loadFrames(huobaAnim = Animation.load("/huoba.ct"), "/huoba.pkg", "huoba");
                }
                // Kind 10 is placed directly. Example: row 2, column 3 gives pixel (84, 96). paint
                // then draws it 24 higher, at (84, 72), which is the same point placeCentered
                // would give for that tile.
                tileRow = args[2];
                tileCol = args[3];
                pixelX = 24 * tileCol + 24 / 2;
                pixelY = 24 * tileRow + 24 * 2;
                setSequence((short)0);
                break;

            case 200:
                // Kind 200 creates its image anew on every call and is drawn from the tile's
                // top-left corner.
                ftfFrame = Image.createImage("/ftf.png");
                placeAtTile(args[1], args[2]);
                break;

            case 201:
                if(penghuoAnim == null)
                {
                    penghuoFrames = Animation.loadFrames(penghuoAnim = Animation.load("/penghuo.ct"), "/penghuo.pkg", "penghuo");
                }

                // The half sizes define a 32 by 16 box centred on the object's position.
                // updateState tests the hero against this box.
                halfWidth = 16;
                halfHeight = 8;
                // Kinds 201 to 203 and 205 to 211 are placed with BaseActor.setTile rather than
                // with the local placement helpers.
                setTile(args[1], args[2]);
                setSequence((short)0);
                // frameLeft 0 arms the damage latch that updateState sets after a hit. paint
                // clears it again each time the animation loops.
                frameLeft = 0;
                // advance the animation by args[5] ticks
                int penghuoTicks = 0;
                // This loop repeats paint's frame step without touching sequenceWrapped, so
                // objects of the same kind can start at different frames, and a count of 0 leaves
                // the first frame in place. Example, starting from frameTicks 0 with a first frame
                // of duration 2: the count reaches 3 on the third tick, which is above 2, so the
                // frame moves on and the count resets. A fourth tick leaves the count at 1.
                while(penghuoTicks != args[5])
                {
                    penghuoTicks++;
                    frameTicks++;
                    if(frameTicks > penghuoAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= penghuoAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 202:
                if(yanjiangAnim == null)
                {
                    yanjiangFrames = Animation.loadFrames(yanjiangAnim = Animation.load("/yjpl.ct"), "/yjpl.pkg", "yanjiang");
                }
                setTile(args[1], args[2]);
                setSequence((short)0);
                break;

            case 203:
                yanjiangFrames = Animation.loadFrames(yanjiangAnim = Animation.load("/yjpl.ct"), "/yjpl.pkg", "yanjiang");
                setTile(args[1], args[2]);
                setSequence((short)1);
                break;

            case 204:
                kuangkenFrames = Animation.loadFrames(kuangkenAnim = Animation.load("/yjdm.ct"), "/yjdm.pkg", "kuangken");
                placeAtTile(args[1], args[2]);
                setSequence((short)0);
                break;

            case 205:
                qipaoFrames = Animation.loadFrames(qipaoAnim = Animation.load("/yjqp.ct"), "/yjqp.pkg", "qipao");
                setTile(args[1], args[2]);
                setSequence((short)1);
                break;

            case 206:
                qipaoFrames = Animation.loadFrames(qipaoAnim = Animation.load("/yjqp.ct"), "/yjqp.pkg", "qipao");
                setTile(args[1], args[2]);
                setSequence((short)0);
                break;

            case 207:
                shikuaiFrames = Animation.loadFrames(shikuaiAnim = Animation.load("/yjsk.ct"), "/yjsk.pkg", "shikuai");
                setTile(args[1], args[2]);
                setSequence((short)1);
                break;

            case 208:
                shikuaiFrames = Animation.loadFrames(shikuaiAnim = Animation.load("/yjsk.ct"), "/yjsk.pkg", "shikuai");
                setTile(args[1], args[2]);
                setSequence((short)0);
                break;

            case 209:
                // Kinds 209 to 212 share one animation and differ only in the sequence they use, 0
                // to 3. Kind 212 alone is anchored at its tile's bottom-right corner.
                if(pubuFrames == null)
                {
                    pubuFrames = Animation.loadFrames(pubuAnim = Animation.load("/pubu.ct"), "/pubu_0_1.mpng", 0);
                }

                setTile(args[1], args[2]);
                setSequence((short)0);
                // advance the animation by args[5] ticks
                int pubu0Ticks = 0;
                while(pubu0Ticks != args[5])
                {
                    pubu0Ticks++;
                    frameTicks++;
                    if(frameTicks > pubuAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= pubuAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 210:
                if(pubuFrames == null)
                {
                    pubuFrames = Animation.loadFrames(pubuAnim = Animation.load("/pubu.ct"), "/pubu_0_1.mpng", 0);
                }

                setTile(args[1], args[2]);
                setSequence((short)1);
                // advance the animation by args[5] ticks
                int pubu1Ticks = 0;
                while(pubu1Ticks != args[5])
                {
                    pubu1Ticks++;
                    frameTicks++;
                    if(frameTicks > pubuAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= pubuAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 211:
                if(pubuFrames == null)
                {
                    pubuFrames = Animation.loadFrames(pubuAnim = Animation.load("/pubu.ct"), "/pubu_0_1.mpng", 0);
                }

                setTile(args[1], args[2]);
                setSequence((short)2);
                // advance the animation by args[5] ticks
                int pubu2Ticks = 0;
                while(pubu2Ticks != args[5])
                {
                    pubu2Ticks++;
                    frameTicks++;
                    if(frameTicks > pubuAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= pubuAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 212:
                if(pubuFrames == null)
                {
                    pubuFrames = Animation.loadFrames(pubuAnim = Animation.load("/pubu.ct"), "/pubu_0_1.mpng", 0);
                }

                placeAtTileOffset(args[1], args[2]);
                setSequence((short)3);
                // advance the animation by args[5] ticks
                int pubu3Ticks = 0;
                while(pubu3Ticks != args[5])
                {
                    pubu3Ticks++;
                    frameTicks++;
                    if(frameTicks > pubuAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= pubuAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 213:
                if(hehuaFrames == null)
                {
                    hehuaFrames = Animation.loadFrames(hehuaAnim = Animation.load("/hehua.ct"), "/hehua.pkg", "hehua");
                }

                // Kinds 213 and 215 are anchored at the tile's bottom-right corner. paint then
                // draws them 12 pixels to the left of that point and args[4] pixels below it.
                placeAtTileOffset(args[1], args[2]);
                setSequence((short)0);
                // advance the animation by args[5] ticks
                int hehuaTicks = 0;
                while(hehuaTicks != args[5])
                {
                    hehuaTicks++;
                    frameTicks++;
                    if(frameTicks > hehuaAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= hehuaAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 214:
                if(huaFrames == null)
                {
                    huaFrames = Animation.loadFrames(huaAnim = Animation.load("/hua.ct"), "/hua.pkg", "hua");
                }

                placeCentered(args[1], args[2]);
                setSequence((short)0);
                // Kind 214 marks its tile with 1 on every load.
                GameMap.getInstance().setTile(tileRow, tileCol, (short)1);
                // advance the animation by args[5] ticks
                int huaTicks = 0;
                while(huaTicks != args[5])
                {
                    huaTicks++;
                    frameTicks++;
                    if(frameTicks > huaAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= huaAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 215:
                if(hudieFrames == null)
                {
                    hudieFrames = Animation.loadFrames(hudieAnim = Animation.load("/hudie.ct"), "/hudie.pkg", "hudie");
                }

                placeAtTileOffset(args[1], args[2]);
                setSequence((short)0);
                // advance the animation by args[5] ticks
                int hudieTicks = 0;
                while(hudieTicks != args[5])
                {
                    hudieTicks++;
                    frameTicks++;
                    if(frameTicks > hudieAnim.durations[sequenceIndex][sequenceFrame])
                    {
                        sequenceFrame++;
                        frameTicks = 0;
                        if(sequenceFrame >= hudieAnim.sequences[sequenceIndex].length)
                        {
                            sequenceFrame = 0;
                        }
                    }
                }
                break;

            case 216:
                if(gouFrames == null)
                {
                    gouFrames = Animation.loadFrames(gouAnim = Animation.load("/gou.ct"), "/gou.pkg", "gou");
                }

                placeCentered(args[1], args[2]);
                // targets[1] uses the same formula as placeCentered, applied to row args[3] and
                // column args[4], so both ends sit at a tile's horizontal centre and bottom edge.
                // Example: row 2, column 5 gives (132, 72).
                targets[0][0] = pixelX;
                targets[0][1] = pixelY;
                targets[1][0] = 24 * args[4] + 24 / 2;
                targets[1][1] = 24 * args[3] + 24;

                // Direction 1 means the object steps towards larger x, and updateState relies on
                // this for the first walk to targets[1]. paint also mirrors the sprite when the
                // direction is 1.
                setDirection((byte)1);
                // speedLevel selects the row of BaseActor.speedTable that kind 217 uses as its
                // walking step.
                speedLevel = 3;
                setSequence((short)0);
                break;

            case 217:
                if(jiFrames == null)
                {
                    jiFrames = Animation.loadFrames(jiAnim = Animation.load("/ji.ct"), "/ji.pkg", "ji");
                }

                // Kind 217 sets up its two ends the same way as kind 216, but it walks only when
                // the hero comes near, in steps taken from speedTable.
                placeCentered(args[1], args[2]);
                targets[0][0] = pixelX;
                targets[0][1] = pixelY;
                targets[1][0] = 24 * args[4] + 24 / 2;
                targets[1][1] = 24 * args[3] + 24;

                setDirection((byte)1);
                speedLevel = 3;
                setSequence((short)0);
                break;

            }
        }
        catch(Exception ex) { }
    }

    /**
     * Draws according to the kind. For animated kinds, drawing also advances the frame counters,
     * so the animation only moves on frames where paint is called. A frame stays up for its
     * duration plus one tick because the test is a strict greater-than. sequenceWrapped is true only on
     * the tick the sequence wraps back to its first frame.
     */
    public final void paint(Graphics g) {
        // A false inPlay hides the object and stops its animation, because the counters only
        // advance here.
        if(!inPlay)
            return;
        // Each case sets its own clip. The cases that narrow the clip, kinds 3, 5 and 6, widen it
        // back to the full screen before returning, so later drawing on g is not cut off.
        switch(stage) {
        case 0:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // While the hero is inside the platform's 24 by 24 tile, slotIndex is 27; otherwise it
            // is 34. On the first frame the hero is found inside, the hero is snapped to (pixelX +
            // 12, pixelY + 17). The check against 27 stops that snap from repeating on every
            // frame.
            if(DrawUtil.inRect(Game.hero.pixelX, Game.hero.pixelY, pixelX, pixelY, 24, 24))
            {
                if(slotIndex != 27)
                {
                    slotIndex = 27;
                    Game.hero.pixelY = pixelY + 17;
                    Game.hero.pixelX = pixelX + 12;
                }
            } else
            {
                slotIndex = 34;
            }
            // The base image is drawn 2 pixels right of and 34 pixels below the position. The top
            // image is drawn 34 - slotIndex below it: 0 when the platform is empty and 7 when the
            // hero is on it, so the top sinks while it is being ridden.
            g.drawImage(futaiFrame2, (pixelX - GameMap.cameraX) + 2, (pixelY - GameMap.cameraY) + 34, 0);
            g.drawImage(futaiFrame1, pixelX - GameMap.cameraX, (pixelY - GameMap.cameraY) + 34 - slotIndex, 0);
            break;

        case 1:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Kind 1 is drawn from its tile's bottom-right corner, 24 pixels right of and below
            // the placed position.
            int xx = (pixelX - GameMap.cameraX) + 24;
            int yy = (pixelY - GameMap.cameraY) + 24;
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, menFrames, menAnim, menAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            // sequenceWrapped is cleared before the step and set only when the sequence wraps, so
            // it stays true only until the next paint call. Kinds 1 and 7 read it in updateState
            // to end their trigger sequence.
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > menAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= menAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 2:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            switch(state)
            {
            case 0:
                break;

            case 1:
                // In state 1, frameLeft cycles from 0 to 9. Taken mod 3, this shows in turn a
                // yellow outline 24 pixels wide, a magenta one 12 pixels wide and a cyan one 6
                // pixels wide.
                switch(frameLeft % 3)
                {
                case 0:
                    g.setColor(0xffff00);
                    g.drawRect(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 24, 24);
                    break;

                case 1:
                    g.setColor(0xff00ff);
                    g.drawRect(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 24 / 2, 24 / 2);
                    break;

                case 2:
                    g.setColor(0xffff);
                    g.drawRect(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 24 / 4, 24 / 4);
                    break;
                }
                break;

            case 2:
            case 3:
                // During a change (states 2 and 3), the grey square is filled only on even values
                // of frameLeft, so it blinks every tick.
                if(frameLeft % 2 != 1)
                {
                    g.setColor(128, 128, 128);
                    g.fillRect(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 24, 24);
                }
                break;
            }
            break;

        case 3:
            // The 8 by 16 clip acts as a window on fireFrame. Shifting the image 0, 8 or 16 pixels
            // to the left shows a different 8-pixel column of it on each tick.
            g.setClip(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 8, 16);
            switch(state)
            {
            default:
                break;

            case 1:
                switch(frameLeft % 3)
                {
                case 0:
                    g.setColor(0xffff00);
                    g.drawImage(fireFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    break;

                case 1:
                    g.drawImage(fireFrame, (pixelX - GameMap.cameraX) - 8, pixelY - GameMap.cameraY, 0);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    break;

                case 2:
                    g.drawImage(fireFrame, (pixelX - GameMap.cameraX) - 16, pixelY - GameMap.cameraY, 0);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    break;

                default:
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    break;
                }
                break;
            }
            // The full-screen clip is restored here as well, which covers state 0, where nothing
            // is drawn.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            break;

        case 4:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The single int 255 is read as 0xRRGGBB, so the three-tile block is filled in blue.
            g.setColor(255);
            g.fillRect(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 24, 24 * 3);
            break;

        case 5:
            // Kind 5 is clipped to 22 by 24 pixels from its top-left corner, and state 0 or 1
            // chooses which box image is drawn.
            g.setClip(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 22, 24);
            switch(state)
            {
            case 0:
                g.drawImage(boxFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                break;

            case 1:
                g.drawImage(boxAltFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                break;
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            break;

        case 6:
            g.setClip(pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 22, 24);
            switch(state)
            {
            case 1:
                // State 1 always draws the wall. State 3 draws it only when args[6] is 1. States 0
                // and 2 draw nothing, which matches the states that isFinished accepts.
                if(args[4] == 0)
                {
                    switch(args[5])
                    {
                    case 5000:
                        g.drawImage(wallFrameA, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                        break;

                    case 5001:
                        g.drawImage(wallFrameB, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                        break;
                    }
                } else
                {
                    g.drawImage(wallFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                }
                break;

            case 3:
                if(args[6] == 1)
                {
                    if(args[4] == 0)
                    {
                        switch(args[5])
                        {
                        case 5000:
                            g.drawImage(wallFrameA, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                            break;

                        case 5001:
                            g.drawImage(wallFrameB, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                            break;
                        }
                    } else
                    {
                        g.drawImage(wallFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
                    }
                }
                break;
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            break;

        case 7:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = pixelX - GameMap.cameraX;
            yy = pixelY - GameMap.cameraY;
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, jiguanFrames, jiguanAnim, jiguanAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > jiguanAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= jiguanAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 8:
            // Kind 8 is drawn only while the map's nightMode is nonzero, and because the frame
            // counters advance here, its animation holds still in daytime.
            if(GameMap.getInstance().nightMode != 0)
            {
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                xx = (pixelX - GameMap.cameraX) + args[4];
                yy = (pixelY - GameMap.cameraY) + args[5];
                mirrored = false;
                hasAlarm = false;
                Animation.draw(g, lazhuFrames, lazhuAnim, lazhuAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
                sequenceWrapped = false;
                frameTicks++;
                if(frameTicks > lazhuAnim.durations[sequenceIndex][sequenceFrame])
                {
                    sequenceFrame++;
                    frameTicks = 0;
                    if(sequenceFrame >= lazhuAnim.sequences[sequenceIndex].length)
                    {
                        sequenceFrame = 0;
                        sequenceWrapped = true;
                    }
                }
            }
            break;

        case 9:
            if(state == 0)
            {
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                xx = pixelX - GameMap.cameraX;
                yy = pixelY - GameMap.cameraY;
                // spawnCount 1 selects jiguanmenFrame; every other value selects
                // jiguanmenAltFrame.
                if(spawnCount == 1)
                {
                    // Both branches offset by half the height of jiguanmenFrame.
                    g.drawImage(jiguanmenFrame, xx, yy + jiguanmenFrame.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                } else
                {
                    g.drawImage(jiguanmenAltFrame, xx, yy + jiguanmenFrame.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            break;

        case 10:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = pixelX - GameMap.cameraX;
            // Kind 10 is drawn 24 pixels above its stored pixelY, because applyState placed pixelY
            // one tile lower than the tile's bottom edge.
            yy = (pixelY - GameMap.cameraY) - 24;
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, huobaFrames, huobaAnim, huobaAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > huobaAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= huobaAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 200:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.drawImage(ftfFrame, pixelX - GameMap.cameraX, pixelY - GameMap.cameraY, 0);
            break;

        case 201:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Kinds 201 to 208 are drawn with an extra offset of args[3] pixels across and args[4]
            // pixels down from their position.
            xx = (pixelX - GameMap.cameraX) + args[3];
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, penghuoFrames, penghuoAnim, penghuoAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > penghuoAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= penghuoAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                    // Clearing frameLeft on the wrap re-arms the damage latch, so the hero is hurt
                    // at most once per loop of the animation.
                    frameLeft = 0;
                }
            }
            break;

        case 202:
        case 203:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) + args[3];
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, yanjiangFrames, yanjiangAnim, yanjiangAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > yanjiangAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= yanjiangAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 204:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) + args[3];
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, kuangkenFrames, kuangkenAnim, kuangkenAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > kuangkenAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= kuangkenAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 205:
        case 206:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) + args[3];
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, qipaoFrames, qipaoAnim, qipaoAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > qipaoAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= qipaoAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 207:
        case 208:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) + args[3];
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, shikuaiFrames, shikuaiAnim, shikuaiAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > shikuaiAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= shikuaiAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 209:
        case 210:
        case 211:
        case 212:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Kinds 209 to 212 are drawn 12 pixels left of their position, shifted down by
            // args[4]. args[3] plays no part in their placement.
            xx = (pixelX - GameMap.cameraX) - 12;
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, pubuFrames, pubuAnim, pubuAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > pubuAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= pubuAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 213:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) - 12;
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, hehuaFrames, hehuaAnim, hehuaAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > hehuaAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= hehuaAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 214:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = pixelX - GameMap.cameraX;
            yy = pixelY - GameMap.cameraY;
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, huaFrames, huaAnim, huaAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > huaAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= huaAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 215:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = (pixelX - GameMap.cameraX) - 12;
            yy = (pixelY - GameMap.cameraY) + args[4];
            mirrored = false;
            hasAlarm = false;
            Animation.draw(g, hudieFrames, hudieAnim, hudieAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > hudieAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= hudieAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 216:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = pixelX - GameMap.cameraX;
            yy = pixelY - GameMap.cameraY;
            mirrored = false;
            // The sprite is mirrored in direction 1, the direction in which updateState moves
            // towards larger x.
            if(direction == 1)
            {
                mirrored = true;
            }
            // The anchor centres the shadow on the position.
            g.drawImage(BattleCanvas.shadowImage, xx, yy, Graphics.VCENTER | Graphics.HCENTER);
            Animation.draw(g, gouFrames, gouAnim, gouAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > gouAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= gouAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        case 217:
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            xx = pixelX - GameMap.cameraX;
            yy = pixelY - GameMap.cameraY;
            mirrored = false;
            // Kind 217 is drawn the same way as kind 216 but without the shadow.
            if(direction == 1)
            {
                mirrored = true;
            }
            Animation.draw(g, jiFrames, jiAnim, jiAnim.sequences[sequenceIndex][sequenceFrame], xx, yy, mirrored, false);
            sequenceWrapped = false;
            frameTicks++;
            if(frameTicks > jiAnim.durations[sequenceIndex][sequenceFrame])
            {
                sequenceFrame++;
                frameTicks = 0;
                if(sequenceFrame >= jiAnim.sequences[sequenceIndex].length)
                {
                    sequenceFrame = 0;
                    sequenceWrapped = true;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Runs one tick of behaviour for the current kind. Kinds 5, 6, 10, 200 and 202 to 215 do
     * nothing here; they change only through paint and onTrigger.
     */
    public final void updateState() {
        switch(stage) {
        case 0:
        {
            PathActor self = this;
            switch(self.state)
            {
            case 0:
            default:
                break;

            case 1:
                // The direction of travel comes from the saved cell, not from state. A cell of 0
                // walks forward through the pairs; any other value walks back. A trip is started
                // by onTrigger setting state 1.
                if(queryCell(self.stage, self.spawnCount) == 0)
                {
                    int x = self.pixelX;
                    int y = self.pixelY;
                    // The tile being left is given 1 before the move and the tile entered is given
                    // 0 after it, so the 0 travels with the platform.
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)1);
                    int xx = self.args[self.pathStart + 1] * 24;
                    int yy = self.args[self.pathStart] * 24;
                    // Each tick moves 8 pixels, with x adjusted first and y only once x matches,
                    // so the path turns its corners in that order. Targets are multiples of 24, so
                    // each tile takes exactly three steps. Example: from (48, 24) to (96, 72)
                    // takes six x steps and then six y steps.
                    if(self.pixelX < xx)
                    {
                        self.pixelX += 8;
                    } else
                    if(self.pixelX > xx)
                    {
                        self.pixelX -= 8;
                    } else
                    if(self.pixelY < yy)
                    {
                        self.pixelY += 8;
                    } else
                    if(self.pixelY > yy)
                    {
                        self.pixelY -= 8;
                    }
                    self.syncTile();
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)0);
                    // The hero is shifted by the same delta as the platform, so it rides along.
                    // The camera focus is then set on the hero and snapped there on every step.
                    Game.hero.pixelX += self.pixelX - x;
                    Game.hero.pixelY += self.pixelY - y;
                    Game.hero.syncTile();
                    Game.instance.focusX = Game.hero.pixelX;
                    Game.instance.focusY = Game.hero.pixelY;
                    Game.instance.snapCamera();
                    // On reaching a pair, pathStart moves on to the next pair. Example with ten
                    // args: the targets are at 4, 6 and 8. When pathStart reaches 10, the trip
                    // ends with cell 1, and pathStart is set to 6 so the return trip first heads
                    // for the pair before the far end.
                    if(self.pixelX == xx && self.pixelY == yy)
                    {
                        self.pathStart += 2;
                        if(self.pathStart >= self.args.length)
                        {
                            self.state = 2;
                            setCell(self.stage, self.spawnCount, 1);
                            self.pathStart = (short)(self.args.length - 4);
                        }
                    }
                } else
                {
                    // This branch is the return trip. It moves exactly as the forward trip does,
                    // but steps backwards through the pairs.
                    int x = self.pixelX;
                    int y = self.pixelY;
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)1);
                    int xx = self.args[self.pathStart + 1] * 24;
                    int yy = self.args[self.pathStart] * 24;
                    if(self.pixelX < xx)
                    {
                        self.pixelX += 8;
                    } else
                    if(self.pixelX > xx)
                    {
                        self.pixelX -= 8;
                    } else
                    if(self.pixelY < yy)
                    {
                        self.pixelY += 8;
                    } else
                    if(self.pixelY > yy)
                    {
                        self.pixelY -= 8;
                    }
                    self.syncTile();
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)0);
                    Game.hero.pixelX += self.pixelX - x;
                    Game.hero.pixelY += self.pixelY - y;
                    Game.hero.syncTile();
                    Game.instance.focusX = Game.hero.pixelX;
                    Game.instance.focusY = Game.hero.pixelY;
                    Game.instance.snapCamera();
                    if(self.pixelX == xx && self.pixelY == yy)
                    {
                        self.pathStart -= 2;
                        // A pathStart below 2 means the starting pair at index 2 was the last
                        // target. The trip ends with cell 0, and pathStart 4 aims the next forward
                        // trip at the second pair.
                        if(self.pathStart < 2)
                        {
                            self.state = 2;
                            setCell(self.stage, self.spawnCount, 0);
                            self.pathStart = 4;
                        }
                    }
                }
                break;


            case 2:
                // After a trip, the platform waits until the hero has left its tile before it goes
                // back to state 0. isFinished stays false until then.
                if(!DrawUtil.inRect(Game.hero.pixelX, Game.hero.pixelY, self.pixelX, self.pixelY, 24, 24))
                {
                    self.state = 0;
                }
                break;
            }
            break;
        }

        case 1:
        {
            BaseActor self = this;
            // Kinds 1 and 9 count stepMode down to 0 at one per tick, and isFinished reports them
            // done only once it reaches 0.
            if(self.stepMode > 0)
            {
                self.stepMode--;
            }
            switch(self.state)
            {
            case 0:
            default:
                break;

            case 1:
                break;

            case 3:
                // State 3 waits for paint to wrap sequence 0, then switches to sequence 2, saves
                // cell 1 and sets both blocked tiles back to 0.
                if(self.sequenceWrapped)
                {
                    self.state = 1;
                    self.setSequence((short)2);
                    setCell(self.stage, self.spawnCount, 1);
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)0);
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol + 1, (short)0);
                }
                break;
            }
            break;
        }

        case 2:
        {
            BaseActor self = this;
            switch(state)
            {
            // While idle or switched on, frameLeft cycles from 0 to 9, which drives the outline
            // animation in paint.
            case 0:
            case 1:
                self.frameLeft++;
                if(self.frameLeft >= 10)
                {
                    self.frameLeft = 0;
                }
                break;

            case 2:
                self.frameLeft++;
                // Because the test is greater than 10, and onTrigger starts frameLeft at 0, a
                // change lasts 11 ticks. Only then does the state flip and the new value get
                // saved.
                if(self.frameLeft > 10)
                {
                    self.frameLeft = 0;
                    self.state = 1;
                    setCell(self.stage, self.spawnCount, 1);
                }
                break;

            case 3:
                self.frameLeft++;
                // The change to off mirrors the change to on: after 11 ticks it saves 0 and
                // returns to the idle state 0.
                if(self.frameLeft > 10)
                {
                    self.frameLeft = 0;
                    self.state = 0;
                    setCell(self.stage, self.spawnCount, 0);
                }
                break;
            }
            break;
        }

        case 3:
        {
            BaseActor self = this;
            switch(state)
            {
            case 0:
            default:
                break;

            case 1:
                // frameLeft takes 10 values, so the pattern mod 3 runs 0, 1, 2, 0, 1, 2, 0, 1, 2,
                // 0 and then wraps to 0. The first column of the fire therefore shows for two
                // ticks in a row once per cycle.
                self.frameLeft++;
                if(self.frameLeft >= 10)
                {
                    self.frameLeft = 0;
                }
                break;
            }
            break;
        }

        case 4:
        {
            PathActor self = this;
            switch(self.state)
            {
            case 0:
            default:
                break;

            case 1:
                // The next index is taken modulo four, so the block cycles base, down, base, up.
                // The target row is args[2] plus the offset that pathDirs holds at that index.
                short i = (short)((self.pathStart + 1) % self.pathDirs.length);
                int yy = self.args[2] * 24;
                switch(self.pathDirs[i])
                {
                case 1:
                    yy = (self.args[2] + 1) * 24;
                    break;

                case 2:
                    yy = (self.args[2] - 1) * 24;
                    break;
                }
                // At 6 pixels per tick, one row of 24 pixels takes four ticks. The step evenly
                // divides 24, so the block lands exactly on its target.
                if(self.pixelY > yy)
                {
                    self.pixelY -= 6;
                } else
                if(self.pixelY < yy)
                {
                    self.pixelY += 6;
                } else
                {
                    // The old three tiles are cleared before the new three are set, because after
                    // a one-row move the two spans share two tiles. Setting first and then
                    // clearing would wipe those shared tiles. syncTile is called in between so
                    // that tileRow refers to the new position.
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)0);
                    GameMap.getInstance().setTile(self.tileRow + 1, self.tileCol, (short)0);
                    GameMap.getInstance().setTile(self.tileRow + 2, self.tileCol, (short)0);
                    self.syncTile();
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)1);
                    GameMap.getInstance().setTile(self.tileRow + 1, self.tileCol, (short)1);
                    GameMap.getInstance().setTile(self.tileRow + 2, self.tileCol, (short)1);
                    self.pathStart = i;
                    // The offset code at the new index, 0, 1 or 2, is what gets saved. applyState
                    // maps that code back to an index.
                    setCell(self.stage, self.spawnCount, self.pathDirs[self.pathStart]);
                    self.state = 0;
                }
                break;
            }
            break;
        }

        case 6:
        case 5:
            break;

        case 7:
        {
            BaseActor self = this;
            switch(state)
            {
            case 0:
            case 1:
            default:
                break;

            case 2:
                // Like kind 1, kind 7 waits for paint to wrap its trigger sequence before it
                // settles in state 1 and saves cell 1.
                if(self.sequenceWrapped)
                {
                    self.state = 1;
                    self.setSequence((short)2);
                    setCell(self.stage, self.spawnCount, 1);
                }
                break;
            }
            break;
        }

        case 8:
            {
                BaseActor self = this;
                switch(self.state)
                {
                case 0:
                case 1:
                    break;
                case 2:
                    // Each trigger flips the saved cell. A 0 becomes 1 with state 1; any other
                    // value becomes 0 with state 0. Either state is below 2, which isFinished
                    // treats as done.
                    if(queryCell(self.stage, self.spawnCount) == 0)
                    {
                        self.state = 1;
                        setCell(self.stage, self.spawnCount, 1);
                    }
                    else
                    {
                        self.state = 0;
                        setCell(self.stage, self.spawnCount, 0);
                    }
                    break;
                }
            }
            break;
        case 9:
            {
                BaseActor self = this;
                if(self.stepMode > 0)
                {
                    self.stepMode--;
                }
                switch(self.state)
                {
                case 0:
                case 1:
                    break;
                // Kind 9 completes in a single tick: state 1 stops it being drawn, both tiles are
                // set to 0 and cell 1 is saved.
                case 3:
                    self.state = 1;
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol, (short)0);
                    GameMap.getInstance().setTile(self.tileRow, self.tileCol + 1, (short)0);
                    setCell(self.stage, self.spawnCount, 1);
                    break;
                }
            }
            break;

        case 201:
        {
            BaseActor self = this;
            // Damage needs three conditions together: the hero is inside the 32 by 16 box, the
            // latch in frameLeft is clear, and value 0 of the current animation frame, read
            // through Animation.frameValue, is positive. So only some frames of the loop can hurt.
            if(DrawUtil.inRect(Game.hero.pixelX, Game.hero.pixelY, self.pixelX - self.halfWidth, self.pixelY - self.halfHeight, self.halfWidth << 1, self.halfHeight << 1) && self.frameLeft == 0 && Animation.frameValue(penghuoAnim, self.sequenceIndex, self.sequenceFrame, 0) > 0)
            {
                self.frameLeft = 1;
                // The hit is 4, but it is capped at hitPoints - 1 so the hero is never brought
                // below 1. Example: with 3 hit points, popupValue becomes 2 and the hero drops to
                // 1. At 1 hit point no damage is dealt, but the push below still happens.
                if(Game.hero.hitPoints > 1)
                {
                    Game.hero.popupTicks = 10;
                    Game.hero.popupValue = 4;
                    if(Game.hero.hitPoints <= Game.hero.popupValue)
                    {
                        Game.hero.popupValue = (short)(Game.hero.hitPoints - 1);
                    }
                    Game.hero.hitPoints -= Game.hero.popupValue;
                    Game.hero.setHpClamped(Game.hero.hitPoints);
                }
                // The hero is pushed 10 units along one axis, with the sign chosen by the hero's
                // direction: 1 gives -x, 3 gives +x, 2 gives -y and 0 gives +y. Any other
                // direction gives no push.
                switch(Game.hero.getDirection())
                {
                case 1:
                    Game.hero.moveDirection((short)-10, (short)0);
                    break;

                case 3:
                    Game.hero.moveDirection((short)10, (short)0);
                    break;

                case 2:
                    Game.hero.moveDirection((short)0, (short)-10);
                    break;

                case 0:
                    Game.hero.moveDirection((short)0, (short)10);
                    break;
                }
            }
            break;
        }

        case 216:
        {
            PathActor self = this;
            // When both ends share the same x, there is nowhere to walk, so the object never
            // leaves its idle sequence.
            if(self.targets[0][0] == self.targets[1][0])
            {
                break;
            }
            switch(self.sequenceIndex)
            {
            case 0:
                // In the idle sequence, stepMode counts ticks. Every third tick, a new end is
                // picked with DrawUtil.random() % 2, and a walk starts only if the pick differs
                // from the current end.
                self.stepMode++;
                if(self.stepMode >= 3)
                {
                    self.stepMode = 0;
                    byte previous = self.targetIndex;
                    // Since a walk starts only when the pick changes, trips always alternate
                    // between the two ends. Flipping the direction on each arrival then keeps the
                    // heading correct, provided targets[1] lies to the right of targets[0].
                    self.targetIndex = (byte)(DrawUtil.random() % 2);
                    if(previous != self.targetIndex)
                    {
                        self.setSequence((short)1);
                    }
                }
                break;

            case 1:
                // The walk moves 3 pixels a tick: towards smaller x in direction 3 and towards
                // larger x otherwise.
                if(self.direction == 3)
                {
                    self.pixelX -= 3;
                } else
                {
                    self.pixelX += 3;
                }
                // Once the object is within one step of the target's x, it snaps to both of the
                // target's coordinates, so the 3-pixel step need not divide the distance evenly.
                if(Math.abs(self.pixelX - self.targets[self.targetIndex][0]) <= 3)
                {
                    self.pixelX = self.targets[self.targetIndex][0];
                    self.pixelY = self.targets[self.targetIndex][1];
                    if(self.direction == 3)
                    {
                        self.direction = 1;
                    } else
                    {
                        self.direction = 3;
                    }
                    self.setSequence((short)0);
                }
                self.syncTile();
                break;
            }
            break;
        }

        case 217:
        {
            PathActor self = this;
            switch(self.moveMode)
            {
            case 0:
                int hx = Game.hero.pixelX;
                int hy = Game.hero.pixelY;
                // Distance is measured from the hero to the point 24 pixels below this object's
                // position. Example: a hero 30 pixels across and 20 pixels down from that point
                // passes 30 * 30 + 20 * 20 = 1300 to MathUtil.sqrt, and the result is compared
                // with 40.
                int dist = MathUtil.sqrt((self.pixelX - hx) * (self.pixelX - hx) + ((self.pixelY + 24) - hy) * ((self.pixelY + 24) - hy));
                if(dist < 40)
                {
                    // Only an exact match with the start x sends the object right, towards
                    // targets[1]. From any other x it walks left.
                    if(self.pixelX == self.targets[0][0])
                    {
                        self.moveMode = 1;
                        self.direction = 1;
                    } else
                    {
                        self.moveMode = 2;
                        self.direction = 3;
                    }
                    self.setSequence((short)1);
                }
                break;

            case 1:
                // The step comes from speedTable at speedLevel. Nothing snaps the position, so the
                // object can stop past targets[1] by up to one step short of a full step.
                self.pixelX += BaseActor.speedTable[self.speedLevel][0];
                if(self.pixelX >= self.targets[1][0])
                {
                    self.moveMode = 0;
                    self.setSequence((short)0);
                    self.direction = 3;
                }
                break;

            case 2:
                // The leftward walk stops at the first position at or below the start x, which may
                // be short of an exact match with it.
                self.pixelX -= BaseActor.speedTable[self.speedLevel][0];
                if(self.pixelX <= self.targets[0][0])
                {
                    self.moveMode = 0;
                    self.setSequence((short)0);
                    self.direction = 1;
                }
                break;
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Reports whether the last triggered action is over. Kinds 0 and 4 are done in state 0, kinds
     * 1 and 9 when stepMode is 0, kind 6 in the states that paint draws, and kinds 7 and 8 below
     * state 2. Every other kind, including 2, 3 and 5, always returns false.
     */
    public final boolean isFinished() {
        switch(stage)
        {
        case 0:
            if(state == 0)
            {
                return true;
            }
            break;

        case 1:
        case 9:
            if(stepMode == 0)
            {
                return true;
            }
            break;

        case 4:
            if(state == 0)
            {
                return true;
            }
            break;

        case 6:
            if(state == 1)
            {
                return true;
            }
            // State 3 counts as done only for walls whose args[6] is 1, the same condition under
            // which paint draws them in that state.
            if(state == 3 && args[6] == 1)
            {
                return true;
            }
            break;

        case 7:
            if(state < 2)
            {
                return true;
            }
            break;

        case 8:
            if(state < 2)
            {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Starts the action for the current kind. frameLeft is cleared first for every kind: this
     * restarts kind 2's 11-tick change and kind 3's column cycle, and it re-arms kind 201's damage
     * latch even though kind 201 falls to the default case. The return value is true for the
     * default case and for kinds 3, 5 and 6, false for kind 0, and true for kinds 1, 2, 4, 7, 8
     * and 9 only when mode is 1.
     */
    public final boolean onTrigger(short mode, short variant) {
        frameLeft = 0;
        switch(stage)
        {
        default:
            return true;

        // Setting state 1 starts a platform trip, even if the platform is still waiting in state 2
        // for the hero to step off.
        case 0:
            state = 1;
            return false;

        case 1:
            // Kind 1 starts its sequence only while its cell is 0, so a trigger after it has
            // opened changes nothing.
            if(queryCell(stage, spawnCount) == 0)
            {
                setSequence((short)0);
                state = 3;
            }
            if(mode == 1)
            {
                return true;
            }
            return false;

        case 2:
            // A cell of 0 starts a change to on (state 2); any other value starts a change to off
            // (state 3). The cell is written only when updateState finishes the change.
            if(queryCell(stage, spawnCount) == 0)
            {
                state = 2;
            } else
            {
                state = 3;
            }
            if(mode == 1)
            {
                return true;
            }
            return false;

        case 3:
            // Fire and box switch on at once, and their saved cell is written immediately rather
            // than after an animation.
            state = 1;
            setCell(stage, spawnCount, 1);
            return true;

        case 4:
            state = 1;
            if(mode == 1)
            {
                return true;
            }
            return false;

        case 5:
            state = 1;
            setCell(stage, spawnCount, 1);
            return true;

        case 6:
            // Only kind 6 uses variant. The values 0, 1 and 2 set state and cell to 1, 2 and 3;
            // any other value changes nothing, but the call still returns true.
            switch(variant)
            {
            case 0:
                state = 1;
                setCell(stage, spawnCount, 1);
                break;

            case 1:
                state = 2;
                setCell(stage, spawnCount, 2);
                break;

            case 2:
                state = 3;
                setCell(stage, spawnCount, 3);
                break;
            }
            return true;

        case 7:
            // Kind 7 plays sequence 0 in state 2, and updateState finishes the action when that
            // sequence wraps.
            setSequence((short)0);
            state = 2;
            if(mode == 1)
            {
                return true;
            }
            return false;

        case 8:
            state = 2;
            if(mode == 1)
            {
                return true;
            }
            return false;

        case 9:
            // Kind 9 acts only while its cell is 0, and updateState then finishes it within one
            // tick.
            if(queryCell(stage, spawnCount) == 0)
            {
                state = 3;
            }
            if(mode == 1)
            {
                return true;
            }
            return false;
        }
    }
    /**
     * Reads a saved value for a kind and index from Game.instance. Kinds 4 and 6 pass 2 as the
     * last argument, and kinds 0 to 3, 5 and 7 to 9 pass 1. Every other kind reads as 0 without
     * calling Game.instance at all.
     */
    public static int queryCell(int regionId, int index) {
        switch(regionId)
        {
        default:
            return 0;

        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 7:
        case 8:
        case 9:
            return Game.instance.getCell(regionId, index, 1);

        case 4:
        case 6:
            return Game.instance.getCell(regionId, index, 2);
        }
    }
    /**
     * Writes a saved value using the same kind-to-slot choice as queryCell. Writes for any other
     * kind are ignored, so kinds 10 and 200 and up never persist.
     */
    public static void setCell(int regionId, int index, int value) {
        switch(regionId) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 7:
        case 8:
        case 9:
            Game.instance.setCell(regionId, index, value, 1);
            break;

        case 4:
        case 6:
            Game.instance.setCell(regionId, index, value, 2);
            break;

        default:
            break;
        }
    }

    /**
     * Anchors the object at the horizontal centre and bottom edge of its tile. Example: row 2,
     * column 3 gives (84, 72).
     */
    private void placeCentered(int row, int col) {
        tileCol = col;
        tileRow = row;
        pixelX = 24 * tileCol + 24 / 2;
        pixelY = 24 * tileRow + 24;
    }

    /**
     * Anchors the object at the top-left corner of its tile, the same grid that kind 0's path
     * targets use. Example: row 2, column 3 gives (72, 48).
     */
    private void placeAtTile(int row, int col) {
        tileCol = col;
        tileRow = row;
        pixelX = 24 * tileCol;
        pixelY = 24 * tileRow;
    }

    /**
     * Anchors the object at the bottom-right corner of its tile, one tile right of and below
     * placeAtTile. Example: row 2, column 3 gives (96, 72).
     */
    private void placeAtTileOffset(int row, int col) {
        tileCol = col;
        tileRow = row;
        pixelX = 24 * tileCol + 24;
        pixelY = 24 * tileRow + 24;
    }
}
