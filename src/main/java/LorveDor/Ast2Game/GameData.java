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

/**
 * Holds the shared game subsystems, sized from resource ids read from /GM.gmp.
 */
public final class GameData {

    public GameSettings settings;
    /**
     * Milliseconds per frame, used by the loop and the load runner.
     */
    public int frameDelay = 80;
    public int[] resourceIds = new int[7];
    public ImageCache camera;
    public SpritePool sprites;
    public RoleList effects;
    public MapManager tiles;
    public TexturePool textures;
    public MidiPlayer sounds;
    public ValueStore menus;
    public Sequencer sequencer;

    public GameData(GameLet game, Canvas data) {
        // Must run first, since the pools below are sized from resourceIds.
        loadResources();
        // The settings constructor also sets screen size, key mapping and the touch image.
        this.settings = new GameSettings();
        new RoleTable();
        this.camera = new ImageCache();
        this.textures = new TexturePool(this.resourceIds[2]);
        this.effects = new RoleList(this.resourceIds[3]);
        this.tiles = new MapManager(this.resourceIds[1]);
        this.sprites = new SpritePool(this.resourceIds[5]);
        this.menus = new ValueStore();
        this.sequencer = new Sequencer(this);
        this.sounds = new MidiPlayer();
    }

    /**
     * Releases every subsystem, then builds fresh ones from the same resourceIds, in the same
     * order as the constructor.
     */
    public final void reset() {
        if (this.tiles != null) {
            MapManager.clearCurrent();
            this.tiles = null;
        }
        if (this.effects != null) {
            this.effects.dispose();
            this.effects = null;
        }
        if (this.textures != null) {
            TexturePool wrapper = this.textures;
            // Each loaded ActionPlayer frees its sprites before the table is dropped.
            Enumeration ee = wrapper.players.elements();
            while (ee.hasMoreElements()) {
                ActionPlayer r = (ActionPlayer) ee.nextElement();
                r.unload();
            }
            wrapper.players.clear();
            wrapper.players = null;
            this.textures = null;
        }
        if (this.sprites != null) {
            this.sprites.dispose();
            this.sprites = null;
        }
        if (this.menus != null) {
            ValueStore wrapper = this.menus;
            wrapper.values.clear();
            wrapper.values = null;
            this.menus = null;
        }
        if (this.sequencer != null) {
            this.sequencer.dispose();
            this.sequencer = null;
        }
        if (this.sounds != null) {
            this.sounds.release();
            this.sounds = null;
        }
        // Cached images are cleared only after every user has released its entries.
        ImageCache.unloadAll();

        this.textures = new TexturePool(this.resourceIds[2]);
        this.effects = new RoleList(this.resourceIds[3]);
        this.tiles = new MapManager(this.resourceIds[1]);
        this.sprites = new SpritePool(this.resourceIds[5]);
        this.menus = new ValueStore();
        this.sequencer = new Sequencer(this);
        this.sounds = new MidiPlayer();
    }

    /**
     * Reads seven ints in order into resourceIds.
     */
    private void loadResources() {
        String path = "/GM.gmp";
        DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            for (int i = 0; i < 7; i++) {
                resourceIds[i] = input.readInt();
            }
            input.close();
        } catch (Exception e) {
            // On a read error resourceIds becomes null, so the pool constructors will then fail.
            resourceIds = null;
        }
    }
}
