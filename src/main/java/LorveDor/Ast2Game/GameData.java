/*
 * Reads seven resource sizes from /GM.gmp, then builds the game settings and the pools for
 * textures, roles, maps, goods, values, sequencing and sound, most of them sized by one of those
 * numbers. reset tears the pools down and builds fresh ones of the same sizes, while the settings,
 * the camera object and the sizes stay. loadResources must run first because the pool constructors
 * index resourceIds.
 */
package LorveDor.Ast2Game;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import unnamed.ActionPlayer;
import unnamed.GameSettings;
import unnamed.ImageCache;
import unnamed.MapManager;
import unnamed.MidiPlayer;
import unnamed.RoleList;
import unnamed.RoleTable;
import unnamed.Sequencer;
import unnamed.SpritePool;
import unnamed.TexturePool;
import unnamed.ValueStore;

public final class GameData {

    public GameSettings settings;
    /**
     * Milliseconds per frame; GameView sleeps up to this long each frame and paces the loading
     * screen by it.
     */
    public int frameDelay = 80;
    /**
     * Filled in file order by loadResources; index 1 sizes maps, 2 textures, 3 roles and 5 goods.
     */
    public int[] resourceIds = new int[7];
    public ImageCache camera;
    public SpritePool goods;
    public RoleList roles;
    public MapManager maps;
    public TexturePool textures;
    public MidiPlayer sounds;
    public ValueStore colours;
    public Sequencer sequencer;

    public GameData(GameLet game, Canvas canvas) {
        loadResources();
        // GameSettings reads /phone.stp and may store the touch image on GameView.instance, so
        // GameView must set its instance before building this.
        this.settings = new GameSettings();
        new RoleTable();
        this.camera = new ImageCache();
        this.textures = new TexturePool(this.resourceIds[2]);
        this.roles = new RoleList(this.resourceIds[3]);
        this.maps = new MapManager(this.resourceIds[1]);
        this.goods = new SpritePool(this.resourceIds[5]);
        this.colours = new ValueStore();
        this.sequencer = new Sequencer(this);
        this.sounds = new MidiPlayer();
    }

    public final void reset() {
        if (this.maps != null) {
            MapManager.clearCurrent();
            this.maps = null;
        }
        if (this.roles != null) {
            this.roles.dispose();
            this.roles = null;
        }
        if (this.textures != null) {
            TexturePool wrapper = this.textures;
            // Every player held by the texture pool unloads its parts before the table is cleared.
            Enumeration ee = wrapper.players.elements();
            while (ee.hasMoreElements()) {
                ActionPlayer r = (ActionPlayer) ee.nextElement();
                r.unload();
            }
            wrapper.players.clear();
            wrapper.players = null;
            this.textures = null;
        }
        if (this.goods != null) {
            this.goods.dispose();
            this.goods = null;
        }
        if (this.colours != null) {
            ValueStore wrapper = this.colours;
            wrapper.values.clear();
            wrapper.values = null;
            this.colours = null;
        }
        if (this.sequencer != null) {
            this.sequencer.dispose();
            this.sequencer = null;
        }
        if (this.sounds != null) {
            this.sounds.release();
            this.sounds = null;
        }
        // Static cache clear, done once after the pools are gone; the camera object itself is
        // kept.
        ImageCache.unloadAll();

        this.textures = new TexturePool(this.resourceIds[2]);
        this.roles = new RoleList(this.resourceIds[3]);
        this.maps = new MapManager(this.resourceIds[1]);
        this.goods = new SpritePool(this.resourceIds[5]);
        this.colours = new ValueStore();
        this.sequencer = new Sequencer(this);
        this.sounds = new MidiPlayer();
    }

    private void loadResources() {
        // Absolute resource path, looked up through the String class; seven big-endian ints are
        // read in order.
        String path = "/GM.gmp";
        DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            for (int i = 0; i < 7; i++) {
                resourceIds[i] = input.readInt();
            }
            input.close();
        } catch (Exception e) {
            resourceIds = null;
        }
    }
}
