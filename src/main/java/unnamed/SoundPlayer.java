package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static. The instance exists only to be passed to the record read and write calls.
 */
public final class SoundPlayer implements Persistable {

    /** Timestamp in ms of the last toggle action. */
    private static long lastToggleTime;

    private static boolean soundEnabled = true;

    private static boolean vibrationEnabled = true;

    private static boolean paused;

    private static Display display;

    /**
     * -1 means no player is loaded. Track indexes are kept as a byte.
     */
    private static byte currentTrack = -1;
        
    /** Timestamp in ms of when the last track started playing. */
    private static long lastStartTime;
    
    /**
     * Row i holds the file name of track i, then its MIME type, which is null for an unknown
     * extension.
     */
    protected static String[][] tracks;

    protected static String recordStoreName;
    protected static int recordNum;
    
    public static final String[] wavTypes = new String[] { "wav" };
    public static final String[] amrTypes = new String[] { "amr" };
    public static final String[] mp3Types = new String[] { "mp3", "mp4" };    
    public static final String[] midiTypes = new String[] { "mid", "midi" };
    
    protected static Player player;

    private static final String[] supportedTypes =
        Manager.getSupportedContentTypes(null);

    /**
     * Keys are lower-case file extensions and are filled by the constructor.
     */
    private final static Hashtable mimeTypes = new Hashtable();

    private static SoundPlayer instance;

    /**
     * Registers the MIME type of each known file extension.
     */
    private SoundPlayer() {
        
        for(int i=0;i<wavTypes.length;i++) {
            mimeTypes.put(wavTypes[i], "audio/x-wav");
        }
        for(int i=0;i<amrTypes.length;i++) {
            mimeTypes.put(amrTypes[i], "audio/amr");
        }
        for(int i=0;i<mp3Types.length;i++) {
            mimeTypes.put(mp3Types[i], "audio/mpeg");
        }
        for(int i=0;i<midiTypes.length;i++) {
            mimeTypes.put(midiTypes[i], "audio/midi");
        }
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Vibrates the device for the given duration.
     * @return true on success, false if vibrations are disabled
     * or an error occurred.
     */
    public static final boolean vibrate(final int millis) {

        if(vibrationEnabled) {
            try {
                // Before init sets display, the call fails, the exception is caught and false is
                // returned.
                return display.vibrate(millis);
            } catch(Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Enables or disables vibrations.
     */
    public static final void setVibrationEnabled(final boolean b) {

        // A running vibration is stopped while vibrate still answers.
        if(!b) { vibrate(0); }

        vibrationEnabled = b;
        saveSettings();
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static final void init(
            final String recordStore,
            final int record,
            final String[] trackFiles) {

        if(instance == null) {
            instance = new SoundPlayer();
        }

        display = Display.getDisplay(BaseMidlet.getInstance());

        // On platforms not listed, soundEnabled takes the result of vibrate(0).
        switch(BaseMidlet.getPlatform()) {
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
            soundEnabled = true;
            break;
        default:
            soundEnabled = vibrate(0);
            break;
        }

        // Null or empty trackFiles leave tracks unchanged.
        if(trackFiles != null && trackFiles.length > 0) {

            final int numTracks = trackFiles.length;

            SoundPlayer.tracks = new String[numTracks][2];

            for(int i=0;i<tracks.length;i++) {

                tracks[i][0] = trackFiles[i];

                final char[] chars = trackFiles[i].toCharArray();

                int j;

                // Finds the last dot. With no dot, j ends at -1 and the whole name is used. For
                // example, "theme.MID" gives "mid", which maps to audio/midi.
                for(j=chars.length - 1;j>=0;j--) {
                    if(chars[j] == '.') { break; }
                }

                String ext = trackFiles[i].substring(j+1).toLowerCase();

                tracks[i][1] = (String) mimeTypes.get(ext);
            }
        }

        recordStoreName = recordStore;
        recordNum = record;

        // Saved paused and vibration settings override the defaults set above.
        loadSettings();
    }

    /**
     * Releases the active Player (if any). This releases any resources and
     * sound device locks held by the Player, ensuring that they are available
     * for system use when this MIDlet is not in the foreground, or no longer playing.
     */
    public static final void release() {

        if(player != null) {

            // Each step has its own try, so a failure in deallocate does not skip close.
            try {
                player.deallocate();
            } catch(Exception e) { }

            try {
                player.close();
            } catch(Exception e) { }

            player = null;
        }

        System.gc();
        // Forces the next play to build a new player.
        currentTrack = -1;
    }

    /**
     * Stops the active Player, if one has been created.
     */
    public static final void stopPlayer() {
        
        if(player != null) {
            try {
                player.stop();
            } catch(Exception e) { }
        }
    }

    /**
     * Plays the specified track for a given number of times.
     * @param loops number of times to loop the track, or {@link Player#LOOP_INDEFINITELY}.
     */
    public static final void play(final int track, final int loops) {
    
        if(paused) { return; }
        
        // ignore requests made too soon after the last start
        
        if((System.currentTimeMillis() - lastStartTime) < 256) { return; }

        try {
            
            stopPlayer();

            // Replaying the same track reuses the player from its stopped position and only resets
            // the loop count.
            if(track != currentTrack) {
            
                // release the previous player and create a new one
                
                release();

                switch(BaseMidlet.getPlatform()) {
                case 3:
                    player = new AudioPlayer(tracks[track][0]);
                    break;
                default:
                    player = Manager.createPlayer(display.getClass().
                        getResourceAsStream(tracks[track][0]),
                        tracks[track][1]);

                    break;
                }

                try { player.realize(); } catch(Exception e) { }
                try { player.prefetch(); } catch(Exception e) { }
            }

            // Any failure is swallowed, including an out-of-range track. currentTrack and
            // lastStartTime change only after start succeeds.
            player.setLoopCount(loops);
            player.start();
            currentTrack = (byte)track;
            lastStartTime = System.currentTimeMillis();
                        
        } catch(Exception e) { }
    }

    public static final void setPaused(final boolean paused) {

        final long currentTimeMillis = System.currentTimeMillis();
        
        // Any toggle within 500 ms of the last accepted one is dropped, whatever its value.
        if(currentTimeMillis - lastToggleTime < 500) {
            return; // ignore if the toggle action was performed recently
        }

        lastToggleTime = currentTimeMillis;
            
        SoundPlayer.paused = paused;

        if(paused) { stopPlayer(); }

        saveSettings();
    }

    public static final boolean isPaused() {
        return paused;
    }

    public static final void playTone(int note, int duration, int volume) {

        if(paused) { return; }

        try {
            Manager.playTone(note, duration, volume);
        } catch(Exception e) { }
    }

    private static final void saveSettings() {
        // Record errors are swallowed, and the settings are then simply not persisted.
        try { BaseMidlet.writeRecord(recordStoreName, recordNum, instance); } catch(Exception e) { }
    }

    private static final void loadSettings() {
        try { BaseMidlet.readRecord(recordStoreName, recordNum, instance); } catch(Exception e) { }
    }

    public final void writeTo(final DataOutputStream out) throws IOException {
        // The field order here must match readFrom.
        out.writeBoolean(paused);
        out.writeBoolean(vibrationEnabled);
    }

    public final void readFrom(final DataInputStream in) {
        try {
            paused = in.readBoolean();
            vibrationEnabled = in.readBoolean();
        } catch(Throwable t) {
            // Rethrows the original throwable, an IOException included, unwrapped, even though
            // readFrom declares no checked exceptions.
            throw rethrow(t);
        }
    }
    
    public static final boolean isPlaying() {
        
        try {
            return player != null && player.getState() == Player.STARTED;
        } catch(Exception e) {
            return false;
        }
    }

    /** Rethrows the given throwable without wrapping it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
