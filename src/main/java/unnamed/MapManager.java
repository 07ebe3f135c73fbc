/*
 * Holds one static current TileMap and carries it through load, unload, save and restore. loadMap
 * builds the new map, then either refreshes roles the script context already holds (while the
 * screen is restoring) or creates textures, roles and load scripts from the map data, and both
 * paths end by running and removing the entity list's script. save writes the map's position,
 * placed roles and entities in one fixed order, and restore reads them back in that order after
 * calling loadMap itself.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import LorveDor.Ast2Game.GameView;
import LorveDor.Ast2Game.ScriptRunner;

public final class MapManager
{
    /**
     * Static, so every MapManager instance and clearCurrent see the same map; loadMap replaces it,
     * while unloadMap and clearCurrent set it to null.
     */
    public static TileMap currentMap;              // currently loaded map
    public boolean autoSave = true;
    /**
     * Exclusive upper bound of the indices that loadMap and unloadMap accept; 0 makes both ignore
     * every index.
     */
    private int mapCount;                // total number of maps
    /**
     * Written first by save; restore stores the first int it reads here, so this becomes -1 for a
     * record without a map.
     */
    public int saveSlot;

    public MapManager(int count) {
        mapCount = count;
    }

    /**
     * Returns null, leaving the current map in place, when index is outside 0 to mapCount - 1.
     */
    public final TileMap loadMap(int index) {
        if (index >= 0 && index < mapCount) {
            // The old map's tiles, sprites, roles and scripts are released before the new map
            // reads its own.
            if (currentMap != null) {
                currentMap.unload();
            }

            TileMap map = new TileMap(index);
            currentMap = map;
            ScriptRunner screen = GameView.instance.screen;
            MapData data = map.mapData;
            int count = data.count;
            // When restoring, roles are looked up in the context by unit id instead of being
            // created, and only their script names and result are refreshed; they are not added to
            // objectsByUnit here, because restore adds the saved unit ids afterwards.
            if (screen.restoring) {
                for (int i = 0; i < count; i++) {
                    Role role;
                    if (data.roleIds[i] >= 0 && (role = screen.context.roles.get(data.unitIds[i])) != null) {
                        role.attackName = data.attackScript[i];
                        role.defenseName = data.defenseScript[i];
                        // Types 0 and 2 give result 1, type 1 gives 0, and any other type is
                        // copied, so type 5 yields result 5.
                        switch (data.types[i]) {
                            case 0:
                            case 2:
                                role.roleData.result = 1;
                                break;
                            case 1:
                                role.roleData.result = 0;
                                break;
                            default:
                                role.roleData.result = data.types[i];
                                break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    // A negative role id marks a plain sprite: only its texture is acquired and
                    // layered, with no role or map object.
                    if (data.roleIds[i] < 0) {
                        screen.context.textures.acquire(data.ids[i], data.levels[i]).layer = data.layers[i];
                    } else {
                        screen.context.textures.acquire(data.ids[i], data.levels[i]);
                        RoleList roles = screen.context.roles;
                        byte direction;
                        switch (data.waypoints[i][0].direction) {
                            case 0:
                                direction = 0;
                                break;
                            case 2:
                                direction = 2;
                                break;
                            case 3:
                                direction = 3;
                                break;
                            default:
                                direction = 1;
                                break;
                        }

                        Role role = roles.placeRole(data.unitIds[i], data.roleIds[i], data.x[i], data.y[i], direction, data.ids[i]);
                        role.player.layer = data.layers[i];
                        switch (data.types[i]) {
                            case 0:
                            case 2:
                                role.roleData.result = 1;
                                break;
                            case 1:
                                role.roleData.result = 0;
                                break;
                            default:
                                role.roleData.result = data.types[i];
                                break;
                        }

                        role.attackName = data.attackScript[i];
                        role.defenseName = data.defenseScript[i];
                        map.addObject(data.unitIds[i], role);
                        String script;
                        // Each object's load script runs once and is then removed from the
                        // screen's entries.
                        if ((script = data.loadScript[i]) != null) {
                            screen.runScript(script);
                            screen.removeEntry(script);
                        }
                    }
                }

            }

            GameView.instance.screen.runScript(currentMap.entityList.name);
            GameView.instance.screen.removeEntry(currentMap.entityList.name);
            return currentMap;
        } else {
            return null;
        }
    }

    /**
     * The index is only range-checked; whichever map is current is unloaded, and nothing happens
     * when no map is loaded.
     */
    public final void unloadMap(int index) {
        if (index >= 0 && index < mapCount) {
            if (currentMap != null) {
                currentMap.unload();
                currentMap = null;
                System.gc();
            }
        }
    }

    /**
     * Writes -1 when no map is loaded, and restore then loads none.
     */
    public final void save(DataOutputStream out) throws IOException {
        if (currentMap == null) {
            out.writeInt(-1);
        } else {
            // Record after the slot: map id, buffer column and row, scroll and target positions,
            // the count and unit ids of placed roles, the count and fields of each entity, then
            // autoSave.
            out.writeInt(this.saveSlot);
            out.writeInt(currentMap.mapId);
            out.writeInt(currentMap.column);
            out.writeInt(currentMap.row);
            out.writeInt(currentMap.scrollX);
            out.writeInt(currentMap.scrollY);
            out.writeInt(currentMap.targetX);
            out.writeInt(currentMap.targetY);
            out.writeInt(currentMap.objectsByUnit.size());
            Enumeration elements = currentMap.objectsByUnit.elements();

            while (elements.hasMoreElements()) {
                Role role = (Role) elements.nextElement();
                out.writeInt(role.unitId);
            }

            out.writeInt(currentMap.entityList.entities.size());
            elements = currentMap.entityList.entities.elements();

            while (elements.hasMoreElements()) {
                Entity entity = (Entity) elements.nextElement();
                out.writeInt(entity.id);
                out.writeInt(entity.bounds.x);
                out.writeInt(entity.bounds.y);
                out.writeInt(entity.bounds.width);
                out.writeInt(entity.bounds.height);
                // writeUTF cannot take null, so a missing script is written as an empty string and
                // comes back as one on restore.
                out.writeUTF(entity.script == null ? "" : entity.script);
            }

            out.writeBoolean(this.autoSave);
        }
    }

    public final void restore(DataInputStream in) throws IOException {
        if ((this.saveSlot = in.readInt()) == -1) {
            return;
        }
        int mapId = in.readInt();
        int column = in.readInt();
        int row = in.readInt();
        this.loadMap(mapId);
        currentMap.render(row, column);
        currentMap.tileCol = column;
        currentMap.tileRow = row;
        currentMap.scrollSpeed = 8;
        currentMap.speed = 8;
        // The saved scroll values are read to keep the stream in step, but they are replaced just
        // below by the tile origin; for example, column 3 with 16-pixel tiles gives scrollX 48.
        currentMap.scrollX = in.readInt();
        currentMap.scrollY = in.readInt();
        currentMap.targetX = in.readInt();
        currentMap.targetY = in.readInt();
        currentMap.scrollX = column * currentMap.tileWidth;
        currentMap.scrollY = row * currentMap.tileHeight;
        // A target at or beyond the last full-screen position wins: with pixelWidth 320 and a
        // 176-pixel screen, targetX 144 sets scrollX to 144.
        if (currentMap.targetX >= currentMap.pixelWidth - GameSettings.screenWidth) {
            currentMap.scrollX = currentMap.targetX;
        }

        if (currentMap.targetY >= currentMap.pixelHeight - GameSettings.screenHeight) {
            currentMap.scrollY = currentMap.targetY;
        }

        int roleCount = in.readInt();

        for (int i = 0; i < roleCount; i++) {
            int unitId = in.readInt();
            // Roles come from GameView's data table; addObject ignores null, so unit ids with no
            // role there are dropped.
            currentMap.addObject(unitId, GameView.instance.data.roles.get(unitId));
        }

        int entityCount = in.readInt();

        for (int i = 0; i < entityCount; i++) {
            int id = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int width = in.readInt();
            int height = in.readInt();
            String name = in.readUTF();
            currentMap.entityList.add(id, x, y, width, height, name);
        }

        this.autoSave = in.readBoolean();
    }

    /**
     * Drops the buffer and the static reference without calling unload, so the map's tiles,
     * sprites, roles and scripts are not released here.
     */
    public static void clearCurrent() {
        if (currentMap != null) {
            currentMap.buffer = null;
            currentMap.bufferGraphics = null;
            currentMap = null;
        }
    }
}
