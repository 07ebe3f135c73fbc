/*
 * Plays one MIDI resource at a time on a background thread. play waits out or releases earlier
 * playback, stores the resource, and starts a thread whose run loads it through load, starts it
 * and then polls until the player field is null. release nulls that field, ending the poll, and
 * run then sets finished, the flag play spins on before queuing the next resource.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {
    /**
     * Volatile since play and the playback thread both read it; null is what ends run's polling
     * loop.
     */
    private volatile Player player;
    /**
     * Paired with defaultLoops, the last resource that reached PREFETCHED, replayed by load for an
     * empty name and reloaded by run after a failed start.
     */
    public String resourceName;
    private int defaultLoops;
    public int volume;
    private Thread thread;
    private String queuedResource;
    public int loops;
    /**
     * Set by run as its last step and cleared by play before it releases, so play can wait for the
     * old thread.
     */
    private volatile boolean finished;
    
    public MidiPlayer() {
        this.player = null;
        this.resourceName = null;
        this.defaultLoops = 0;
        this.volume = 25;
        this.finished = false;
    }
    
    private void load(String resource, int loopCount) {
        if (this.player != null) {
            this.stop();
        }
        // an empty name replays the last loaded resource
        if ("".equals(resource)) {
            resource = this.resourceName;
            loopCount = this.defaultLoops;
        }
        if (resource == null) {
            return;
        }
        this.loops = loopCount;
        try {
            (this.player = Manager.createPlayer(resource.getClass().getResourceAsStream(resource), "audio/midi")).setLoopCount(loopCount);
            this.player.realize();
            // Busy-waits until the player reports REALIZED before prefetching.
            while (this.player.getState() != Player.REALIZED) {}
            this.player.prefetch();
            // Busy-waits for PREFETCHED. The name and loop count are only recorded as
            // replayable after this point.
            while (this.player.getState() != Player.PREFETCHED) {}
            this.resourceName = resource;
            this.defaultLoops = loopCount;
            this.setVolume(this.volume);
        }
        catch (Exception ex) {
        }
    }
    
    public final void setVolume(int volume) {
        // Clamps to 0..100, so 150 stores 100 and -5 stores 0; the value is kept even without a
        // player and load applies it to the next one.
        if (volume > 100) {
            volume = 100;
        }
        if (volume < 0) {
            volume = 0;
        }
        this.volume = volume;
        if (this.player == null) {
            return;
        }
        final VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            volumeControl.setLevel(this.volume);
        }
    }
    
    public final void stop() {
        if (this.player == null) {
            return;
        }
        // Only a STARTED player is stopped. Other states are left as they are.
        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            }
            catch (Exception ex) {}
        }
        // Clearing the reference ends the first wait loop in play for this thread.
        this.thread = null;
    }
    
    public final void release() {
        if (this.player == null) {
            return;
        }
        this.stop();
        try {
            this.player.close();
        }
        catch (Exception ex) {}
        this.player = null;
        System.gc();
    }
    
    public final void run() {
        this.load(this.queuedResource, this.loops);
        if (this.player != null) {
            try {
                this.player.start();
            }
            catch (Exception ex) {
                // resourceName already names the resource that failed to start, since load records
                // it after prefetch, so that one is reloaded and left unstarted.
                this.stop();
                this.release();
                this.load(this.resourceName, this.defaultLoops);
            }
        }
        try {
            // Keeps the thread alive until release nulls the player; with no player it falls
            // through at once.
            while (this.player != null) {
                Thread.sleep(100L);
            }
        }
        catch (Exception ex2) {
        	ex2.printStackTrace();
        }
        
        this.finished = true;
    }
    
    /**
     * Any running playback is released first, once a thread still loading has its player. play
     * then waits for the old thread to set finished before queuing the new resource.
     */
    public final void play(final String resource, final int loops, final int volume) {
        while (this.thread != null && this.thread.isAlive() && this.player == null) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        }
        if (this.player != null) {
            this.finished = false;
            this.release();
            while (!this.finished) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
        }
        this.setVolume(volume);
        // A null resource throws NullPointerException here, before any thread starts.
        this.queuedResource = new String(resource);
        this.loops = loops;
        (this.thread = new Thread(this)).start();
    }

}
