/*
 * Reads one map resource into a packed tile grid, three frame layers, collision boxes, an entity
 * list and per-object map data, and paints the visible area into an off-screen buffer one tile
 * larger than the tile-aligned screen on each axis. render fills the whole buffer from a tile
 * origin, while drawRow and drawColumn repaint strips and wrap at the buffer edges. scrollTo sets
 * the target tile origin that isViewChanged compares against. collectDrawables sorts front-layer
 * frames, plain sprites and roles in view into three layer lists, and drawRoles draws one list in
 * that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import LorveDor.Ast2Game.GameView;
import LorveDor.Ast2Game.ScriptRunner;

public final class TileMap
{
    public int scrollX;                  // view X position in map pixels
    public int scrollY;                  // view Y position in map pixels
    public int bufferOffsetX;                  // drawing origin X inside the buffer
    public int bufferOffsetY;                  // drawing origin Y inside the buffer
    public int speed = 8;
    public int bufferWidth;                  // buffer width in pixels
    public int bufferHeight;                  // buffer height in pixels
    public int visibleColumns;                  // buffer width in tiles
    public int visibleRows;                   // buffer height in tiles
    public int pixelWidth;                  // total map width in pixels
    public int pixelHeight;                  // total map height in pixels
    public Image buffer;                  // rendered map buffer image
    public Graphics bufferGraphics;               // graphics context of buffer
    public int mapId;                      // map identifier
    private CollisionBoxes collisionBoxes;       // collision boxes for the map
    public EntityList entityList;
    public MapData mapData;
    public IntHashtable objectsByUnit;          // objects indexed by unit id
    public IntHashtable objects;                // objects indexed by position
    /**
     * Three lists indexed by layer 0 to 2, rebuilt by collectDrawables and read by drawRoles.
     */
    public SortedNodeList[] lists;                  // drawable layer lists
    public boolean needsRedraw = true;

    public int lastTargetUnit = -1;               // unit picked by the last marking collision check
    public int scrollModeX = 0;
    public int stepX = 0;
    public int stepsX = 0;
    public int scrollModeY = 0;
    public int stepY = 0;
    public int stepsY = 0;
    public int tileCol = 0;                  // target tile column
    public int tileRow = 0;                  // target tile row
    public int targetX = 0;                  // target view X in pixels
    public int targetY = 0;                  // target view Y in pixels
    public int scrollSpeed = 8;                  // current tile scrolling step
    public int marginX = 0;                // centring offset X for maps narrower than the screen
    public int marginY = 0;                // centring offset Y for maps shorter than the screen
    public int column = 0;      // starting tile column for buffer
    public int row = 0;   // starting tile row for buffer
    public int hitEvent = 0;
    public boolean scrollLocked = false;                // blocks scrollTo while set
    private String mapPath;                // resource path of the map file
    public int tileWidth;                // tile width in pixels
    public int tileHeight;                // tile height in pixels
    private int tileRows;                 // number of tile rows
    private int tilesPerRow;                 // number of tiles per row
    /**
     * Row-major, one int per tile: the top byte is an image index, bits 16 to 23 are passed to
     * drawClipped with it, and the low byte is non-zero for a solid tile.
     */
    private int[] tiles;                      // packed tile data
    public Frame layerBack;                // background frame data
    public Frame layerMiddle;              // middle frame data
    public Frame layerFront;                // front frame data
    private Role[] roleArray;
    private int alignedWidth;                // tile-aligned screen width
    private int alignedHeight;               // tile-aligned screen height
    private boolean loaded = false;
    private int pendingCount = 0;
    /**
     * Scratch rectangles for collectDrawables, created on its first call and reused after that.
     */
    private Rect viewRect = null;
    private Rect tmpRect = null;
    private Rect hitRect = null;

    /**
     * Order matters: reset clears scroll state, readMap fills the sizes that the buffer arithmetic
     * below divides by, and initLists creates the tables that MapManager fills afterwards.
     */
    public TileMap(int id) {
        mapPath = "/maps/" + id;
        mapId = id;
        reset();

        DataInputStream stream = StreamUtil.open(mapPath);
        readMap(stream);
        StreamUtil.close(stream);

        initLists();
        // screen size rounded up to whole tiles
        int rows = GameSettings.screenHeight / tileHeight;
        if (GameSettings.screenHeight % tileHeight != 0) rows++;
        int columns = GameSettings.screenWidth / tileWidth;
        if (GameSettings.screenWidth % tileWidth != 0) columns++;

        // Example: a 176x208 screen with 16-pixel tiles gives 11 by 13 tiles, so the buffer is
        // 192x224 and holds 12 columns and 14 rows.
        alignedWidth = columns * tileWidth;
        alignedHeight = rows * tileHeight;
        bufferWidth = alignedWidth + tileWidth;
        bufferHeight = alignedHeight + tileHeight;
        visibleColumns = bufferWidth / tileWidth;
        visibleRows = bufferHeight / tileHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Calls unloadImage once per tile entry, the same way render calls loadImage, so an image
     * shared by many tiles gets one call per tile.
     */
    public final void releaseTiles() {
        // the top byte of a tile holds its image index
        for (int i = 0; i < tiles.length; i++) {
            ImageCache.unloadImage((tiles[i] & ~0xffffff) >>> 24);
        }
    }

    /**
     * Repaints the whole buffer with the tile at (row, column) in its top-left corner, resets the
     * buffer origin to 0, 0, then rebuilds the layer lists.
     */
    public final void render(int row, int column) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        for (int i = 0; i < tiles.length; i++) {
            ImageCache.loadImage((tiles[i] & ~0xffffff) >>> 24);
        }

        this.column = column;
        this.row = row;
        scrollX = column * tileWidth;
        scrollY = row * tileHeight;
        // A map no wider than the screen is pinned to column 0 and scroll 0 on that axis; the same
        // rule applies vertically below.
        if (pixelWidth <= GameSettings.screenWidth) {
            scrollX = 0;
            bufferOffsetX = 0;
            this.column = 0;
        }

        if (pixelHeight <= GameSettings.screenHeight) {
            scrollY = 0;
            bufferOffsetY = 0;
            this.row = 0;
        }

        // Snaps to the bottom scroll position when that is the target: pixelHeight 400 on a
        // 208-pixel screen gives 192, so row 11 of 16-pixel tiles (scrollY 176) jumps to 192, and
        // speed takes scrollSpeed.
        if (targetY != scrollY && targetY == pixelHeight - GameSettings.screenHeight) {
            scrollY = pixelHeight - GameSettings.screenHeight;
            speed = scrollSpeed;
        }

        bufferOffsetX = 0;
        bufferOffsetY = 0;

        // Rows past the map end are skipped by drawRow, so a buffer taller than the remaining map
        // leaves those rows black.
        for (int i = 0; i < visibleRows; i++) {
            drawRow(bufferOffsetX, bufferOffsetY + i * tileHeight, this.row + i, this.column, visibleColumns);
        }

        collectDrawables(lists);
    }

    /**
     * Releases tiles, layer lists, frame layers, collision boxes, entities with their scripts, the
     * buffer, the object tables, and then per-object textures, roles and scripts; most parts are
     * null-checked first, so a map whose readMap stopped early can still be unloaded.
     */
    public final void unload() {
        if (this.tiles != null) {
            this.releaseTiles();
        }

        if (this.lists != null) {
            for (int i = 0; i < this.lists.length; i++) {
                this.lists[i].clearList();
            }

            this.lists = null;
        }

        this.tiles = null;
        if (this.layerBack != null) {
            this.layerBack.release();
        }

        this.layerBack = null;
        if (this.layerMiddle != null) {
            this.layerMiddle.release();
        }

        this.layerMiddle = null;
        if (this.layerFront != null) {
            this.layerFront.release();
        }

        this.layerFront = null;
        if (this.collisionBoxes != null) {
            this.collisionBoxes.rects = null;
        }

        this.collisionBoxes = null;
        if (this.entityList != null) {
            EntityList list = this.entityList;
            Enumeration entries = list.entities.elements();

            while (entries.hasMoreElements()) {
                Entity entity = (Entity) entries.nextElement();
                // Each entity's script is removed from the screen's entries before the entity is
                // cleared.
                GameView.instance.screen.removeEntry(entity.script);
                entity.clear();
            }

            list.entities.clear();
            list.entities = null;
        }

        this.entityList = null;
        this.buffer = null;
        this.bufferGraphics = null;
        if (this.objects != null) {
            this.objects.clear();
        }

        this.objects = null;
        this.roleArray = null;
        // Objects with a negative role id are plain action sprites. All others also own a role and
        // an object entry, and all of these are released.
        if (this.mapData != null) {
            ScriptRunner screen = GameView.instance.screen;
            int count = this.mapData.count;

            for (int i = 0; i < count; i++) {
                if (this.mapData.roleIds[i] < 0) {
                    // For plain sprites, the result of textures.release is kept in active, which
                    // drawRoles checks before drawing the sprite.
                    this.mapData.active[i] = screen.context.textures.release(this.mapData.ids[i]);
                } else {
                    // For role objects, the role, the texture and the objectsByUnit entry are
                    // removed, undoing what loadMap created.
                    screen.context.roles.remove(this.mapData.unitIds[i]);
                    screen.context.textures.release(this.mapData.ids[i]);
                    this.objectsByUnit.remove(this.mapData.unitIds[i]);
                }
            }
        }

        if (this.mapData != null) {
            MapData data = this.mapData;

            for (int i = 0; i < data.count; i++) {
                if (data.eventScript[i] != null) {
                    GameView.instance.screen.removeEntry(data.eventScript[i]);
                }
            }

            data.levels = null;
            data.x = null;
            data.y = null;
            data.layers = null;
            data.flags = null;
            data.bounds = null;
            data.waypoints = null;
            data.roleIds = null;
            data.unitIds = null;
            data.ids = null;
            data.loadScript = null;
            data.eventScript = null;
            data.attackScript = null;
            data.defenseScript = null;
        }

        this.mapData = null;
    }

    /**
     * x and y are buffer pixels; row and column are map tiles. A row past the map is ignored, and
     * count is cut at the row's end so the index never runs into the next row. x wraps to 0 at the
     * buffer width, so with a 192-pixel buffer and 16-pixel tiles a strip starting at x 160 lands
     * at 160, 176, 0 and 16.
     */
    public final void drawRow(int x, int y, int row, int column, int count) {
        if (row >= tileRows) {
            return;
        }

        if (count + column > tilesPerRow) {
            count = tilesPerRow - column;
        }

        int index = row * tilesPerRow + column;

        for (int i = 0; i < count; i++) {
            if (x >= bufferWidth) {
                x = 0;
            }

            int tile;
            int image;
            // The index bounds keep negative or oversized starts from reading outside tiles; the
            // frame argument is bits 16 to 23 of the tile.
            if (index >= 0 && index < tiles.length && (image = ((tile = tiles[index]) & ~0xffffff) >>> 24) >= 0) {
                ImageCache.drawClipped(bufferGraphics, image, tile >>> 16 & 0xff, x, y, tileWidth, tileHeight, 0);
            }

            index++;
            x += tileWidth;
        }

    }

    /**
     * The column counterpart of drawRow. It wraps y at the buffer height and moves one map row
     * down per tile.
     */
    public final void drawColumn(int x, int y, int column, int row, int count) {
        if (column >= tilesPerRow) {
            return;
        }

        // count is cut at the last map row, the vertical counterpart of the cut in drawRow.
        if (count + row > tileRows) {
            count = tileRows - row;
        }

        int index = row * tilesPerRow + column;

        for (int i = 0; i < count; i++) {
            if (y >= bufferHeight) {
                y = 0;
            }

            int tile;
            int image;
            if (index >= 0 && index < tiles.length && (image = ((tile = tiles[index]) & ~0xffffff) >>> 24) >= 0) {
                ImageCache.drawClipped(bufferGraphics, image, tile >>> 16 & 0xff, x, y, tileWidth, tileHeight, 0);
            }

            index += tilesPerRow;
            y += tileHeight;
        }

    }

    /**
     * Converts the pixel to a tile index and reports solid when the tile's low byte is non-zero;
     * an index past the end of tiles, such as a point below the map, counts as solid.
     */
    public final boolean isSolidAt(int x, int y) {
        int row = y / tileHeight;
        int column = x / tileWidth;
        int index = row * tilesPerRow + column;
        // the low byte of a tile marks it as solid
        return index >= tiles.length ? true : (tiles[index] & 0xff) > 0;
    }

    /**
     * Returns true at the first collision box that overlaps the rectangle, and false when none
     * does or the map has no boxes.
     */
    public final boolean collidesWithBoxes(int x, int y, int width, int height) {
        int count = collisionBoxes.count;

        for (int i = 0; i < count; ++i) {
            if (Util.overlaps(x, y, width, height, collisionBoxes.rects[i].x, collisionBoxes.rects[i].y, collisionBoxes.rects[i].width, collisionBoxes.rects[i].height)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes a one-pixel strip just past the role's hit box: direction 0 places it above, 1 below,
     * 2 left and 3 right, and any other value tests the whole box. Example: box y 40, height 16,
     * distance 4 and direction 1 give a strip at y 60. Roles in objects are checked first, then
     * those in objectsByUnit; the first hit's unit id is returned, or -1 when nothing is hit.
     */
    public final int checkCollision(Role role, int distance, byte direction, boolean markTarget) {
        int count = objects.size();
        Rect box = role.player.getHitBox(role.x, role.y);
        switch (direction) {
            case 0:
                box.y -= distance;
                box.height = 1;
                break;
            case 1:
                box.y += distance + box.height;
                box.height = 1;
                break;
            case 2:
                box.x -= distance;
                box.width = 1;
                break;
            case 3:
                box.x += distance + box.width;
                box.width = 1;
                break;
            default:
                break;
        }

        // objects is read by position, from 0 to size - 1; hits found here never change
        // lastTargetUnit.
        for (int i = 0; i < count; i++) {
            Role other;
            Rect otherBox;
            if ((other = (Role) this.objects.get(i)) != role && other.player != null
                    && (otherBox = other.player.getHitBox(other.x, other.y)) != null && Util.intersects(box, otherBox)) {
                return other.unitId;
            }
        }

        Enumeration elements = this.objectsByUnit.elements();

        while (elements.hasMoreElements()) {
            Role other;
            Rect otherBox;
            if ((other = (Role) elements.nextElement()) != role && other.player != null
                    && (otherBox = other.player.getHitBox(other.x, other.y)) != null && Util.intersects(box, otherBox)) {
                int unitId = other.unitId;
                // With markTarget set, a hit role whose result is 2 records the moving role's
                // unit; any other result records the hit role's unit.
                if (markTarget) {
                    switch (other.roleData.result) {
                        case 2:
                            this.lastTargetUnit = role.unitId;
                            break;
                        default:
                            this.lastTargetUnit = other.unitId;
                            break;
                    }
                }
                return unitId;
            }
        }

        return -1;
    }

    /**
     * Sets the scroll target around the point (x, y) in map pixels. A step of 0 or less keeps the
     * current scrollSpeed.
     */
    public final void scrollTo(int x, int y, int step) {
        if (this.scrollLocked) {
            return;
        }

        if (step > 0) {
            // The step is capped at the tile width and lowered until it divides it, so with
            // 16-pixel tiles a step of 6 becomes 4; a step of 1 always divides, so the loop ends.
            if (step > tileWidth) {
                step = tileWidth;
            }

            // shrink the step until it divides the tile width
            if (tileWidth % step != 0) {
                while (tileWidth % --step != 0) {
                }
            }

            this.scrollSpeed = step;
        }

        // Only a map wider than the screen scrolls horizontally; otherwise tileCol and targetX
        // keep their values.
        if (pixelWidth > GameSettings.screenWidth) {
            // The tile origin is x minus half of (buffer width minus one tile). targetX takes that
            // column's pixel position unless the view would pass the right edge. Example: a
            // 192-pixel buffer, a 176-pixel screen, 16-pixel tiles, pixelWidth 320 and x 200 give
            // tileCol (200 - 88) / 16 = 7; targetX 112 fits, so targetX = 7 * 16 = 112.
            tileCol = (x - (bufferWidth - tileWidth >> 1)) / tileWidth;
            targetX = x;
            targetX -= GameSettings.screenWidth >> 1;
            if (targetX + GameSettings.screenWidth > pixelWidth) {
                targetX = pixelWidth - GameSettings.screenWidth;
            } else {
                targetX = tileCol * tileWidth;
            }

            if (targetX < 0) {
                targetX = 0;
            }

            if (tileCol < 0) {
                tileCol = 0;
            }

            if (tileCol + visibleColumns > tilesPerRow) {
                // The clamp leaves the buffer one column past the map end. drawRow cuts off
                // the tiles beyond it.
                tileCol = tilesPerRow - visibleColumns + 1;
            }
        }

        if (pixelHeight > GameSettings.screenHeight) {
            tileRow = (y - (bufferHeight - tileHeight >> 1)) / tileHeight;
            targetY = y;
            targetY -= GameSettings.screenHeight >> 1;
            if (targetY + GameSettings.screenHeight > pixelHeight) {
                targetY = pixelHeight - GameSettings.screenHeight;
            } else {
                targetY = tileRow * tileHeight;
            }

            if (targetY < 0) {
                targetY = 0;
            }

            if (tileRow < 0) {
                tileRow = 0;
            }

            if (tileRow + visibleRows > tileRows) {
                tileRow = tileRows - visibleRows + 1;
            }
        }
    }

    /**
     * Reports a change while either axis has a non-zero scroll mode or the buffer's tile origin
     * differs from the target tile set by scrollTo.
     */
    public final boolean isViewChanged() {
        return !(scrollModeX == 0 && scrollModeY == 0 && column == tileCol && row == tileRow);
    }

    /**
     * A null role is ignored; otherwise the role is pointed at this map and stored under the given
     * unit id.
     */
    public final void addObject(int unitId, Role role) {
        if (role == null) {
            return;
        }

        role.map = this;
        this.objectsByUnit.put(unitId, role);
    }

    /**
     * Rebuilds all three layer lists, zeroing count by hand because clearList leaves it.
     * Front-layer frames that intersect the screen rectangle go to list 2 as type 0. Plain sprites
     * within the buffer-sized area at the scroll position go to their own layer as type 2. Roles
     * in view go to their layer as type 3. Frames and sprites are keyed by their bottom edge,
     * roles by y.
     */
    public final void collectDrawables(SortedNodeList[] layerLists) {
        layerLists[0].count = 0;
        layerLists[0].clearList();
        layerLists[2].count = 0;
        layerLists[2].clearList();
        layerLists[1].count = 0;
        layerLists[1].clearList();
        if (viewRect == null) {
            viewRect = new Rect(this.scrollX, this.scrollY, GameSettings.screenWidth, GameSettings.screenHeight);
        } else {
            viewRect.x = this.scrollX;
            viewRect.y = this.scrollY;
            viewRect.width = GameSettings.screenWidth;
            viewRect.height = GameSettings.screenHeight;
        }

        if (this.tmpRect == null) {
            this.tmpRect = new Rect();
        }

        if (hitRect == null) {
            hitRect = new Rect();
        }

        for (int i = 0; i < layerFront.count; i++) {
            layerFront.getRect(i, this.tmpRect);
            if (Util.intersects(viewRect, this.tmpRect)) {
                layerFront.getRect(i, hitRect);
                layerLists[2].insertSorted(i, (byte) 0, hitRect.y + hitRect.height);
            }
        }

        int count = mapData.count;

        for (int i = 0; i < count; i++) {
            if (mapData.roleIds[i] < 0 && Util.overlaps(this.scrollX, this.scrollY, bufferWidth, bufferHeight,
                    mapData.x[i] + mapData.bounds[i].x, mapData.y[i] + mapData.bounds[i].y, mapData.bounds[i].width, mapData.bounds[i].height)) {
                // mapData.layers must be 0, 1 or 2 to index the list array.
                layerLists[mapData.layers[i]].insertSorted(i, (byte) 2, mapData.y[i] + mapData.bounds[i].y + mapData.bounds[i].height);
            }
        }

        Enumeration elements = this.objectsByUnit.elements();

        while (elements.hasMoreElements()) {
            Role role = (Role) elements.nextElement();
            if (role.player != null) {
                // Actions are loaded on first use, and setDirection(-1) then runs once for the new
                // actions.
                if (role.player.actions == null) {
                    role.player.loadActions();
                    role.setDirection((byte) -1);
                }

                // bounds of the frame currently shown
                ActionPlayer player = role.player;
                short frameId = player.actions[player.currentAction].spriteIndices[player.actionIndex];
                Frame frame = player.sprites[frameId].frame;
                this.tmpRect.x = frame.bounds.x;
                this.tmpRect.y = frame.bounds.y;
                this.tmpRect.width = frame.bounds.width;
                this.tmpRect.height = frame.bounds.height;
                // A role at negative x is never culled; other roles are kept only when the current
                // frame's bounds, offset by the role position, overlap the screen.
                if (role.x >= 0
                        && !Util.overlaps(viewRect.x, viewRect.y, viewRect.width, viewRect.height, role.x + this.tmpRect.x, role.y + this.tmpRect.y, this.tmpRect.width, this.tmpRect.height)) {
                    continue;
                }

                byte layer;
                if ((layer = role.player.layer) == -1) {
                    layer = 2;
                }

                layerLists[layer].insertSorted(role.unitId, (byte) 3, role.y);
            }
        }

    }

    /**
     * Draws the list in ascending key, so items lower on the map are drawn later and cover those
     * above them. x and y are the view origin, subtracted from map positions. Type 0 is a
     * front-layer frame, type 1 a role from objects by position, type 3 a role from objectsByUnit
     * by unit id, and type 2 a plain sprite from the map data.
     */
    public final void drawRoles(byte layer, Graphics graphics, int x, int y) {
        Role role = null;

        for (SortedNodeList node = lists[layer].next; node != null; node = node.next) {
            switch (node.type) {
                case 0:
                    layerFront.drawFrame(node.index, graphics, x, y);
                    break;
                case 1:
                case 3:
                    switch (node.type) {
                        case 1:
                            role = (Role) objects.get(node.index);
                            break;
                        case 3:
                            role = (Role) objectsByUnit.get(node.index);
                            break;
                        default:
                            break;
                    }

                    if (role != null) {
                        if (role.player != null) {
                            if (role.secondary != null) {
                                role.secondary.drawFrame(graphics, role.x - x, role.y - y);
                            }

                            role.player.drawFrame(graphics, role.x - x, role.y - y);
                            if (role.primary != null) {
                                role.primary.drawFrame(graphics, role.x - x, role.y - y);
                            }

                            // An actionType of 0 means no overlay action. A negative value keeps
                            // looping it.
                            if (role.actionType == 0) {
                                break;
                            }

                            // The overlay is centred on the sprite box and sits just above it: x
                            // plus box.x plus half its width, and y minus its height.
                            Rect spriteBox = role.player.getSpriteBox(0);
                            // The overlay's action, frame and timer come from the role's fields
                            // and are written back after advancing, so the role, not the player,
                            // carries the overlay's progress between draws.
                            role.action.currentAction = role.actionParam;
                            role.action.setFrame(role.actionStep);
                            role.action.frameCounter = (int) role.actionTime;
                            role.action.drawFrameNoAdvance(graphics, role.x - x + (spriteBox.x + (spriteBox.width >> 1)), role.y - y - spriteBox.height);

                            // When its frames run out, a positive count drops by one and the
                            // overlay restarts at frame 0; once the count reaches 0, later draws
                            // skip it.
                            if (role.action.advanceFrame()) {
                                if (role.actionType > 0) {
                                    --role.actionType;
                                }

                                role.action.setFrame(0);
                            }

                            role.actionStep = role.action.actionIndex;
                            role.actionTime = role.action.frameCounter;
                        }
                    }
                    break;
                case 2:
                    {
                        int index = node.index;
                        ActionPlayer sprite;

                        // A plain sprite is drawn only while active and while its texture can
                        // still be found by id.
                        if (mapData.active[index] && mapData.roleIds[index] < 0
                                && (sprite = GameView.instance.data.textures.get(mapData.ids[index])) != null) {
                            sprite.drawFrame(graphics, mapData.x[index] - x, mapData.y[index] - y);
                        }
                        break;
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Skips four bytes and a header, then reads pixel sizes and tile sizes as shorts, tiles
     * row-major as ints, and then the three frame layers, collision boxes, entities and map data
     * in that order. Any exception is caught and ignored, so fields read before a failure keep
     * their values and the rest keep their defaults.
     */
    private void readMap(DataInputStream stream) {
        try {
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            StreamUtil.skipHeader(stream);
            this.pixelWidth = stream.readShort();
            this.pixelHeight = stream.readShort();
            // A map no larger than the screen is centred: pixelWidth 128 on a 176-pixel screen
            // gives marginX 24.
            if (this.pixelWidth <= GameSettings.screenWidth) {
                this.marginX = GameSettings.screenWidth - this.pixelWidth >> 1;
            } else {
                this.marginX = 0;
            }

            if (this.pixelHeight <= GameSettings.screenHeight) {
                this.marginY = GameSettings.screenHeight - this.pixelHeight >> 1;
            } else {
                this.marginY = 0;
            }

            this.tileWidth = stream.readShort();
            this.tileHeight = stream.readShort();
            // Integer division drops any partial tile at the right or bottom edge.
            this.tileRows = this.pixelHeight / this.tileHeight;
            this.tilesPerRow = this.pixelWidth / this.tileWidth;
            int count = this.tileRows * this.tilesPerRow;
            this.tiles = new int[count];

            for (int i = 0; i < count; i++) {
                this.tiles[i] = stream.readInt();
            }

            this.layerBack = new Frame(stream);
            this.layerMiddle = new Frame(stream);
            this.layerFront = new Frame(stream);
            this.collisionBoxes = new CollisionBoxes(stream);
            this.entityList = new EntityList(stream);
            this.mapData = new MapData(stream, this.mapId);
            this.mapData.scene = this;
        } catch (Exception e) {
        }
    }

    private void initLists() {
        objects = new IntHashtable();
        objectsByUnit = new IntHashtable();
        lists = new SortedNodeList[3];

        for (int i = 0; i < lists.length; i++) {
            lists[i] = new SortedNodeList();
        }

    }

    /**
     * Clears scroll modes, steps, the target tile and pixel position, and the buffer origin,
     * leaving the current column and row as they are.
     */
    public final void reset() {
        this.scrollModeX = 0;
        this.stepX = 0;
        this.stepsX = 0;
        this.scrollModeY = 0;
        this.stepY = 0;
        this.stepsY = 0;
        this.tileCol = 0;
        this.tileRow = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
    }
}
