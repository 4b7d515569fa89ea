/*
 * Plays the game's sounds by sound id through one shared instance, an AudioPlayer made on the
 * first getInstance. setLoader must come first, since load reads a sound's resource on first use
 * and keeps its player until unload. Only one sound is current: with priority 0 a new sound stops
 * it, otherwise the new one is dropped while it plays, and disabling stops it. The subclass
 * creates, starts, stops and tests the players.
 */
package unnamed;

/**
 * The game's sounds by sound id (SoundTable.soundIds gives each one's resource). One sound
 * plays at a time; the platform hooks are the subclass's.
 */
public abstract class SoundManager {
    private static SoundManager instance;

    protected int loopCount = 1;
    /**
     * One slot per sound id, null until load makes its player.
     */
    private final Object[] sounds = new Object[SoundTable.soundIds.length];
    private ModelSource loader;
    private boolean enabled;
    private int priority;
    /**
     * The sound id started last; -1 once stopAll has run.
     */
    private int current = -1;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public final void setEnabled(boolean on) {
        this.enabled = on;
        if (!on) {
            this.stopAll();
        }
    }

    // 0: the next sound cuts the one playing; 1: it is dropped while another plays
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setLoader(ModelSource loader) {
        this.loader = loader;
    }

    public final void setLoops(int count) {
        this.loopCount = count;
    }

    public final void vibrate() {
        this.vibrateDevice();
    }

    public final void stopAll() {
        if (this.current != -1) {
            this.stop(this.current);
            this.current = -1;
        }
    }

    // Reads the sound's resource and makes its player; the subclass prepares it
    public void load(int id) {
        // A loaded sound or an id without a resource (-1) is skipped; a failed read leaves the
        // slot null, so a later call tries again.
        if (this.sounds[id] != null || SoundTable.soundIds[id] < 0) {
            return;
        }
        try {
            this.sounds[id] = this.createPlayer(ModelSource.readAll(this.loader.open(SoundTable.soundIds[id])));
        } catch (Exception e) {
        }
    }

    public final void unload(int id) {
        if (this.current == id) {
            this.stopAll();
        }
        this.sounds[id] = null;
    }

    public final void play(int id) {
        // With sound off nothing loads or plays; ids past the table are ignored.
        if (!this.enabled || id >= this.sounds.length) {
            return;
        }
        if (this.isPlaying()) {
            if (this.priority != 0) {
                return;
            }
            this.stop(this.current);
        }
        this.load(id);
        this.current = id;
        this.startPlayer(id);
    }

    protected final Object getSound(int id) {
        return this.sounds[id];
    }

    protected final int getVolume() {
        return this.enabled ? 100 : 0;
    }

    protected abstract Object createPlayer(byte[] data);

    protected abstract void startPlayer(int id);

    protected abstract void stop(int id);

    protected abstract boolean isPlaying();

    public abstract void vibrateDevice();
}
