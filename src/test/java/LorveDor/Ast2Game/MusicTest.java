/*
 * Plays a generated MIDI file through op 95, stops it with op 96 and sets its volume with op 97.
 * It checks MidiPlayer's fields, and the state of its private player, from the test thread. The
 * script and plays hand off through slots 1 and 2: the script marks each stage, then waits for the
 * test to write the next value.
 */
package LorveDor.Ast2Game;

import static LorveDor.Ast2Game.Script.L;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

import unnamed.MidiPlayer;

/** Op 95 to 97 through MidiPlayer on the host's MIDI player. */
public class MusicTest {

    static byte[] tune() throws Exception {
        // One middle C is held from tick 0 to tick 2400, 100 quarter notes at 24 ticks each, long
        // enough to still be playing when the state is read.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 2400));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    static int state() throws Exception {
        // The player field is private, so reflection opens it; a null player reads as 0.
        Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(GameView.instance.data.sounds);
        return player == null ? 0 : player.getState();
    }

    static void awaitState(final int state) {
        Game.await("player state " + state, new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return state() == state;
                } catch (Exception e) {
                    // Reflection errors fail the test instead of counting as a state mismatch.
                    throw new AssertionError(e);
                }
            }
        });
    }

    @Test
    public void musicPlaysStopsAndReplaysWithItsLoops() throws Throwable {
        Game game = new Game().file("/tune.mid", tune());
        Script script = new Script().op(1, 4);
        int empty = script.string("");
        int tune = script.string("/tune.mid");
        // Op 95 takes a name, a volume and a loop count, and the tune is played twice back to
        // back. Later op 97 asks for 150, op 96 stops the tune, and op 95 with the empty name and
        // zeros is expected to start it again.
        game.script("game.scr", script.op(95, L, empty, L, 30, L, 1).op(95, L, tune, L, 50, L, 2)
                .op(95, L, tune, L, 50, L, 2).op(34, script.S, 2, L, 1)
                .label("loop").op(16).op(27, script.S, 1, L, 1).jump(4, "loop").op(97, L, 150).op(96).op(34, script.S, 1, L, 2)
                .label("replay").op(16).op(27, script.S, 1, L, 3).jump(4, "replay").op(95, L, empty, L, 0, L, 0)
                .op(34, script.S, 1, L, 4).label("end").op(16).jump(10, "end"));
        game.run(MusicTest.class, "plays");
    }

    public static void plays() throws Exception {
        MidiPlayer music = GameView.instance.data.sounds;
        RunnerTest.awaitSlot(2, 1);
        awaitState(Player.STARTED);
        assertEquals("/tune.mid", music.resourceName);
        assertEquals(50, music.volume);
        assertEquals(2, music.loops);
        int threads = 0;
        // Counts MidiPlayer.run frames across all live threads; one means the back-to-back plays
        // left a single playing thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                threads += frame.getClassName().equals(MidiPlayer.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals("a play right after another waits for it, so one thread plays", 1, threads);
        GameView.instance.screen.slots[1] = 1;
        RunnerTest.awaitSlot(1, 2);
        assertEquals("clamped", 100, music.volume);
        awaitState(Player.PREFETCHED);
        GameView.instance.screen.slots[1] = 3;
        RunnerTest.awaitSlot(1, 4);
        awaitState(Player.STARTED);
        // The replay given 0 loops keeps the earlier count of 2.
        assertEquals(2, music.loops);
    }
}
