/*
 * Loads a binary tile map, builds draw lists from its object layers, and renders both the
 * scrolling world view and a centred minimap. setStage first turns a map code into one of six
 * stage groups, which choose the floor tiles, images, clouds and fog that the loaders bring in.
 * loadMapFile parses the layers and counts non-empty cells, and buildPathEntries and
 * buildZoneEntries then turn two of those layers into entry arrays and release them. paint draws
 * in world pixels with 24-pixel tiles from the static camera, while drawMap draws the minimap in
 * 12-pixel cells from focusX/focusY. Scratch fields such as startCol, screenX and clipW are shared
 * by paint, drawMap, drawLayer and drawObject, so those calls must not interleave.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMap {
    /**
     * Created on the first getInstance call and then reused for the life of the program.
     */
    private static GameMap instance = null;
    /**
     * One ScrollBuffer shared by all callers. paint creates or adopts it on its first run, so
     * requestRedraw does nothing before that.
     */
    public static ScrollBuffer buffer;

    /**
     * Held only for the duration of loadMap, which passes it to Animation.loadFrames and then
     * drops it.
     */
    private Animation mapArchive = null;
    /**
     * Copied from Game in the constructor. These bound camera clamping, clipping and particle
     * placement in paint and centerCamera.
     */
    private static short screenWidth;
    private static short screenHeight;

    /**
     * World pixel at the top-left of the screen. It is set by centerCamera and subtracted from
     * every world coordinate before drawing.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * One TileMap per layer, in file order, filled by loadMapFile. Index mainLayer holds the
     * collision grid. The path and zone layers are set to null once their entry arrays are built.
     */
    public TileMap[] layers = null;
    private Image fogImage = null;
    private Image overlayImage = null;
    public Image[] objectImages = null;

    /**
     * World-pixel positions and speeds of up to three drifting images. initClouds fills them for
     * stage 0, using overlayImage. initSparks fills them for stages 1 and 3, and paint draws them
     * with fogImage.
     */
    private short[] cloudX = null;
    private short[] cloudY = null;
    private short[] cloudSpeed = null;

    /**
     * Scratch value holding a cell's tile id minus one, so a negative value marks an empty cell.
     */
    private short tileIndex = 0;

    /**
     * Layer positions found by loadMapFile. pathLayer can only become 1 and zoneLayer only 3, so 0
     * means the layer was not found. mainLayer is the last layer with layout mode 3, or 0 if there
     * is none.
     */
    private byte pathLayer = 0;
    private byte zoneLayer = 0;
    private byte mainLayer = 0;

    /**
     * Counted while the map file is read, then reset and reused as the fill cursor in
     * buildPathEntries. After that it ends equal to the number of entries again.
     */
    private short pathCount = 0;
    /**
     * Rows of {object image index, left x, bottom y, transform kind} in world pixels. They are
     * ordered by bottom y and then by x, which the actor merge in paint depends on.
     */
    private short[][] pathEntries = null;

    /**
     * Per-stage list of floor numbers that loadFloorTiles loads. The row is picked by stage, so
     * stage must be 0 to 5 by then.
     */
    private short[][] floorIndices = {
        {0, 1, 2},
        {0, 1, 2, 3, 4},
        {0, 1},
        {0},
        {0, 1, 2, 3, 4, 5},
        {0, 1, 2, 3}
    };

    /**
     * Stage group from 0 to 5. It stays -1 until setStage sees a known map code, and unknown codes
     * leave it unchanged.
     */
    public short stage = -1;
    /**
     * Passed to Animation.loadFrames. The value 4 suppresses particles, night overlays and fog in
     * paint, and picks the background colour in drawLayer.
     */
    public static short mapId = 0;

    private short zoneCount = 0;
    /**
     * Same row layout as pathEntries. These are drawn only as part of the night pass for stages 0
     * to 3.
     */
    private short[][] zoneEntries = null;

    /**
     * A non-zero value turns on the night overlays. The value 1 also stops particles and changes
     * the background fill in drawLayer.
     */
    public byte nightMode = 0;

    /**
     * Particle positions in screen pixels. paint adds the camera only to find the tiles under a
     * particle. sparkType picks which particleImages entry is drawn.
     */
    private short[] sparkX = null;
    private short[] sparkY = null;
    private byte[] sparkType = null;

    /**
     * Set to null by updateLight outside stages 4 and 5. Inside those stages, layer 3 gets the
     * light sheet each time this is still null.
     */
    public static Image[] lightImages;

    /**
     * Static minimap images that loadImages loads once and keeps for as long as the class is
     * loaded.
     */
    private static Image mapTile;
    private static Image mapIcon;

    /**
     * Minimap focus in minimap pixels, 12 per cell. moveFocus clamps it so the view window stays
     * inside the map.
     */
    public int focusX;
    public int focusY;
    /**
     * Top-left and size of the minimap window in minimap pixels. The defaults are 16 by 20 cells
     * at 12 pixels each.
     */
    private int viewX;
    private int viewY;
    private int viewW = 192;
    private int viewH = 240;
    private Image cornerImage;

    /**
     * One instance per arrow style in paint, created on first use, so each style keeps its own
     * drawing state.
     */
    private static DifficultyRoll spriteA = null;
    private static DifficultyRoll spriteB = null;
    private static DifficultyRoll spriteC = null;
    private static DifficultyRoll spriteD = null;

    /**
     * Arrow animation and frames, loaded on the first paint and kept afterwards.
     */
    private Animation arrowFile;
    private Image[] arrowImages;
    /**
     * Static switch that paint checks before drawing the fog pass.
     */
    public static boolean fogEnabled = false;

    /**
     * Scratch values overwritten by paint, drawMap, drawLayer and drawObject. For example, the
     * particle loop in paint reuses screenX and clipW for each tile, so no value survives from one
     * call to the next.
     */
    private int columnCursor = 0;
    private int rowCursor = 0;
    private int startCol = 0;
    private int endCol = 0;
    private int startRow = 0;
    private int endRow = 0;
    private int screenX = 0;
    private int screenY = 0;
    private int clipW = 0;
    private int clipH = 0;
    private short drawIndex = 0;

    /**
     * Static particle frames that loadImages keeps only while the stage is 1.
     */
    private static Image[] particleImages;

    /**
     * Lazy creation with no synchronisation, so the first call is assumed to happen on a single
     * thread.
     */
    public static GameMap getInstance() {
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    /**
     * Caches the screen size and zeroes the shared camera. Any exception is only printed, so
     * construction never fails outward.
     */
    private GameMap() {
        try {
            screenWidth = Game.screenWidth;
            screenHeight = Game.screenHeight;
            cameraX = 0;
            cameraY = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when BattleCanvas.shouldSkip() is true or the stage is not 0. Three clouds
     * start at the right screen edge in world pixels, placed 90 px apart vertically. For example,
     * with cameraY 0 cloud 0 sits at y 10 and cloud 2 at y 190. Each speed comes from
     * DrawUtil.randomInt(1, 2).
     */
    public final void initClouds() {
        if (BattleCanvas.shouldSkip()) {
            return;
        } else {
            if (stage == 0) {
                cloudX = new short[3];
                cloudY = new short[3];
                cloudSpeed = new short[3];
                for (int i = cloudX.length - 1; i >= 0; --i) {
                    cloudX[i] = (short)(Game.screenWidth + cameraX);
                    cloudY[i] = (short)(cameraY + 10 + i * 90);
                    cloudSpeed[i] = (short)DrawUtil.randomInt(1, 2);
                }
            }
        }
    }

    /**
     * For stages 1 and 3, sets up three fog clouds at random heights inside the screen and four
     * particles in screen space. Every other stage clears the particles. Fog speed is random() % 8
     * + 3, and the particle type is random() % 3.
     */
    public final void initSparks() {
        if (stage != 1 && stage != 3) {
            sparkX = null;
            sparkY = null;
            sparkType = null;
        } else {
            cloudX = new short[3];
            cloudY = new short[3];
            cloudSpeed = new short[3];
            for (int i = cloudX.length - 1; i >= 0; --i) {
                cloudX[i] = (short)(Game.screenWidth + cameraX);
                cloudY[i] = (short)(DrawUtil.random() % screenHeight + cameraY);
                cloudSpeed[i] = (short)(DrawUtil.random() % 8 + 3);
            }
            sparkX = new short[4];
            sparkY = new short[4];
            sparkType = new byte[4];
            for (int i = sparkX.length - 1; i >= 0; --i) {
                sparkX[i] = (short)(DrawUtil.random() % Game.screenWidth);
                sparkY[i] = (short)(DrawUtil.random() % screenHeight);
                sparkType[i] = (byte)(DrawUtil.random() % 3);
            }
        }

        // Stages 2, 4 and 5 drop the cloud arrays. Stage 0 keeps those built by initClouds, and
        // stages 1 and 3 keep the fog clouds just built above.
        if (stage > 1 && stage != 3) {
            cloudX = null;
            cloudY = null;
            cloudSpeed = null;
        }
    }

    /**
     * Groups map codes into stage groups. For example, code 14 gives stage 5, code 3 gives 2 and
     * code 40 gives 3. Codes 1 and 2 also turn on Game.cloudsEnabled, which this method never
     * turns off.
     */
    public final void setStage(int code) {
        switch (code) {
            case 0:
            case 4:
                stage = 0;
                break;
            case 1:
            case 2:
                Game.cloudsEnabled = true;
                stage = 1;
                break;
            case 3:
                stage = 2;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                stage = 3;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                stage = 4;
                break;
            case 14:
            case 20:
            case 21:
                stage = 5;
        }
    }

    /**
     * Loads one image per floor number for the current stage and gives them to layer 0 as its tile
     * images. For stage 4 that is six images, /map4/floor_0_1.mpng through /map4/floor_5_1.mpng,
     * stored at indices 0 to 5. The loop runs backwards, but each slot still matches its list
     * position.
     */
    public final void loadFloorTiles() {
        if (BattleCanvas.shouldSkip()) {
            return;
        } else {
            int i = floorIndices[stage].length;
            Image[] tileSheet = new Image[i];
            int j = i - 1;
            while (j >= 0) {
                tileSheet[j] = ImageLoader.loadImage(new StringBuffer().append("/map").append(stage).append("/floor_").append(floorIndices[stage][j]).append("_1.mpng").toString());
                --j;
            }
            layers[0].setTileImages(tileSheet);
        }
    }

    /**
     * Skipped while Game.gameState is 9, and whenever there is no layer 3.
     */
    public final void updateLight() {
        if (Game.gameState == 9) {
            return;
        }
        if (layers.length < 4) {
            return;
        } else if (layers[3] == null) {
            return;
        } else {
            // Outside stages 4 and 5 the light images are dropped. Inside them, layer 3 receives a
            // single tile sheet image loaded from the fixed path. The local array only carries
            // that image and is cleared at once.
            if (getInstance().stage != 4 && getInstance().stage != 5) {
                lightImages = null;
            } else if (lightImages == null) {
                Image[] tileSheet = new Image[1];
                tileSheet[0] = ImageLoader.loadImage("/dengguang_0_1.mpng");
                layers[3].setTileSheet(tileSheet[0]);
                tileSheet[0] = null;
            }
        }
    }

    /**
     * The archive only has to live long enough to cut the object frames. drawObject and the zone
     * pass index those frames by each entry's first value.
     */
    public final void loadMap() {
        mapArchive = Animation.load(new StringBuffer().append("/map_").append(stage).append(".ct").toString());
        objectImages = Animation.loadFrames(mapArchive, new StringBuffer().append("/map_").append(stage).append("_0_1.mpng").toString(), mapId);
        mapArchive = null;
    }

    /**
     * Only stages 1 and 3 have a fog image, matching the stages that initSparks gives fog clouds
     * to.
     */
    public final void loadFogImage() {
        switch (stage) {
            case 1:
                fogImage = ImageLoader.loadImage("/wu_1.mpng");
                break;
            case 3:
                fogImage = ImageLoader.loadImage("/wu02_1.mpng");
                break;
            default:
                fogImage = null;
        }
    }

    /**
     * The cloud image is kept only for stage 0, and any other stage releases it. The minimap tile,
     * hero icon and frame corner are loaded once and then kept.
     */
    public final void loadImages() {
        if (stage == 0) {
            if (overlayImage == null) {
                overlayImage = ImageLoader.loadImage("/yunying_1.mpng");
            }
        } else {
            overlayImage = null;
        }

        if (mapTile == null) {
            mapTile = ImageLoader.loadImage("/Map_01_1.mpng");
        }
        if (mapIcon == null) {
            mapIcon = ImageLoader.loadImage("/Map_04_1.mpng");
        }
        if (cornerImage == null) {
            cornerImage = ImageLoader.loadImage("/jiao_1.mpng");
        }

        // Particle frames are needed only in stage 1. They are three fixed images, indexed by
        // sparkType.
        if (stage == 1) {
            if (particleImages == null) {
                particleImages = new Image[3];
                particleImages[0] = ImageLoader.loadImage("/yun_0_1.mpng");
                particleImages[1] = ImageLoader.loadImage("/yun_1_1.mpng");
                particleImages[2] = ImageLoader.loadImage("/yun_2_1.mpng");
            }
        } else {
            particleImages = null;
        }
    }

    /**
     * The minimap window shows at most 16 by 20 cells of 12 px, and a smaller map shows in full.
     * The window is centred on the focus and clamped at both edges. For a 30-column map (360 px)
     * with viewW 192, focusX 50 gives viewX 0, focusX 150 gives 54, and focusX 300 (at or beyond
     * 264) gives 168.
     */
    public final void updateView() {
        short cols = 16;
        short rows = 20;
        if (layers[mainLayer].colCount < 16) {
            cols = layers[mainLayer].colCount;
        }
        if (layers[mainLayer].rowCount < 20) {
            rows = layers[mainLayer].rowCount;
        }

        viewW = cols * 12;
        viewH = rows * 12;

        if (focusX <= viewW >> 1) {
            viewX = 0;
        } else if (focusX >= layers[mainLayer].colCount * 12 - (viewW >> 1)) {
            viewX = layers[mainLayer].colCount * 12 - viewW;
        } else {
            viewX = focusX - (viewW >> 1);
        }

        if (focusY <= viewH >> 1) {
            viewY = 0;
        } else if (focusY >= layers[mainLayer].rowCount * 12 - (viewH >> 1)) {
            viewY = layers[mainLayer].rowCount * 12 - viewH;
        } else {
            viewY = focusY - (viewH >> 1);
        }
    }

    /**
     * Moves the focus and clamps it to the range [viewW/2, map width − viewW/2], and does the same
     * on the vertical axis. It then recomputes the window. When the map is narrower than 16 cells,
     * both bounds are equal, so the focus stays fixed.
     */
    public final void moveFocus(int dx, int dy) {
        if (dx != 0) {
            getInstance().focusX += dx;
            if (getInstance().focusX < viewW >> 1) {
                getInstance().focusX = viewW >> 1;
            }
            if (getInstance().focusX > layers[mainLayer].colCount * 12 - (viewW >> 1)) {
                getInstance().focusX = layers[mainLayer].colCount * 12 - (viewW >> 1);
            }
        }

        if (dy != 0) {
            getInstance().focusY += dy;
            if (getInstance().focusY < viewH >> 1) {
                getInstance().focusY = viewH >> 1;
            }
            if (getInstance().focusY > layers[mainLayer].rowCount * 12 - (viewH >> 1)) {
                getInstance().focusY = layers[mainLayer].rowCount * 12 - (viewH >> 1);
            }
        }

        updateView();
    }

    /**
     * Draws the minimap centred on the screen, with tile cells, event markers, the hero icon, a
     * frame and scroll hints. Positions come from viewX/viewY, so updateView must have run first.
     */
    public final void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        short cols = 16;
        short rows = 20;
        if (layers[mainLayer].colCount < 16) {
            cols = layers[mainLayer].colCount;
        }
        if (layers[mainLayer].rowCount < 20) {
            rows = layers[mainLayer].rowCount;
        }

        clipW = cols * 12;
        clipH = rows * 12;
        // Subtraction binds tighter than the shift. So with screenWidth 240 and clipW 192, screenX
        // is (240 − 192) >> 1 = 24.
        screenX = Game.screenWidth - clipW >> 1;
        screenY = Game.screenHeight - clipH >> 1;

        graphics.setClip(screenX, screenY, clipW, clipH);

        // The end index can include a partly visible cell, so both ends are clamped to the grid.
        startCol = viewX / 12;
        endCol = (viewX + viewW) / 12;
        startRow = viewY / 12;
        endRow = (viewY + viewH) / 12;

        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= layers[mainLayer].colCount) {
            endCol = layers[mainLayer].colCount - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= layers[mainLayer].rowCount) {
            endRow = layers[mainLayer].rowCount - 1;
        }

        int drawX = 0;
        int drawY = 0;
        columnCursor = 0;
        rowCursor = 0;

        // The cursors count drawn cells from zero. Subtracting viewX % 12 shifts the whole grid
        // left when the window starts partway into a cell.
        for (int row = startRow; row <= endRow; row++) {
            columnCursor = 0;
            for (int col = startCol; col <= endCol; col++) {
                // When isPassable is true the map tile image is drawn. Otherwise the cell is
                // filled, and an edge or corner strip 2 px wide is added toward each neighbour
                // where isPassable is true.
                if (isPassable(row, col)) {
                    drawX = screenX + (columnCursor * 12) - viewX % 12;
                    drawY = screenY + (rowCursor * 12) - viewY % 12;
                    graphics.drawImage(mapTile, drawX, drawY, 0);
                } else {
                    drawX = screenX + (columnCursor * 12) - viewX % 12;
                    drawY = screenY + (rowCursor * 12) - viewY % 12;

                    // Blocking cells get a solid fill, then the colour is switched for the strips
                    // that face passable neighbours.
                    graphics.setColor(224360);
                    graphics.fillRect(drawX, drawY, 12, 12);
                    graphics.setColor(8411676);

                    if (isPassable(row - 1, col)) {
                        graphics.fillRect(drawX, drawY, 12, 2);
                    }
                    if (isPassable(row + 1, col)) {
                        graphics.fillRect(drawX, drawY + 10, 12, 2);
                    }
                    if (isPassable(row, col - 1)) {
                        graphics.fillRect(drawX, drawY, 2, 12);
                    }
                    if (isPassable(row, col + 1)) {
                        graphics.fillRect(drawX + 10, drawY, 2, 12);
                    }

                    if (isPassable(row - 1, col - 1)) {
                        graphics.fillRect(drawX, drawY, 2, 2);
                    }
                    if (isPassable(row - 1, col + 1)) {
                        graphics.fillRect(drawX + 10, drawY, 2, 2);
                    }
                    if (isPassable(row + 1, col - 1)) {
                        graphics.fillRect(drawX, drawY + 10, 2, 2);
                    }
                    if (isPassable(row + 1, col + 1)) {
                        graphics.fillRect(drawX + 10, drawY + 10, 2, 2);
                    }

                    // Tile ids 4 to 10 are blocking ids that also get a 7 px circle drawn inside
                    // the cell.
                    if (layers[mainLayer].tileIds[row][col] - 1 >= 3 && layers[mainLayer].tileIds[row][col] - 1 <= 9) {
                        graphics.setColor(65280);
                        graphics.fillArc(drawX + 2, drawY + 2, 7, 7, 0, 360);
                    }
                }
                columnCursor++;
            }
            rowCursor++;
        }

        // Event markers are drawn in minimap pixels. Column 3, or column 1 when column 3 is -1,
        // gives the cell x, and the +6 centres it in the 12 px cell. Column 11 picks the marker
        // style, and column 6 is the name passed to getScript().getName.
        for (int idx = Game.instance.eventTable.length - 1; idx >= 0; idx--) {
            drawX = screenX + Game.instance.eventTable[idx][3] * 12 + 6 - viewX;

            if (Game.instance.eventTable[idx][3] == -1) {
                drawX = screenX + Game.instance.eventTable[idx][1] * 12 + 6 - viewX;
            }

            // Style -1 uses the marker icon. Styles 0 to 3 use the arrow icon in four
            // orientations, with the label placed on the side the code gives for each style.
            switch (Game.instance.eventTable[idx][11]) {
                case -1:
                    // Column 2 gives the cell row, with column 0 as a fallback when it is -1. The
                    // two cases shift the icon by different amounts.
                    drawY = screenY + Game.instance.eventTable[idx][2] * 12 + 3 - viewY;

                    if (Game.instance.eventTable[idx][2] == -1) {
                        drawY = screenY + Game.instance.eventTable[idx][0] * 12 + 3 - viewY;
                        graphics.drawImage(Game.markerIcon, drawX - 6, drawY, 0);
                    } else {
                        graphics.drawImage(Game.markerIcon, drawX - 12, drawY, 0);
                    }
                    graphics.setColor(16767884);
                    graphics.drawString(Game.instance.getScript().getName(Game.instance.eventTable[idx][6]), drawX, drawY + 5 - Game.fontHeight, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 0:
                    drawY = screenY + Game.instance.eventTable[idx][2] * 12 + 3 - viewY;

                    graphics.drawImage(Game.arrowIcon, drawX, drawY, 0);
                    graphics.setColor(16767884);
                    graphics.drawString(Game.instance.getScript().getName(Game.instance.eventTable[idx][6]), drawX, drawY + 8, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    drawY = screenY + Game.instance.eventTable[idx][2] * 12 + 6 - viewY;
                    drawX = screenX + Game.instance.eventTable[idx][3] * 12 + 8 - viewX;
                    DrawUtil.drawTransformed(graphics, Game.arrowIcon, drawX, drawY, 0, Sprite.TRANS_MIRROR_ROT270);
                    graphics.setColor(16767884);
                    // The shift applies to (5 − fontHeight), which centres the label vertically
                    // against the arrow.
                    graphics.drawString(Game.instance.getScript().getName(Game.instance.eventTable[idx][6]), drawX - 10, drawY + (5 - Game.fontHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    drawY = screenY + Game.instance.eventTable[idx][2] * 12 + 8 - viewY;

                    DrawUtil.drawTransformed(graphics, Game.arrowIcon, drawX, drawY - 10, 0, Sprite.TRANS_MIRROR_ROT180);
                    graphics.setColor(16767884);
                    graphics.drawString(Game.instance.getScript().getName(Game.instance.eventTable[idx][6]), drawX - 6, drawY - 8, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 3:
                    drawY = screenY + Game.instance.eventTable[idx][2] * 12 + 6 - viewY;
                    drawX = screenX + Game.instance.eventTable[idx][3] * 12 + 3 - viewX;
                    DrawUtil.drawTransformed(graphics, Game.arrowIcon, drawX, drawY, 0, Sprite.TRANS_ROT270);
                    graphics.setColor(16767884);
                    graphics.drawString(Game.instance.getScript().getName(Game.instance.eventTable[idx][6]), drawX + 10, drawY + (5 - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }

        // Hero pixels are world pixels at 24 per tile, so halving them gives minimap pixels at 12
        // per cell. For example, pixelX 480 becomes 240, minus viewX.
        drawX = screenX + (Game.hero.pixelX >> 1) - viewX;
        drawY = screenY + (Game.hero.pixelY >> 1) - viewY;

        // Directions 0 to 3 pick the icon's rotation or mirror, and any other value draws no hero
        // icon.
        switch (Game.hero.getDirection()) {
            case 0:
                DrawUtil.drawTransformed(graphics, mapIcon, drawX - 4, drawY - 5, 0, Sprite.TRANS_ROT90);
                break;
            case 1:
                DrawUtil.drawTransformed(graphics, mapIcon, drawX - 4, drawY - 5, 0, Sprite.TRANS_MIRROR);
                break;
            case 2:
                DrawUtil.drawTransformed(graphics, mapIcon, drawX - 4, drawY - 5, 0, Sprite.TRANS_ROT270);
                break;
            case 3:
                graphics.drawImage(mapIcon, drawX - 5, drawY - 4, 0);
        }

        // The clip is reset first so the frame can be drawn outside the map area. It is three
        // nested rectangles 1, 2 and 3 px out, then the corner image at each corner, transformed
        // to fit.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(screenX - 1, screenY - 1, clipW + 1, clipH + 1);
        graphics.setColor(16692816);
        graphics.drawRect(screenX - 2, screenY - 2, clipW + 3, clipH + 3);
        graphics.setColor(0);
        graphics.drawRect(screenX - 3, screenY - 3, clipW + 5, clipH + 5);

        graphics.drawImage(cornerImage, screenX - 3, screenY - 3, 0);
        DrawUtil.drawTransformed(graphics, cornerImage, screenX + clipW - 9, screenY - 3, 0, Sprite.TRANS_MIRROR);
        DrawUtil.drawTransformed(graphics, cornerImage, screenX - 3, screenY + clipH - 9, 0, Sprite.TRANS_MIRROR_ROT180);
        DrawUtil.drawTransformed(graphics, cornerImage, screenX + clipW - 9, screenY + clipH - 9, 0, Sprite.TRANS_ROT180);

        // Scroll hints appear only when the map is larger than the window, and only on the sides
        // where more map remains. Game.tick % 3 moves them back and forth by 0 to 2 px.
        graphics.setColor(16711680);
        if (layers[mainLayer].colCount > 16) {
            if (viewX > 0) {
                graphics.drawImage(GameMenu.mapImage, screenX - 6 - Game.tick % 3, Game.screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (viewX < layers[mainLayer].colCount * 12 - clipW) {
                DrawUtil.drawTransformed(graphics, GameMenu.mapImage, screenX + clipW + 6 + Game.tick % 3, Game.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT, Sprite.TRANS_MIRROR);
            }
        }

        graphics.setColor(16711680);
        if (layers[mainLayer].rowCount > 20) {
            if (viewY > 0) {
                DrawUtil.drawTransformed(graphics, GameMenu.mapImage, Game.screenWidth >> 1, screenY - 6 - Game.tick % 3, Graphics.BOTTOM | Graphics.HCENTER, Sprite.TRANS_ROT90);
            }
            if (viewY < layers[mainLayer].rowCount * 12 - clipH) {
                DrawUtil.drawTransformed(graphics, GameMenu.mapImage, Game.screenWidth >> 1, screenY + clipH + 6 + Game.tick % 3, Graphics.TOP | Graphics.HCENTER, Sprite.TRANS_ROT270);
            }
        }
    }

    /**
     * Has no effect until paint has created or adopted the buffer.
     */
    public static void requestRedraw() {
        if (buffer != null) {
            buffer.dirty = true;
        }
    }

    /**
     * Draws one world frame in this order: the scrolled buffer, event arrows, particles, objects
     * merged with actors, night overlays, stage-0 clouds and fog. Clouds and fog also advance one
     * step on each call.
     */
    public final void paint(Graphics graphics) {
        if (arrowFile == null) {
            arrowFile = Animation.load("/jiantou0.ct");
            arrowImages = Animation.loadFrames(arrowFile, "/jiantou0.pkg", "jiantou0");
        }

        // The first call creates the single ScrollBuffer, sized to the screen and tied to this
        // map, and marks it dirty. Later calls reuse it.
        if (buffer == null) {
            if (ScrollBuffer.instance == null) {
                ScrollBuffer.instance = new ScrollBuffer();
                ScrollBuffer.instance.image = Image.createImage(screenWidth, screenHeight);
                ScrollBuffer.instance.map = this;
                ScrollBuffer.instance.width = screenWidth;
                ScrollBuffer.instance.height = screenHeight;
                ScrollBuffer.instance.graphics = ScrollBuffer.instance.image.getGraphics();
                ScrollBuffer.instance.dirty = true;
            }
            buffer = ScrollBuffer.instance;
        }
        // By the arguments' layout, the buffer is split at splitX/splitY into four pieces, and
        // each piece is drawn into the diagonally opposite place. For example, the top-left splitX
        // × splitY piece lands at (width − splitX, height − splitY). This rebuilds a contiguous
        // view from a wrapped image.
        buffer.scrollTo(cameraX, cameraY);
        buffer.drawRegion(graphics, 0, 0, buffer.splitX, buffer.splitY, buffer.width - buffer.splitX, buffer.height - buffer.splitY);
        buffer.drawRegion(graphics, buffer.splitX, 0, buffer.width - buffer.splitX, buffer.splitY, 0, buffer.height - buffer.splitY);
        buffer.drawRegion(graphics, 0, buffer.splitY, buffer.splitX, buffer.height - buffer.splitY, buffer.width - buffer.splitX, 0);
        buffer.drawRegion(graphics, buffer.splitX, buffer.splitY, buffer.width - buffer.splitX, buffer.height - buffer.splitY, 0, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Event arrows in world pixels. Column 3 gives the cell x and column 4 the cell y, times
        // 24, minus the camera. Each style uses its own DifficultyRoll instance with fixed offsets
        // and flags.
        for (int idx = Game.instance.eventTable.length - 1; idx >= 0; idx--) {
            switch (Game.instance.eventTable[idx][11]) {
                case 0:
                    if (spriteA == null) {
                        spriteA = new DifficultyRoll();
                    }
                    spriteA.draw(graphics, 0, Game.instance.eventTable[idx][3] * 24 - cameraX + 12, Game.instance.eventTable[idx][4] * 24 - cameraY + 12, arrowFile, arrowImages, false, true, false);
                    break;
                case 1:
                    if (spriteD == null) {
                        spriteD = new DifficultyRoll();
                    }
                    spriteD.draw(graphics, 1, Game.instance.eventTable[idx][3] * 24 - cameraX - 12, Game.instance.eventTable[idx][4] * 24 - cameraY - 12, arrowFile, arrowImages, true, false, false);
                    break;
                case 2:
                    if (spriteB == null) {
                        spriteB = new DifficultyRoll();
                    }
                    spriteB.draw(graphics, 0, Game.instance.eventTable[idx][3] * 24 - cameraX + 12, Game.instance.eventTable[idx][4] * 24 - cameraY, arrowFile, arrowImages, false, false, false);
                    break;
                case 3:
                    if (spriteC == null) {
                        spriteC = new DifficultyRoll();
                    }
                    spriteC.draw(graphics, 1, Game.instance.eventTable[idx][3] * 24 - cameraX + 24, Game.instance.eventTable[idx][4] * 24 - cameraY - 12, arrowFile, arrowImages, false, false, false);
            }
        }

        // Particles need Game.cloudsEnabled, a night mode other than 1, and a mapId other than 4.
        if (Game.cloudsEnabled) {
            if (nightMode != 1 && mapId != 4) {
                for (int cnt = sparkX.length - 1; cnt >= 0; cnt--) {
                    // Adding the camera turns the particle's screen position into world pixels.
                    // Dividing by 24 gives the range of tiles the particle image covers, which is
                    // then clamped to layer 0.
                    startCol = (sparkX[cnt] + cameraX) / 24;
                    startRow = (sparkY[cnt] + cameraY) / 24;
                    endCol = (sparkX[cnt] + cameraX + particleImages[sparkType[cnt]].getWidth()) / 24;
                    endRow = (sparkY[cnt] + cameraY + particleImages[sparkType[cnt]].getHeight()) / 24;

                    if (startCol < 0) {
                        startCol = 0;
                    }
                    if (endCol >= layers[0].colCount) {
                        endCol = layers[0].colCount - 1;
                    }
                    if (startRow < 0) {
                        startRow = 0;
                    }
                    if (endRow >= layers[0].rowCount) {
                        endRow = layers[0].rowCount - 1;
                    }

                    // clouds are only visible over empty tiles
                    int r = startRow;
                    for (; r <= endRow; r++) {
                        int c = startCol;
                        for (; c <= endCol; c++) {
                            // For each empty tile under the particle, the clip is set to that
                            // tile's on-screen square, trimmed to the screen, and the particle is
                            // drawn through it. For example, a tile at screenX −10 gives clipW 14
                            // and screenX 0.
                            tileIndex = (short) (layers[0].tileIds[r][c] - 1);
                            if (tileIndex < 0) {
                                clipW = 24;
                                clipH = 24;
                                screenX = c * 24 - cameraX;
                                screenY = r * 24 - cameraY;

                                if (screenX + 24 > 0 && screenX < screenWidth && screenY + 24 > 0 && screenY < screenHeight) {
                                    if (screenX < 0) {
                                        clipW = 24 + screenX;
                                        screenX = 0;
                                    }
                                    if (screenX + 24 > screenWidth) {
                                        clipW = screenWidth - screenX;
                                    }
                                    if (screenY < 0) {
                                        clipH = 24 + screenY;
                                        screenY = 0;
                                    }
                                    if (screenY + 24 > screenHeight) {
                                        clipH = screenHeight - screenY;
                                    }

                                    graphics.setClip(screenX, screenY, clipW, clipH);
                                    graphics.drawImage(particleImages[sparkType[cnt]], sparkX[cnt], sparkY[cnt], 0);
                                }
                            }
                        }
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    // Each paint moves a particle 1 px left. Once it is fully past the left edge,
                    // it gets a new type, a new random height, and an x of screenWidth plus
                    // random() % screenWidth.
                    sparkX[cnt]--;

                    if (sparkX[cnt] + particleImages[sparkType[cnt]].getWidth() < 0) {
                        sparkX[cnt] = (short) (Game.screenWidth + DrawUtil.random() % Game.screenWidth);
                        sparkY[cnt] = (short) (DrawUtil.random() % screenHeight);
                        sparkType[cnt] = (byte) (DrawUtil.random() % 3);
                    }
                }
            }
        }

        // map objects and actors are drawn interleaved by their y position
        short actorIdx = (short) (Game.instance.actors.length - 1);
        // Merges two ordered lists. Entries are ordered by bottom y and then x, and actors are
        // taken from the last index down. An entry is drawn first if its bottom y is smaller, or
        // equal with x ≤ the actor's pixelX. Otherwise the actor paints and the next actor is
        // compared. For example, an entry at y 48 goes before an actor at pixelY 60, but one at y
        // 72 goes after it.
        if (pathEntries != null) {
            short entry = 0;
            while (entry < pathEntries.length) {
                if (actorIdx < 0) {
                    drawObject(graphics, entry);
                    entry++;
                } else if (pathEntries[entry][2] < Game.instance.actors[actorIdx].pixelY) {
                    drawObject(graphics, entry);
                    entry++;
                } else if (pathEntries[entry][2] == Game.instance.actors[actorIdx].pixelY && pathEntries[entry][1] <= Game.instance.actors[actorIdx].pixelX) {
                    drawObject(graphics, entry);
                    entry++;
                } else {
                    Game.instance.actors[actorIdx].paint(graphics);
                    actorIdx--;
                }
            }
        }

        // Actors still left once the entries run out, or all actors when pathEntries is null, are
        // painted from the current index down to 0.
        if (actorIdx >= 0) {
            short actor = actorIdx;
            for (; actor >= 0; actor--) {
                Game.instance.actors[actor].paint(graphics);
            }
        }

        // In stages 0 to 3, night draws the overlay image eight times down the screen and then
        // every zone object on top, with no screen-overlap test. In stages 4 and 5, night draws
        // layer 3 over the whole map unless gameState is 9.
        if (stage <= 3) {
            if (nightMode != 0 && mapId != 4) {
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                short row = 0;
                for (; row < 8; row++) {
                    graphics.drawImage(Game.nightOverlay, 0, row * Game.nightOverlay.getHeight(), 0);
                }

                if (zoneEntries != null) {
                    for (int i = zoneEntries.length - 1; i >= 0; i--) {
                        drawIndex = zoneEntries[i][0];
                        screenX = zoneEntries[i][1] - cameraX;
                        screenY = zoneEntries[i][2] - cameraY;

                        switch (zoneEntries[i][3]) {
                            case 0:
                                // BOTTOM | LEFT matches the bottom-y coordinates stored in the zone
                                // entries.
                                graphics.drawImage(objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            case 1:
                                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR);
                                break;
                            case 2:
                                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
                                break;
                            case 3:
                                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_ROT180);
                        }
                    }
                }
            }
        } else {
            if (nightMode != 0 && Game.gameState != 9) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                layers[3].drawTiles(graphics, -cameraX, -cameraY, 0, 0, layers[3].rowCount - 1, layers[3].colCount - 1);
            }
        }

        if (stage == 0) {
            // Each cloud is drawn, then moved left by its speed. It respawns at the right edge
            // when it leaves the left side or moves above or below the view. A vertical respawn
            // uses (2 − i) × 90, so cloud 0 goes back to cameraY + 190.
            for (int i = cloudX.length - 1; i >= 0; i--) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(overlayImage, cloudX[i] - cameraX, cloudY[i] - cameraY, 0);

                cloudX[i] -= cloudSpeed[i];
                if (cloudX[i] - cameraX + overlayImage.getWidth() < 0) {
                    cloudX[i] = (short) (Game.screenWidth + cameraX);
                    cloudY[i] = (short) (cameraY + 10 + i * 90);
                    cloudSpeed[i] = (short) DrawUtil.randomInt(1, 2);
                }

                if (cloudY[i] + overlayImage.getHeight() < cameraY) {
                    cloudX[i] = (short) (Game.screenWidth + cameraX);
                    cloudY[i] = (short) (cameraY + 10 + (2 - i) * 90);
                    cloudSpeed[i] = (short) DrawUtil.randomInt(1, 2);
                }

                if (cloudY[i] > cameraY + screenHeight) {
                    cloudX[i] = (short) (Game.screenWidth + cameraX);
                    cloudY[i] = (short) (cameraY + 10 + (2 - i) * 90);
                    cloudSpeed[i] = (short) DrawUtil.randomInt(1, 2);
                }
            }
        }

        // These returns end paint, but the fog pass is the last step, so only the fog is skipped.
        if (fogEnabled) {
            if (nightMode != 0) return;
            if (mapId == 4) return;

            for (int i = cloudX.length - 1; i >= 0; i--) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(fogImage, cloudX[i] - cameraX, cloudY[i] - cameraY, 0);
                cloudX[i] -= cloudSpeed[i];

                // A fog cloud that has fully left the left edge returns at the right edge, with a
                // new random height inside the view and a new speed of random() % 8 + 3.
                if (cloudX[i] - cameraX + fogImage.getWidth() < 0) {
                    cloudX[i] = (short) (Game.screenWidth + cameraX);
                    cloudY[i] = (short) (DrawUtil.random() % screenHeight + cameraY);
                    cloudSpeed[i] = (short) (DrawUtil.random() % 8 + 3);
                }
            }
        }
    }

    /**
     * Draws layer 0 for the world rectangle (x, y, width, height) at (clipX, clipY) on the target.
     * For example, x = 30 gives startCol 1, and x % 24 = 6 shifts the first tile to clipX − 6.
     */
    public final void drawLayer(Graphics graphics, int x, int y, int width, int height, int clipX, int clipY) {
        startCol = x / 24;
        endCol = (x + width) / 24;
        startRow = y / 24;
        endRow = (y + height) / 24;

        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= layers[0].colCount) {
            endCol = layers[0].colCount - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= layers[0].rowCount) {
            endRow = layers[0].rowCount - 1;
        }

        columnCursor = 0;
        rowCursor = 0;

        graphics.setClip(clipX, clipY, width, height);
        graphics.setColor(0);

        // The fill colour is decided by later tests overriding earlier ones, so mapId 4 wins over
        // nightMode 1, which wins over the stage colour.
        if (stage == 3) {
            graphics.setColor(1707814);
        }
        if (stage == 1) {
            graphics.setColor(114, 205, 241);
        }
        if (nightMode == 1) {
            graphics.setColor(2633051);
        }
        if (mapId == 4) {
            graphics.setColor(6049582);
        }

        graphics.fillRect(clipX, clipY, width, height);

        for (int row = startRow; row <= endRow; row++) {
            columnCursor = 0;
            for (int col = startCol; col <= endCol; col++) {
                // Tile id 0 means empty, so those cells keep the background fill.
                tileIndex = (short) (layers[0].tileIds[row][col] - 1);

                if (tileIndex >= 0) {
                    // tileKinds 0 to 3 select no transform, mirror, mirror plus 180° rotation, or
                    // 180° rotation. Any other value draws nothing.
                    switch (layers[0].tileKinds[row][col]) {
                        case 0:
                            graphics.drawImage(TileMap.tileImages[tileIndex],
                                clipX + (columnCursor * 24) - x % 24,
                                clipY + (rowCursor * 24) - y % 24, 0);
                            break;

                        case 1:
                            // TOP | LEFT, the same placement as the untransformed case.
                            DrawUtil.drawTransformed(graphics, TileMap.tileImages[tileIndex],
                                clipX + (columnCursor * 24) - x % 24,
                                clipY + (rowCursor * 24) - y % 24, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
                            break;

                        case 2:
                            DrawUtil.drawTransformed(graphics, TileMap.tileImages[tileIndex],
                                clipX + (columnCursor * 24) - x % 24,
                                clipY + (rowCursor * 24) - y % 24, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
                            break;

                        case 3:
                            DrawUtil.drawTransformed(graphics, TileMap.tileImages[tileIndex],
                                clipX + (columnCursor * 24) - x % 24,
                                clipY + (rowCursor * 24) - y % 24, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT180);
                    }
                }

                columnCursor++;
            }
            rowCursor++;
        }

        // Restores the full-screen clip so that later drawing is not limited to this rectangle.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one path entry unless its image rectangle misses the screen. The rectangle's top is
     * the stored bottom y minus the image height. Returning in cases 0 and 1 and breaking in cases
     * 2 and 3 both end the method.
     */
    private void drawObject(Graphics graphics, short index) {
        short objId = pathEntries[index][0];

        drawIndex = objId;
        screenX = pathEntries[index][1] - cameraX;
        screenY = pathEntries[index][2] - cameraY;

        if (!rectsOverlap(screenX, screenY - objectImages[drawIndex].getHeight(),
                          objectImages[objId].getWidth(), objectImages[objId].getHeight(),
                          0, 0, Game.screenWidth, Game.screenHeight)) {
            return;
        }

        switch (pathEntries[index][3]) {
            case 0:
                // BOTTOM | LEFT: x is the object's left edge and y its bottom, matching the
                // entry's stored bottom y.
                graphics.drawImage(objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 1:
                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR);
                return;
            case 2:
                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
                break;
            case 3:
                DrawUtil.drawTransformed(graphics, objectImages[drawIndex], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_ROT180);
        }
    }

    /**
     * File layout: a UTF marker string, then a second UTF string that is skipped, then a
     * layer-count byte. Each layer follows with a flags byte (high nibble is the layout mode, low
     * nibble the cell mode), an image count and that many shorts, origin row and column, row and
     * column counts, tile size, and then the cells. A wrong marker returns with the layers left as
     * they were.
     */
    public final void loadMapFile(String path) {
        pathCount = 0;
        zoneCount = 0;
        pathLayer = 0;
        zoneLayer = 0;
        mainLayer = 0;

        InputStream stream = BattleCanvas.openResource(new Object().getClass(), path);
        DataInputStream data = new DataInputStream(stream);

        try {
            if (!data.readUTF().equals("MAP2DV1.0.0")) {
                return;
            }

            data.readUTF();
            int layerCount = data.readByte();
            layers = new TileMap[layerCount];

            for (int i = 0; i < layerCount; i++) {
                layers[i] = new TileMap();
                // The layer's position in the file, which is used below to recognise the path
                // layer (1) and the zone layer (3).
                layers[i].frameCount = i;

                byte flags = data.readByte();
                layers[i].layoutMode = (byte) (flags >>> 4);
                layers[i].animMode = (byte) (flags & 15);

                layers[i].imageCount = data.readShort();
                layers[i].tileCounts = new short[layers[i].imageCount];
                for (int idx = 0; idx < layers[i].imageCount; idx++) {
                    layers[i].tileCounts[idx] = data.readShort();
                }

                layers[i].originRow = data.readShort();
                layers[i].originCol = data.readShort();
                layers[i].rowCount = data.readShort();
                layers[i].colCount = data.readShort();

                layers[i].tileWidth = data.readShort();
                layers[i].tileHeight = data.readShort();

                if (layers[i].layoutMode == 3) {
                    mainLayer = (byte) i;
                    layers[i].tileIds = new short[layers[i].rowCount][layers[i].colCount];

                    // Cells are read from the last row and column backwards, which is the order
                    // the file stores them in. A layout-3 layer holds one byte per cell, as read
                    // by readByte, and it becomes the collision layer.
                    for (int row = layers[i].rowCount - 1; row >= 0; row--) {
                        for (int col = layers[i].colCount - 1; col >= 0; col--) {
                            layers[i].tileIds[row][col] = data.readByte();
                        }
                    }
                } else {
                    layers[i].tileKinds = new byte[layers[i].rowCount][layers[i].colCount];
                    layers[i].tileIds = new short[layers[i].rowCount][layers[i].colCount];

                    // the top two bits hold the tile transform, the rest the tile id
                    switch (layers[i].animMode) {
                        // Cell mode 0 packs each cell into one byte, with ids 0 to 63. Mode 1
                        // packs it into a short, with ids 0 to 16383. Any other mode reads no cell
                        // data, which leaves later bytes for the next layer.
                        case 0:
                            for (int row = layers[i].rowCount - 1; row >= 0; row--) {
                                for (int col = layers[i].colCount - 1; col >= 0; col--) {
                                    byte packed = data.readByte();
                                    layers[i].tileKinds[row][col] = (byte) (packed >>> 6 & 3);
                                    layers[i].tileIds[row][col] = (short) (packed & 63);

                                    // Every non-empty cell of a layout-2 layer is counted. Cells
                                    // at layer position 1 count as paths and at position 3 as
                                    // zones, the two positions recorded below.
                                    if (layers[i].layoutMode == 2 && layers[i].tileIds[row][col] > 0) {
                                        if (layers[i].frameCount == 1) {
                                            pathCount++;
                                        } else if (layers[i].frameCount == 3) {
                                            zoneCount++;
                                        }
                                    }
                                }
                            }
                            break;

                        case 1:
                            for (int row = layers[i].rowCount - 1; row >= 0; row--) {
                                for (int col = layers[i].colCount - 1; col >= 0; col--) {
                                    short packed16 = data.readShort();
                                    layers[i].tileKinds[row][col] = (byte) (packed16 >>> 14 & 3);
                                    layers[i].tileIds[row][col] = (short) (packed16 & 16383);

                                    if (layers[i].layoutMode == 2 && layers[i].tileIds[row][col] > 0) {
                                        if (layers[i].frameCount == 1) {
                                            pathCount++;
                                        } else if (layers[i].frameCount == 3) {
                                            zoneCount++;
                                        }
                                    }
                                }
                            }
                    }

                    // Stores which layer holds the path or zone cells counted above, for the build
                    // methods.
                    if (layers[i].layoutMode == 2) {
                        if (layers[i].frameCount == 1) {
                            pathLayer = (byte) i;
                        } else if (layers[i].frameCount == 3) {
                            zoneLayer = (byte) i;
                        }
                    }
                }
            }

            // Closing and collecting run only when the whole file was read without an exception.
            data.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each non-empty cell of the path layer into an entry {id − 1, col × 24, row × 24 + 24,
     * kind}. For example, id 5 at row 2, column 3 gives {4, 72, 72, kind}. The row-major scan
     * yields the bottom-y, then x order that paint needs. The layer is then released.
     */
    public final void buildPathEntries() {
        if (pathLayer == 0 || pathCount == 0) {
            pathCount = 0;
            pathEntries = null;
            return;
        }

        pathEntries = new short[pathCount][4];
        pathCount = 0;

        for (int row = 0; row < layers[pathLayer].rowCount; row++) {
            for (int col = 0; col < layers[pathLayer].colCount; col++) {
                if (layers[pathLayer].tileIds[row][col] > 0) {
                    pathEntries[pathCount][0] = (short) (layers[pathLayer].tileIds[row][col] - 1);
                    pathEntries[pathCount][1] = (short) (col * 24);
                    pathEntries[pathCount][2] = (short) (row * 24 + 24);
                    pathEntries[pathCount][3] = layers[pathLayer].tileKinds[row][col];
                    pathCount++;
                }
            }
        }

        layers[pathLayer] = null;
    }

    /**
     * Builds zone entries the same way as path entries. When BattleCanvas.shouldSkipZones() is
     * true, zoneEntries keeps whatever it held before.
     */
    public final void buildZoneEntries() {
        if (BattleCanvas.shouldSkipZones()) {
            return;
        } else {
            if (zoneLayer == 0 || zoneCount == 0) {
                zoneCount = 0;
                zoneEntries = null;
            } else {
                zoneEntries = new short[zoneCount][4];
                zoneCount = 0;

                for (int row = 0; row < layers[zoneLayer].rowCount; row++) {
                    for (int col = 0; col < layers[zoneLayer].colCount; col++) {
                        if (layers[zoneLayer].tileIds[row][col] > 0) {
                            zoneEntries[zoneCount][0] = (short) (layers[zoneLayer].tileIds[row][col] - 1);
                            zoneEntries[zoneCount][1] = (short) (col * 24);
                            zoneEntries[zoneCount][2] = (short) (row * 24 + 24);
                            zoneEntries[zoneCount][3] = layers[zoneLayer].tileKinds[row][col];
                            zoneCount++;
                        }
                    }
                }

                layers[zoneLayer] = null;
            }
        }
    }

    /**
     * Reads a row count and a column count as shorts, then that many shorts in row-major order.
     * The new table replaces Game.instance.eventTable before it is filled, so a read error leaves
     * it partly zero.
     */
    public static void loadEventTable(String path) {
        DataInputStream data = null;

        try {
            data = new DataInputStream(BattleCanvas.openResource(new Object().getClass(), path));

            short rows = data.readShort();
            short cols = data.readShort();
            Game.instance.eventTable = new short[rows][cols];

            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Game.instance.eventTable[row][col] = data.readShort();
                }
            }

            data.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the camera on a world point and clamps it to the layer-0 bounds. For a 40-column map
     * (960 px) and a 240 px screen, x 100 gives 0, x 500 gives 380, and x 900 (at or beyond 840)
     * gives 720.
     */
    public final void centerCamera(int x, int y) {
        if (x <= screenWidth >> 1) {
            cameraX = 0;
        } else if (x >= layers[0].colCount * 24 - (screenWidth >> 1)) {
            cameraX = layers[0].colCount * 24 - screenWidth;
        } else {
            cameraX = x - (screenWidth >> 1);
        }

        if (y <= screenHeight >> 1) {
            cameraY = 0;
        } else if (y >= layers[0].rowCount * 24 - (screenHeight >> 1)) {
            cameraY = layers[0].rowCount * 24 - screenHeight;
        } else {
            cameraY = y - (screenHeight >> 1);
        }
    }

    /**
     * Integer division truncates toward zero, so pixels −1 to −23 also give 0.
     */
    public static int pixelToTile(int pixel) {
        return pixel / 24;
    }

    /**
     * Uses the same 24-pixel division as pixelToTile.
     */
    public static int pixelToCell(int pixel) {
        return pixel / 24;
    }

    /**
     * Negative coordinates are rejected before dividing, because truncation would otherwise map x
     * = −5 to column 0.
     */
    public final boolean isWalkable(int x, int y) {
        if (BattleCanvas.shouldSkip()) {
            return false;
        } else {
            if (x >= 0 && y >= 0) {
                return isPassable(y / 24, x / 24);
            }
            return false;
        }
    }

    /**
     * Bounds are checked against layer 0, but the value is read from the collision layer.
     * Out-of-range cells are treated as blocked. Ids 1 to 10, and any negative id, block movement,
     * while 0 and ids above 10 pass.
     */
    public final boolean isPassable(int row, int col) {
        if (col < layers[0].colCount && row < layers[0].rowCount && col >= 0 && row >= 0) {
            short tile;
            if ((tile = layers[mainLayer].tileIds[row][col]) != 0 && tile <= 10) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The write goes straight into the collision grid, so isPassable and drawMap pick up the
     * change on their next call.
     */
    public final void setTile(int row, int col, short value) {
        if (BattleCanvas.shouldSkip()) {
            return;
        } else {
            if (col < layers[0].colCount && row < layers[0].rowCount && col >= 0 && row >= 0) {
                layers[mainLayer].tileIds[row][col] = value;
            }
        }
    }

    /**
     * Any non-positive size means no overlap, and the comparisons are strict, so rectangles that
     * only touch do not overlap. For example, (0, 0, 10, 10) and (10, 0, 5, 5) give false because
     * 10 < 10 fails.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
