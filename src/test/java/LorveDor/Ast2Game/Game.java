package LorveDor.Ast2Game;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Game data written to a fresh folder, and a run of the real GameLet on it inside MicroEmulator.
 * A check runs in the MIDlet's own class loader, so it sees the same engine classes as the game.
 */
public final class Game {

    /** MicroEmulator's default key codes in /phone.stp order: soft keys, fire, arrows, 1-9, 0, *, #. */
    public static final byte[] KEY_CODES = {-6, -7, -5, -1, -2, -3, -4, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};

    public final File dir;
    /** The seven ints of /GM.gmp: [1] maps, [2] animations, [3] roles, [5] goods. */
    public int[] resourceIds = {0, 4, 8, 8, 0, 8, 0};
    public boolean touch;
    public boolean collideRoles;
    /** Whether the record stores of earlier runs are kept. */
    public boolean keepRecords;
    /**
     * One past the highest image number written, so gaps in the numbering count too.
     */
    private int imageCount;

    public Game() throws IOException {
        // A fresh folder per Game, so files of one test never reach another.
        dir = Files.createTempDirectory("game").toFile();
        // Defaults: game.scr loops forever and load.scr just ends; script() with the same name
        // overwrites them.
        script("game.scr", new Script().label("loop").op(16).jump(10, "loop"));
        script("load.scr", new Script().op(16));
        file("/Roles/setup", new byte[] {0, 0, 0, 0, 0, 0});
    }

    public Game script(String name, Script script) throws IOException {
        return file("/script/" + name, script.bytes());
    }

    public Game file(String path, byte[] data) throws IOException {
        File file = new File(dir, path);
        // Folders such as /Actions are made on demand under dir.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return this;
    }

    /** Writes /GM.gmp and /phone.stp from the fields. */
    public void write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int id : resourceIds) {
            out.writeInt(id);
        }
        file("/GM.gmp", bytes.toByteArray());
        bytes.reset();
        out.writeInt(0);
        out.writeUTF("phone");
        out.writeShort(176);
        out.writeShort(208);
        out.writeBoolean(collideRoles);
        out.writeByte(0);
        out.writeByte(1);
        out.writeBoolean(touch);
        out.write(KEY_CODES);
        file("/phone.stp", bytes.toByteArray());
        bytes.reset();
        // One short per image up to imageCount: images 0, 1 and 130 make 131 entries.
        out.writeShort(imageCount);
        for (int i = 0; i < imageCount; i++) {
            out.writeShort(0);
        }
        file("/images/images", bytes.toByteArray());
    }

    /** Writes image n as a row of w by h frames, frame i filled with colours[i], and its frame file. */
    public Game image(int n, int w, int h, int... colours) throws IOException {
        // Frames sit side by side: four 8 by 8 colours give a 32 by 8 image.
        BufferedImage image = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(colours.length);
        for (int i = 0; i < colours.length; i++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    image.setRGB(i * w + x, y, colours[i]);
                }
            }
            // Frame i starts at x = i * w; the last two shorts are always 0.
            for (int value : new int[] {i * w, 0, w, h, 0, 0}) {
                out.writeShort(value);
            }
        }
        file("/images/" + n + "d", bytes.toByteArray());
        bytes.reset();
        ImageIO.write(image, "png", bytes);
        imageCount = Math.max(imageCount, n + 1);
        return file("/images/" + n, bytes.toByteArray());
    }

    /** A check: the colour at x, y of the full-screen canvas, as 0xRRGGBB, read from the host's display. */
    public static int pixel(int x, int y) throws Exception {
        // The display belongs to MicroEmulator on the system class loader, not the MIDlet's, so it
        // is reached by reflection.
        Object device = ClassLoader.getSystemClassLoader().loadClass("org.microemu.device.DeviceFactory")
                .getMethod("getDevice").invoke(null);
        Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        Image screen = (Image) display.getClass().getMethod("getDisplayImage").invoke(display);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Starts GameLet on this data, runs the static method check of the given class, then exits the game. */
    public Object run(Class<?> checks, String check) throws Throwable {
        write();
        if (!keepRecords) {
            // Record stores left under ~/.microemulator by earlier runs are deleted unless
            // keepRecords is set.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Logger.removeAllAppenders();
        String classes = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        // dir comes first on the app class path, ahead of the compiled classes.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", dir + File.pathSeparator + classes, GameLet.class.getName()});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet.getClass().getClassLoader();
        try {
            return Class.forName(checks.getName(), true, loader).getMethod(check).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so an assertion failure in the check reports as itself.
            throw e.getCause();
        } finally {
            // Runs even when the check fails: pushes key 3 to end the game and waits up to 5
            // seconds for the MIDlet to go, so the next run starts alone.
            Class.forName(KeyState.class.getName(), true, loader).getMethod("pushKey", byte.class).invoke(null, (byte) 3);
            long end = System.currentTimeMillis() + 5000;
            while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs game.scr until it sets slot 0 to 1, and gives its slots. */
    public int[] slots(Script script) throws Throwable {
        // Appends the finish marker and an endless wait to the given script.
        script("game.scr", script.op(34, Script.S, 0, Script.L, 1).label("end").op(16).jump(10, "end"));
        return (int[]) run(Game.class, "finished");
    }

    /** A check: waits for slot 0 of game.scr to be 1, then gives a copy of the slots. */
    public static int[] finished() {
        await("the script to finish", new BooleanSupplier() {
            public boolean getAsBoolean() {
                int[] slots = GameView.instance.screen.slots;
                return slots != null && slots[0] == 1;
            }
        });
        // A copy, so the script's later writes do not change the result.
        return GameView.instance.screen.slots.clone();
    }

    /** Waits up to five seconds for the condition, inside a check. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an AssertionError so checks need not declare it.
            throw new AssertionError(e);
        }
    }
}
